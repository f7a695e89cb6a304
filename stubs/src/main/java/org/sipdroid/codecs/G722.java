// Stand-in for Sipdroid's G722 codec (org.sipdroid.codecs, a JNI library, not served): a real
// G.722 decoder in Java (ITU-T G.722 sub-band ADPCM, 64 kbit/s mode); encoding is not offered.
package org.sipdroid.codecs;

import java.util.Arrays;

public class G722 {
    public static final int DEFAULT_BITRATE = 64000;

    // ITU-T G.722 tables: inverse quantizers (6-bit and 4-bit lower band, 2-bit higher band),
    // log scale factor steps and the scale factor table, and the QMF filter coefficients.
    private static final int[] QM6 = {
            -136, -136, -136, -136, -24808, -21904, -19008, -16704, -14984, -13512, -12280, -11192,
            -10232, -9360, -8576, -7856, -7192, -6576, -6000, -5456, -4944, -4464, -4008, -3576,
            -3168, -2776, -2400, -2032, -1688, -1360, -1040, -728, 24808, 21904, 19008, 16704,
            14984, 13512, 12280, 11192, 10232, 9360, 8576, 7856, 7192, 6576, 6000, 5456,
            4944, 4464, 4008, 3576, 3168, 2776, 2400, 2032, 1688, 1360, 1040, 728,
            432, 136, -432, -136};
    private static final int[] QM4 = {
            0, -20456, -12896, -8968, -6288, -4240, -2584, -1200,
            20456, 12896, 8968, 6288, 4240, 2584, 1200, 0};
    private static final int[] QM2 = {-7408, -1616, 7408, 1616};
    private static final int[] WL = {-60, -30, 58, 172, 334, 538, 1198, 3042};
    private static final int[] RL42 = {0, 7, 6, 5, 4, 3, 2, 1, 7, 6, 5, 4, 3, 2, 1, 0};
    private static final int[] WH = {0, -214, 798};
    private static final int[] RH2 = {2, 1, 2, 1};
    private static final int[] ILB = {
            2048, 2093, 2139, 2186, 2233, 2282, 2332, 2383, 2435, 2489, 2543, 2599, 2656, 2714,
            2774, 2834, 2896, 2960, 3025, 3091, 3158, 3228, 3298, 3371, 3444, 3520, 3597, 3676,
            3756, 3838, 3922, 4008};
    private static final int[] QMF = {3, -11, 12, 32, -210, 951, 3876, -805, 362, -156, 53, -11};

    private SubBand lower;
    private SubBand higher;
    private final int[] qmfDelay = new int[24];

    /** Opens the decoder at 64 kbit/s with a fresh state. */
    public void init() {
        lower = new SubBand(32, 8, 18432);
        higher = new SubBand(8, 10, 22528);
        Arrays.fill(qmfDelay, 0);
    }

    /**
     * Decodes size bytes of encoded into 2 * size samples of 16 kHz linear audio in lin and
     * returns that number of samples.
     */
    public int decode(byte[] encoded, short[] lin, int size) {
        if (lower == null) {
            init();
        }
        int out = 0;
        for (int n = 0; n < size; n++) {
            int code = encoded[n] & 0xFF;
            int lowerCode = code & 0x3F;
            int higherCode = code >> 6;

            // lower sub-band: the output uses all 6 bits, the predictor only the upper 4
            int rlow = clamp(lower.estimate + ((lower.scale * QM6[lowerCode]) >> 15), -16384, 16383);
            int lowerCode4 = lowerCode >> 2;
            int lowerDiff = (lower.scale * QM4[lowerCode4]) >> 15;
            lower.adaptScale(WL[RL42[lowerCode4]]);
            lower.predict(lowerDiff);

            // higher sub-band
            int higherDiff = (higher.scale * QM2[higherCode]) >> 15;
            int rhigh = clamp(higher.estimate + higherDiff, -16384, 16383);
            higher.adaptScale(WH[RH2[higherCode]]);
            higher.predict(higherDiff);

            // receive QMF: two output samples from the sum and difference of the sub-bands
            System.arraycopy(qmfDelay, 2, qmfDelay, 0, 22);
            qmfDelay[22] = rlow + rhigh;
            qmfDelay[23] = rlow - rhigh;
            int first = 0;
            int second = 0;
            for (int i = 0; i < 12; i++) {
                second += qmfDelay[2 * i] * QMF[i];
                first += qmfDelay[2 * i + 1] * QMF[11 - i];
            }
            lin[out++] = (short) clamp16(first >> 11);
            lin[out++] = (short) clamp16(second >> 11);
        }
        return out;
    }

