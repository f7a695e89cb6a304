/*
 * Turns one received datagram into an AudioPacket: it reads the common header (opcode, version, a
 * 4-byte big-endian value used as a timestamp, and a length-prefixed session id), marks the packet
 * stale by comparing that timestamp with a reference given at construction, and for TRANSMIT also
 * reads codec, sequence and one or two 160-byte frames. Each read is preceded by a length check
 * that throws IllegalArgumentException for short input, and the frame arrays are owned by the
 * parser and reused by every parse call.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketParser {

    private byte[] Source = new byte[4];

    private byte[] primaryAudio = new byte[160];
    private byte[] secondaryAudio = new byte[160];

    private long hexTimestamp;

    /**
     * The reference is a hex string; for example "0000000A" gives 10, so packets with a timestamp
     * below 10 are stale. A non-hex string throws NumberFormatException here.
     */
    public PacketParser(String timestamp) {
        this.hexTimestamp = Long.parseLong(timestamp, 16);
    }

    public AudioPacket parse(byte[] data, int length) throws IllegalArgumentException {
        ByteBuffer wrapped = ByteBuffer.wrap(data)
                .order(ByteOrder.BIG_ENDIAN);

        // This is used to make sure we won't read into reusable data from other packets
        ((Buffer) wrapped).limit(length);

        // After the limit above only the first length bytes are visible; this checks the 7 fixed
        // header bytes before any of them is read.
        requireRemaining(wrapped, 1 + 1 + Source.length + 1);

        AudioPacket.OpCode opCode = AudioPacket.OpCode.fromCode(wrapped.get());  // 1B variable
        byte version   = wrapped.get();  // 1B variable

        wrapped.get(Source, 0, Source.length); // 4B uint

        // Get session id length from the packet
        int idLength = wrapped.get() & 0xFF;
        // idLength is 0..255 after the mask, so this checks that the whole session id is present.
        requireRemaining(wrapped, idLength);

        // Get session id byte array
        byte[] rawIdBytes = new byte[idLength];
        // Get Session ID from packet
        wrapped.get(rawIdBytes, 0, rawIdBytes.length);

        AudioPacket audioPacket = new AudioPacket(
                opCode,
                version
        );

        // Common fields
        audioPacket.setSessionId(new String(rawIdBytes));

        try {
            // Source holds 4 bytes, so the hex string has 8 digits and the value lies in
            // 0..0xFFFFFFFF, read as unsigned.
            long timestamp = Long.parseLong(PacketBuilder.bytesToHex(Source), 16);
            audioPacket.setTimestamp(timestamp);

            // Packets older than the reference timestamp are stale
            audioPacket.setStale(timestamp < hexTimestamp);
        } catch (NumberFormatException e) {
            Logger2.debug(e, "NumberFormatException");
            audioPacket.setStale(false);
        }

        switch (opCode) {
            case TRANSMIT:
                // Codec, unused byte, sequence and the first frame need 166 bytes; the second
                // frame is checked separately below.
                requireRemaining(wrapped, 1 + 1 + 4 + primaryAudio.length);

                audioPacket.setCodec(AudioPacket.CodecType.fromCode(wrapped.get()));

                wrapped.get(); // Skips the unused byte

                int SeqNr = wrapped.getInt();
                audioPacket.setSequence(SeqNr);

                wrapped.get(primaryAudio, 0, primaryAudio.length);
                // A single-frame packet stores its frame only in extraAudio, so extraAudio always
                // holds the last frame in the packet.
                if (wrapped.hasRemaining()) {
                    audioPacket.setAudioData(primaryAudio);

                    requireRemaining(wrapped, secondaryAudio.length);
                    wrapped.get(secondaryAudio, 0, secondaryAudio.length);
                    audioPacket.setExtraAudio(secondaryAudio);
                } else {
                    audioPacket.setExtraAudio(primaryAudio);
                }
                break;
        }

        return audioPacket;
    }

    private static void requireRemaining(ByteBuffer buffer, int count) {
        if (count < 0 || buffer.remaining() < count) {
            throw new IllegalArgumentException("Packet too short");
        }
    }
}
