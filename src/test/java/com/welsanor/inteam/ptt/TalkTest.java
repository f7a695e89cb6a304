package com.welsanor.inteam.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.calls.CallsFlow;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.pushtotalk.services.PushToTalkService;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.RootApplication;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWifiInfo;
import unnamed.AudioPacket;
import unnamed.MuLawCodec;
import unnamed.PacketBuilder;
import unnamed.PacketParser;

/**
 * The Talk tab lists the user's push-to-talk groups; holding the microphone sends the recorded
 * voice to the group's multicast address, and what another member says there is played.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    private static final String GROUP = "239.255.42.99";
    private static final int PORT = 45001;
    private Backend backend;
    private MulticastSocket group;

    @Before
    public void start() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
        backend.addPttGroup("g1", "Ward 3", "POLYCOM_MULTICAST", GROUP, PORT, "1001", "1002");
        // the other members' side of the group: multicast on the loopback interface
        group = new MulticastSocket(PORT);
        // The group traffic goes out and comes in on loopback, which is also the phone's address
        // here.
        group.setInterface(InetAddress.getLoopbackAddress());
        group.joinGroup(new InetSocketAddress(GROUP, PORT), NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
        // receive blocks for at most ten seconds, then throws SocketTimeoutException.
        group.setSoTimeout(10000);
    }

    @After
    public void stop() {
        group.close();
        backend.stop();
    }

    @Test
    public void talkTabSendsAndPlaysGroupVoice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a phone on Wi-Fi with the address 127.0.0.1, whose microphone hears a tone (20 ms a frame)
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // Each read takes 20 ms, the length of 160 samples at 8000 Hz, and returns the
                    // tone's first sizeInShorts samples.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                System.arraycopy(tone(sizeInShorts), 0, audioData, offsetInShorts, sizeInShorts);
                return sizeInShorts;
            }
        });
        // The listener may be called from the playback thread while the test thread reads the
        // list.
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.add(audio));

        MainActivity main = openTalkTab(app);
        PushToTalkService service = ((RootApplication) app).getPushToTalkService();
        ListView groups = main.findViewById(R.id.lvGroup);
        assertEquals("Ward 3", text(groups.getChildAt(0), R.id.tvGroupName));
        TextView status = main.findViewById(R.id.tvRecordingStatus);

        // held, the microphone talks in the group: ALERT, voice frames, END when let go
        View mic = main.findViewById(R.id.ibMic);
        // Pressing and holding the mic; release comes later with ACTION_UP.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        CallsFlow.await("talking", () -> main.getString(R.string.ptt_you_are_talking).contentEquals(status.getText()));
        // The first packet announces the talk; voice frames follow it.
        assertEquals(AudioPacket.OpCode.ALERT, receive().getOpCode());
        AudioPacket voice = receive();
        assertEquals(AudioPacket.OpCode.TRANSMIT, voice.getOpCode());
        short[] heard = new short[160];
        // The first voice packet carries its frame only as extra audio, which is decoded from
        // μ-law back to 160 samples.
        new MuLawCodec().decode(heard, voice.getExtraAudio(), 160, 0);
        assertNear(tone(160), heard);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        CallsFlow.await("idle", () -> main.getString(R.string.ptt_idle).contentEquals(status.getText()));
        AudioPacket last;
        // Frames already on their way can still arrive after the release, so TRANSMIT packets are
        // skipped until the closing one.
        do {
            last = receive();
        } while (last.getOpCode() == AudioPacket.OpCode.TRANSMIT);
        assertEquals(AudioPacket.OpCode.END, last.getOpCode());

        // 1002 speaks: the group heads the talk queue, the screen says who speaks and the voice plays
        backend.pttSpeaker("g1", "1002", true);
        CallsFlow.await("1002 speaking", () -> main.getString(R.string.ptt_speaking, "1002").contentEquals(status.getText()));
        // The group with the active speaker heads the service's talk queue.
        assertEquals("g1", service.getTalkQueue().peek());
        assertEquals("1002", text(groups.getChildAt(0), R.id.tvSpeaking));
        PacketBuilder builder = new PacketBuilder("0000BEEF", "1002");
        byte[] law = new byte[160];
        // The tone is μ-law encoded; as the builder's first packet, it goes out as extra audio
        // only.
        new MuLawCodec().encode(tone(160), 160, law, 0);
        byte[] packet = builder.buildTransmitPacket(law);
        group.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(GROUP), PORT));
        CallsFlow.await("the voice played", () -> !played.isEmpty());
        short[] pcm = new short[160];
        // AudioTrack receives 16-bit little-endian PCM, turned back into 160 samples for
        // comparison.
        ByteBuffer.wrap(played.get(0)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        assertNear(tone(160), pcm);
        backend.pttSpeaker("g1", "1002", false);
        CallsFlow.await("idle again", () -> main.getString(R.string.ptt_idle).contentEquals(status.getText()));
        // With no speaker left, the talk queue is empty.
        assertTrue(service.getTalkQueue().isEmpty());
    }

    @Test
    public void micLetGoBeforeTheFloorIsGrantedStaysIdle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        MainActivity main = openTalkTab(app);
        PushToTalkService service = ((RootApplication) app).getPushToTalkService();
        ListView groups = main.findViewById(R.id.lvGroup);
        TextView status = main.findViewById(R.id.tvRecordingStatus);

        // a short tap: let go before the server's grant comes back
        View mic = main.findViewById(R.id.ibMic);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // the groups asked for after the tap come back after the grant
        ListAdapter before = groups.getAdapter();
        // This broadcast makes the app fetch the groups again; a new adapter shows the answer has
        // arrived.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("X-frSIP-PTT-Update"));
        CallsFlow.await("the groups again", () -> groups.getAdapter() != before);
        assertEquals(main.getString(R.string.ptt_idle), status.getText().toString());
        // A one-second timeout is enough to show that nothing is sent, without waiting the full
        // ten seconds.
        group.setSoTimeout(1000);
        try {
            // receive must time out; any packet that does arrive fails the test.
            fail("sent in the group after the mic was let go: " + receive().getOpCode());
        } catch (SocketTimeoutException expected) {
            // nothing goes out
        }
    }

    private AudioPacket receive() throws Exception {
        byte[] buffer = new byte[2048];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        group.receive(datagram);
        return new PacketParser("0").parse(Arrays.copyOf(buffer, datagram.getLength()), datagram.getLength());
    }

    private static short[] tone(int samples) {
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++) {
            // Amplitude 8000, 400 Hz at 8000 samples a second gives 20 samples per cycle; for
            // example, i = 5 is a quarter cycle and gives 8000.
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * i / 8000.0));
        }
        return pcm;
    }

    /** Within μ-law's step (about 1/16 of the value). */
    private static void assertNear(short[] expected, short[] actual) {
        for (int i = 0; i < expected.length; i++) {
            // For expected 8000 the allowed error is 8000 / 16 + 16 = 516; near zero the constant
            // 16 still leaves room for μ-law's smallest steps.
            assertTrue(i + ": " + expected[i] + " vs " + actual[i], Math.abs(expected[i] - actual[i]) <= Math.abs(expected[i]) / 16 + 16);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Signs 1001 in, hands the service its one group and opens the talk tab once the group shows. */
    private static MainActivity openTalkTab(Application app) throws Exception {
        MainActivity main = LoginFlow.signIn(app, "1001");
        // Hands the service the intents from sign-in; the action is not checked, so the result is
        // ignored.
        PttSteps.deliverToService(app, "");
        PushToTalkService service = ((RootApplication) app).getPushToTalkService();
        // The seed gives 1001 exactly one group, g1.
        CallsFlow.await("the push-to-talk groups", () -> service.getGroups().size() == 1);
        main.findViewById(R.id.menu_talk_layout).performClick();
        // Runs the click's queued work so the group list is attached before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView groups = main.findViewById(R.id.lvGroup);
        CallsFlow.await("the group list", () -> groups.getAdapter() != null && groups.getChildCount() == 1);
        return main;
    }
}
