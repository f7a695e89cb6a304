/*
 * Captures microphone audio on its own thread and hands each frame of FRAME_SIZE 16-bit samples to
 * a FrameListener. The thread cycles between recording and waiting: resumeRecording sets the
 * recording flag and wakes it, pauseRecording makes the read loop end after the current frame, and
 * stopRecording also clears running so the thread releases the AudioRecord and exits. A failed
 * read pauses recording on its own, and only resumeRecording restarts it.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import org.linphone.RootApplication;

public class AudioRecorder extends Thread {
    private static final String TAG = "ait";
    /**
     * 160 samples while the default codec is G711u, 320 otherwise; at the 8000 Hz capture rate 160
     * samples are 20 ms of audio.
     */
    public static final int FRAME_SIZE = (PacketBuilder.DEFAULT_CODEC == AudioPacket.CodecType.G711u) ? 160 : 320;

    private Context context;
    private AudioRecord recorder;
    private FrameListener listener;

    // Recorder control flags
    private volatile boolean recording = false;
    /**
     * Recording starts false, so once started the thread stops the recorder right away and waits
     * until resumeRecording is called.
     */
    private volatile boolean running = true;

    /**
     * One array is reused for every read, so listeners receive the same array each time and its
     * contents are overwritten by the next read.
     */
    private short[] buffer = new short[FRAME_SIZE];

    public AudioRecorder(RootApplication application, FrameListener listener) {
        this.context = application;
        this.listener = listener;

        // Capture is fixed at 8000 Hz mono 16-bit PCM, using the platform's minimum buffer size
        // for that format.
        int minBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

        // A failed initialization is only logged; construction still completes and the object is
        // returned.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Logger2.debug("AudioRecord does not initialized properly");
        }
    }

    @Override
    public void run() {
        int bufferReadResult;

        // Increase the priority of the recording thread
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        while (isRunning()) {
            if (FeatureUtil.hasPermission(context, 3)) {
                recorder.startRecording();
            }

            while (isRecording()) {
                bufferReadResult = recorder.read(buffer, 0, buffer.length);

                // Negative results are error codes: each is logged, recording is paused, and
                // continue re-tests isRecording, which is now false, so the inner loop ends.
                if (bufferReadResult < 0) {
                    switch (bufferReadResult) {
                        case AudioRecord.ERROR:
                            Logger2.error("ERROR");
                            break;
                        case AudioRecord.ERROR_BAD_VALUE:
                            Logger2.error("ERROR_BAD_VALUE");
                            break;
                        case AudioRecord.ERROR_DEAD_OBJECT:
                            Logger2.error("ERROR_DEAD_OBJECT");
                            break;
                        case AudioRecord.ERROR_INVALID_OPERATION:
                            Logger2.error("ERROR_INVALID_OPERATION");
                            break;
                    }
                    pauseRecording();
                    continue;
                }

                listener.onFrame(buffer);
            }

            if (FeatureUtil.hasPermission(context, 3)) {
                recorder.stop();
            }

            // The condition is tested under the same lock that resumeRecording and stopRecording
            // hold when they notify, so a resume or stop that lands between the inner loop ending
            // and this block leaves it false and the thread does not wait; an interrupt is printed
            // and the outer loop runs again.
            synchronized (this) {
                try {
                    if (isRunning() && !isRecording()) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after stopRecording has cleared running.
        recorder.release();
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    public interface FrameListener {
        void onFrame(short[] buffer);
    }

    public synchronized void pauseRecording() {
        Logger2.debug("Pausing recorder");
        recording = false;
    }

    public synchronized void resumeRecording() {
        recording = true;
        notify();
    }

    public synchronized void stopRecording() {
        pauseRecording();
        running = false;
        notify();
    }
}
