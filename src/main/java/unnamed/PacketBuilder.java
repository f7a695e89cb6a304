package unnamed;

import java.nio.ByteBuffer;
import java.util.Random;

public class PacketBuilder {

    public static final AudioPacket.CodecType DEFAULT_CODEC = AudioPacket.CodecType.G711u;
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private String sessionId;
    private byte[] token = new byte[13];

    // Used for storing state
    private byte[] previousAudio;
    private int sequence = 0;

    /**
     * Create a builder for the given session ID and session token.
     *
     * @param sessionId 8-character hex string.
     * @param token token string, only the first 13 characters are used.
     */
    public PacketBuilder(String sessionId, String token) {
        this.sessionId = "";
        this.sessionId = sessionId;

        int tokenStringLength = token.length() <= 13 ? token.length() : 13;
        //Do not verify if the string respect the 13 characters format
        System.arraycopy(token.getBytes(), 0, this.token, 0, tokenStringLength);
    }

    public byte[] buildAlertPacket() {
        ByteBuffer buffer = ByteBuffer.allocate(20);

        buffer.put(AudioPacket.OpCode.ALERT.getCode());
        buffer.put((byte) 0x01); // version byte

        // Place the sessionId bytes in the buffer
        buffer.put(hexToBytes(sessionId));

        // 13 bytes for the token
        buffer.put((byte) 13);
        buffer.put(token);

        return buffer.array();
    }

    public byte[] buildTransmitPacket(byte[] audioFrame) {
        ByteBuffer buffer;
        int bufferLength;

        if (previousAudio == null) {
            bufferLength = 160 + 26;
        } else {
            bufferLength = 320 + 26;
        }

        buffer = ByteBuffer.allocate(bufferLength);

        buffer.put(AudioPacket.OpCode.TRANSMIT.getCode());
        buffer.put((byte) 0x01);

        buffer.put(hexToBytes(sessionId));

        // Token
        buffer.put((byte) 13);
        buffer.put(token);

        // Add codec type
        buffer.put(DEFAULT_CODEC.getCode());

        buffer.put((byte) 111);

        if (previousAudio == null) {
            int sequence = new Random().nextInt();
            buffer.putInt(sequence);
            buffer.put(audioFrame);
            this.sequence = sequence;
        } else {
            this.sequence += 160;
            buffer.putInt(this.sequence);
            buffer.put(previousAudio);
            buffer.put(audioFrame);
        }

        if (previousAudio == null) {
            previousAudio = new byte[160];
        }

        System.arraycopy(audioFrame, 0, previousAudio, 0, audioFrame.length);

        return buffer.array();
    }

    public byte[] buildEndPacket() {
        ByteBuffer buffer = ByteBuffer.allocate(20);

        buffer.put(AudioPacket.OpCode.END.getCode());
        buffer.put((byte) 0x01); // version byte

        // Place the sessionId bytes in the buffer
        buffer.put(hexToBytes(sessionId));

        // 13 bytes for the token
        buffer.put((byte) 13);
        buffer.put(token);

        return buffer.array();
    }

    public void reset() {
        sequence = 0;
        previousAudio = null;
    }

    /**
     * Utility methods
     */
    private static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    public static String bytesToHex(byte[] bytesList) {
        char[] chars = new char[bytesList.length * 2];

        for (int i = 0; i < bytesList.length; i++) {
            int temp = bytesList[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[temp >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[temp & 0x0F];
        }

        return new String(chars);
    }
}
