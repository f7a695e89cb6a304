/*
 * Round-trips push-to-talk packets through PacketBuilder and PacketParser, with no Android
 * framework or backend involved. A builder made from SESSION and a sender token writes alert,
 * transmit and end packets; parse reads them back and the assertions compare each field. A second
 * test builds one transmit packet and checks the stale flag and rejection of cut or altered
 * copies, where rejects expects an IllegalArgumentException. frame gives a fixed 160-byte frame
 * for each seed.
 */
package com.welsanor.inteam.ptt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import org.junit.Test;
import unnamed.AudioPacket;
import unnamed.PacketBuilder;
import unnamed.PacketParser;

/** The push-to-talk packet format: what PacketBuilder writes, PacketParser reads back. */
public class PacketFormatTest {
    /**
     * Read back from the alert packet as the timestamp 0x0A1B2C3D, and used to tell stale packets.
     */
    private static final String SESSION = "0A1B2C3D";

    @Test
    public void alertTransmitAndEndRoundTrip() {
        PacketBuilder builder = new PacketBuilder(SESSION, "1001@ward3-phone");
        AudioPacket alert = parse(builder.buildAlertPacket());
        assertEquals(AudioPacket.OpCode.ALERT, alert.getOpCode());
        assertEquals(Byte.valueOf((byte) 1), alert.getVersion());
        assertEquals(0x0A1B2C3DL, alert.getTimestamp());
        assertEquals("1001@ward3-ph", alert.getSessionId()); // the token keeps its first 13 characters

        byte[] first = frame(1);
        byte[] firstPacket = builder.buildTransmitPacket(first);
        // A 26-byte header and one 160-byte frame.
        assertEquals(26 + 160, firstPacket.length);
        AudioPacket one = parse(firstPacket);
        assertEquals(AudioPacket.OpCode.TRANSMIT, one.getOpCode());
        assertEquals(AudioPacket.CodecType.G711u, one.getCodec());
        // The first packet has no earlier frame to repeat, so it carries only the new one.
        assertNull(one.getAudioData());
        assertArrayEquals(first, one.getExtraAudio());

        // later packets repeat the previous frame before the new one; the sequence counts samples
        byte[] second = frame(2);
        byte[] secondPacket = builder.buildTransmitPacket(second);
        // The header plus the repeated frame and the new one: 26 + 2 × 160 = 346 bytes.
        assertEquals(26 + 320, secondPacket.length);
        AudioPacket two = parse(secondPacket);
        assertArrayEquals(first, two.getAudioData());
        assertArrayEquals(second, two.getExtraAudio());
        // Each frame is 160 samples, so the sequence steps by 160.
        assertEquals(one.getSequence() + 160, two.getSequence());

        assertEquals(AudioPacket.OpCode.END, parse(builder.buildEndPacket()).getOpCode());
    }

    @Test
    public void staleShortAndUnknownPacketsAreTold() {
        byte[] packet = new PacketBuilder(SESSION, "1001").buildTransmitPacket(frame(3));
        // A parser whose session differs from the sender's, here in its last digit only, marks the
        // packet stale; a matching one does not.
        assertTrue(new PacketParser("0A1B2C3E").parse(packet, packet.length).isStale());
        assertFalse(new PacketParser("0A1B2C3D").parse(packet, packet.length).isStale());
        // The full bytes with a length of 100: the header and only part of the 160-byte audio.
        rejects(Arrays.copyOf(packet, packet.length), 100); // cut inside the audio
        // Five bytes, fewer than the 26-byte header.
        rejects(Arrays.copyOf(packet, 5), 5);
        byte[] unknown = packet.clone();
        unknown[0] = 0x11;
        rejects(unknown, unknown.length);
        byte[] codec = packet.clone();
        // Byte 20 changed to 3 must be refused as well.
        codec[20] = 3;
        rejects(codec, codec.length);
    }

    private static AudioPacket parse(byte[] packet) {
        return new PacketParser("0").parse(packet, packet.length);
    }

    private static void rejects(byte[] packet, int length) {
        try {
            new PacketParser("0").parse(packet, length);
            fail("a bad packet was read");
        } catch (IllegalArgumentException expected) {
            // the receiver drops it
        }
    }

    private static byte[] frame(int seed) {
        byte[] frame = new byte[160];
        for (int i = 0; i < frame.length; i++) {
            // Bytes wrap modulo 256, so each seed gives a different but repeatable frame.
            frame[i] = (byte) (i * seed + 7);
        }
        return frame;
    }
}
