package unnamed;

/**
 * An unsigned 64-bit number kept in a long's bits.
 */
public final class UnsignedLongValue {
    public final long value;

    public UnsignedLongValue(long value) {
        this.value = value;
    }
}
