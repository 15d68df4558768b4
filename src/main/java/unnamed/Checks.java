package unnamed;

public final class Checks {
    private Checks() {
    }

    /**
     * Called where a value has a type that no branch handles.
     */
    public static void unsupported() {
        throw new IllegalArgumentException("Unsupported value type");
    }
}
