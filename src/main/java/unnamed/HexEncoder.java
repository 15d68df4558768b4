package unnamed;

public final class HexEncoder {
    private HexEncoder() {
    }

    /**
     * Writes each byte as two digits of the alphabet, with the separator between bytes. The mask
     * says which arguments were left at their defaults; every one is given here.
     */
    public static String encode(byte[] bytes, String separator, HexAlphabet alphabet, int defaultsMask) {
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < bytes.length; index++) {
            if (index > 0) out.append(separator);
            out.append(alphabet.digits.charAt((bytes[index] >> 4) & 0xF));
            out.append(alphabet.digits.charAt(bytes[index] & 0xF));
        }
        return out.toString();
    }
}
