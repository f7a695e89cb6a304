/*
 * Round-trips nine sorted PCM samples, spanning both signs and zero, through MuLawCodec and checks
 * that each decoded value keeps its sign and the strict ascending order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** G.711 mu-law, the push-to-talk codec: a round trip keeps silence, sign and loudness order. */
public class MuLawCodecTest {

    @Test
    public void roundTripKeepsSilenceSignAndOrder() {
        short[] pcm = {-32000, -8000, -1000, -100, 0, 100, 1000, 8000, 32000};
        byte[] law = new byte[pcm.length];
        short[] back = new short[pcm.length];
        MuLawCodec codec = new MuLawCodec();
        assertEquals(pcm.length, codec.encode(pcm, pcm.length, law, 0));
        assertEquals(pcm.length, codec.decode(back, law, pcm.length, 0));
        for (int i = 0; i < pcm.length; i++) {
            assertEquals(Integer.signum(pcm[i]), Integer.signum(back[i]));
            // Because the input is strictly ascending, two neighbouring samples that decode to the
            // same value also fail here.
            if (i > 0) assertTrue(back[i] > back[i - 1]);
        }
        assertEquals(0, back[4]);
    }
}
