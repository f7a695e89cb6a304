/*
 * Holds one voice packet as read off the wire: opcode and version fixed at construction, then
 * codec, sequence, timestamp, session id, stale flag and one or two 160-byte audio frames set
 * afterwards by the parser. The nested enums map each codec and opcode to its one-byte wire code
 * and back, and getSampleRate derives the rate from the codec.
 */
package unnamed;

/**
 *   <code>
 *   | opCode (1B) | version (1B) | sessionId (4B) | sessionTokenLength (1B) | sessionToken (13B) |
 *   |
 *   | for ALERT and END nothing follows
 *   |
 *   | OR
 *   |
 *   | for TRANSMIT ... codecType (1B) | unused (1B) | sequence (4B) | audio_buffer_1 (160B) | audio_buffer_2 (160B, optional)
 * </code>
 */
public class AudioPacket {

    public enum CodecType {
        G711u(0), G722(9);
        private final byte code;

        CodecType(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Matches by byte value; any code other than 0 or 9 throws IllegalArgumentException, which
         * the parser lets propagate to its caller.
         */
        public static CodecType fromCode(byte code) throws IllegalArgumentException {
            if (code == G711u.getCode()) {
                return G711u;
            } else if (code == G722.getCode()) {
                return G722;
            } else {
                throw new IllegalArgumentException("No codecType " + code + " found");
            }
        }
    }

    public enum OpCode {
        /**
         * END is given as 0xFF cast to byte, which is -1, so it matches the signed byte the parser
         * reads for 0xFF on the wire.
         */
        ALERT(0x0F), TRANSMIT(0x10), END((byte)0xFF);
        private final byte code;

        OpCode(int code) {
            this.code = (byte)code;
        }

        public byte getCode() {
            return code;
        }

        public static OpCode fromCode(byte code) throws IllegalArgumentException {
            if (code == ALERT.getCode()) {
                return ALERT;
            } else if (code == TRANSMIT.getCode()) {
                return TRANSMIT;
            } else if (code == END.getCode()) {
                return END;
            } else {
                throw new IllegalArgumentException("No opCode " + code + " found");
            }
        }
    }

    /**
     * Only packets made with the empty constructor keep this default of 1; the two-argument
     * constructor overwrites it with whatever version the packet carried.
     */
    private Byte version = 0x01;
    private OpCode opCode;

    private CodecType codec;
    /**
     * For TRANSMIT packets the parser puts the newest frame in extraAudio and, only when the
     * packet carries two frames, the earlier one here; with a single frame this stays null.
     */
    private byte[] audioData;
    private byte[] extraAudio;
    private int sequence; // 4 B
    private long timestamp;

    private String sessionId;
    /**
     * Set by the parser to true when the packet's timestamp is below its reference timestamp, and
     * to false when the timestamp cannot be parsed.
     */
    private boolean stale;

    // Empty constructor
    AudioPacket() {
    }

    // Main constructor ~ for Parser (parse)
    public AudioPacket(OpCode opCode, Byte version) {
        this.opCode = opCode;
        this.version = version;
    }

    /**
     * Op Code required methods
     */
    public OpCode getOpCode() {
        return opCode;
    }

    /**
     * CodecType methods
     */
    public CodecType getCodec() {
        return codec;
    }

    public void setCodec(CodecType codec) {
        this.codec = codec;
    }

    /**
     * Version methods
     */
    public Byte getVersion() {
        return version;
    }

    /**
     * Audio methods
     */
    public byte[] getAudioData() {
        return audioData;
    }

    public void setAudioData(byte[] audioData) {
        this.audioData = audioData;
    }

    public byte[] getExtraAudio() {
        return extraAudio;
    }

    public void setExtraAudio(byte[] extraAudio) {
        this.extraAudio = extraAudio;
    }

    /**
     * Sequence methods
     */
    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) { this.sequence = sequence; }

    /**
     * Audio sampling rate methods
     */
    public int getSampleRate() {
        // Any codec other than G722, including the null codec left on ALERT and END packets,
        // yields 8000 Hz.
        if (getCodec() == CodecType.G722) {
            return 16000;
        } else {
            return 8000;
        }
    }

    /**
     * Timestamp methods
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isStale() {
        return stale;
    }

    public void setStale(boolean stale) {
        this.stale = stale;
    }
}
