package unnamed;

/**
 * The single shared default behind {@link ConfigHolder#defaultValue}.
 */
public final class ConfigHolderCompanion {
    public static final ConfigHolderCompanion INSTANCE = new ConfigHolderCompanion();

    private ConfigHolderCompanion() {
    }
}
