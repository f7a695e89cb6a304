package unnamed;

/**
 * Hexadecimal text for the encrypted XML requests of the numbering-plan server: each byte becomes
 * two lowercase hex digits, and decoding accepts either case.
 */
public final class HexCodec {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexCodec() {
    }

    public static String encode(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[data[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * Surrounding white space is ignored. An odd length or a character that is not a hex digit
     * throws IllegalArgumentException.
     */
    public static byte[] decode(String hex) {
        String text = hex.trim();
        if (text.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits: " + text.length());
        }
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(text.charAt(2 * i), 16);
            int low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex digit at " + (2 * i));
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    public static String toHex(byte[] data) {
        return encode(data);
    }

    public static byte[] fromHex(String hex) {
        return decode(hex);
    }
}