    public void close() {
        lower = null;
        higher = null;
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    private static int clamp16(int value) {
        return clamp(value, -32768, 32767);
    }

    private static int sign(int value) {
        return value >> 15;
    }

    /** The adaptive state of one sub-band: its scale factor and its pole-zero predictor. */
    private static final class SubBand {
        final int scaleShift;
        final int maxLogScale;
        int logScale;
        int scale;
        int estimate;          // signal estimate: pole part + zero part
        int zeroEstimate;
        final int[] pole = new int[3];        // a1, a2 (index 0 unused)
        final int[] zero = new int[7];        // b1..b6 (index 0 unused)
        final int[] diffs = new int[7];       // quantized differences, newest at 0
        final int[] partials = new int[3];    // partially reconstructed signals, newest at 0
        final int[] signals = new int[3];     // reconstructed signals, newest at 0
        private final int[] newZero = new int[7];

        SubBand(int initialScale, int scaleShift, int maxLogScale) {
            this.scale = initialScale;
            this.scaleShift = scaleShift;
            this.maxLogScale = maxLogScale;
        }

        /** Log scale factor with leakage plus the step for the code, then the linear scale factor. */
        void adaptScale(int step) {
            logScale = clamp(((logScale * 127) >> 7) + step, 0, maxLogScale);
            int mantissa = ILB[(logScale >> 6) & 31];
            int shift = scaleShift - (logScale >> 11);
            scale = (shift < 0 ? mantissa << -shift : mantissa >> shift) << 2;
        }

        /** Adapts the predictor to the quantized difference d and forms the next estimate. */
        void predict(int d) {
            diffs[0] = d;
            signals[0] = clamp16(estimate + d);
            partials[0] = clamp16(zeroEstimate + d);

            // second pole coefficient
            int p0 = sign(partials[0]);
            int p1 = sign(partials[1]);
            int p2 = sign(partials[2]);
            int wd = clamp16(pole[1] << 2);
            wd = p0 == p1 ? -wd : wd;
            wd = Math.min(wd, 32767);
            int a2 = (wd >> 7) + (p0 == p2 ? 128 : -128) + ((pole[2] * 32512) >> 15);
            a2 = clamp(a2, -12288, 12288);

            // first pole coefficient, bounded by the second
            int a1 = clamp16((p0 == p1 ? 192 : -192) + ((pole[1] * 32640) >> 15));
            int bound = clamp16(15360 - a2);
            a1 = clamp(a1, -bound, bound);

            // zero coefficients
            int step = d == 0 ? 0 : 128;
            int d0 = sign(d);
            for (int i = 1; i < 7; i++) {
                int wdi = sign(diffs[i]) == d0 ? step : -step;
                newZero[i] = clamp16(wdi + ((zero[i] * 32640) >> 15));
            }

            // delays
            for (int i = 6; i > 0; i--) {
                diffs[i] = diffs[i - 1];
                zero[i] = newZero[i];
            }
            for (int i = 2; i > 0; i--) {
                signals[i] = signals[i - 1];
                partials[i] = partials[i - 1];
            }
            pole[1] = a1;
            pole[2] = a2;

            // pole and zero parts of the next estimate
            int poleEstimate = clamp16(((pole[1] * clamp16(signals[1] << 1)) >> 15)
                    + ((pole[2] * clamp16(signals[2] << 1)) >> 15));
            int z = 0;
            for (int i = 6; i > 0; i--) {
                z += (zero[i] * clamp16(diffs[i] << 1)) >> 15;
            }
            zeroEstimate = clamp16(z);
            estimate = clamp16(poleEstimate + zeroEstimate);
        }
    }
}
