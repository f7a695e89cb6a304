package com.welsanor.inteam.messaging;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.concurrent.Callable;

/** What the messaging tests share: waiting on the main looper for the app's asynchronous work. */
final class MainLooperWait {
    private MainLooperWait() {
    }

    /** Runs the main looper until {@code done} holds; fails after 30 s. */
    static void await(Callable<Boolean> done) throws Exception {
        await(done, 30);
    }

    /** Runs the main looper until {@code done} holds; fails after {@code seconds}. */
    static void await(Callable<Boolean> done, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
