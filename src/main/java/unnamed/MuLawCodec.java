/*
 * Converts between 16-bit PCM samples and G.711 μ-law bytes by table lookup; a static block fills
 * an 8192-entry encode table and a 256-entry decode table once, and both methods only index them.
 */
package unnamed;

/**
 * G711 μ-Law codec based on lookup tables.
 */
public class MuLawCodec {

    private static byte[] encodeTable = new byte[8192];
    private static short[] decodeTable = new short[256];
    static
    {
        int step = 1;
        int record = 0;
        // Eight segments whose step doubles from 1 to 128, each assigning 16 codes; every code is
        // written at value and its sign-flipped code at the mirrored index 8191 - value.
        while (step <= 128)
        {
            int value = (step << 4) - 16;
            for (int loop = 0; loop < 16; loop++)
            {
                int code = (loop + record) ^ 0x7F;
                byte positive = (byte) code;
                byte negative = (byte) (code + 128);

                int end = value + step;
                for (; value < end; value++)
                {
                    encodeTable[value] = positive;
                    encodeTable[8191 - value] = negative;
                }
            }

            step <<= 1;
            record += 16;
        }

        for (int exponent = 0; exponent <= 7; exponent++)
        {
            int stepValue = exponent << 4;

            for (int loop = 0; loop < 16; loop++, stepValue++)
            {
                int value = (((loop + 16) << exponent) - 16) << 3;
                int code = stepValue ^ 0x7F;

                decodeTable[code] = (short) value;
                decodeTable[code + 128] = (short) (0x10000 - value);
            }
        }
    }

    /**
     * Reads count bytes from mulawdata starting at offset and writes samples into pcmdata from
     * index 0; the & 0xFF turns each signed byte into an index 0..255. Returns count.
     */
    public int decode(short[] pcmdata, byte[] mulawdata, int count, int offset) {
        int pcmoffs = 0;
        for (int x = 0; x < count; x++, offset++) {
            pcmdata[pcmoffs++] = decodeTable[mulawdata[offset] & 0xFF];
        }
        return count;
    }

    public int encode(short[] pcmdata, int count, byte[] mulawdata, int offset) {
        int pcmoffs = 0;
        for (int x = 0; x < count; x++, offset++) {
            // Dropping the low 3 bits and masking to 13 bits maps any sample to 0..8191; for
            // example -8 becomes -1, then 8191, the mirrored negative entry.
            mulawdata[offset] = encodeTable[(pcmdata[pcmoffs++] >> 3) & 0x1FFF];
        }
        return count;
    }
}
