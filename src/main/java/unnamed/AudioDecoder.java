/*
 * Decodes one received audio payload into 16-bit PCM samples, picking μ-law or G.722 by the
 * packet's codec type; the decoders and output buffers are static and shared by every caller.
 */
package unnamed;

import org.sipdroid.codecs.G722;

public class AudioDecoder {

    private static G722 decoder = new G722();
    private static MuLawCodec muLawCodec = new MuLawCodec();
    private static short[] muLawBuffer = new short[160];
    private static short[] g722Buffer  = new short[320];

    static {
        decoder.init();
    }

    /**
     * The result is the shared buffer for that codec (160 samples for G711u, 320 for G722), so the
     * next call overwrites it; any other codec type throws IllegalArgumentException.
     */
    public static short[] decode(byte[] raw_audio, AudioPacket.CodecType codecType) {
        short[] audio = null;

        switch (codecType) {
            case G711u:
                muLawCodec.decode(muLawBuffer, raw_audio, raw_audio.length, 0);
                audio = muLawBuffer;
                break;
            case G722:
                decoder.decode(raw_audio, g722Buffer, raw_audio.length);
                audio = g722Buffer;
                break;
            default:
                throw new IllegalArgumentException("Incorrect codec type");
        }

        return audio;
    }
}
