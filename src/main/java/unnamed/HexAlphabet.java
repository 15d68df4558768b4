package unnamed;

/**
 * The digits a byte is written in; kind 5 is lowercase hex.
 */
public final class HexAlphabet {
    public final int kind;
    public final String digits = "0123456789abcdef";

    public HexAlphabet(int kind) {
        this.kind = kind;
    }
}
