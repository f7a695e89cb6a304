package unnamed;

/**
 * Converts between bytes and their hex text, in the form HexCodec writes and reads.
 */
public final class HexUtils {

    private HexUtils() {
    }

    public static String convert(byte[] data) {
        return HexCodec.encode(data);
    }

    public static byte[] convert(String hex) {
        return HexCodec.decode(hex);
    }
}
