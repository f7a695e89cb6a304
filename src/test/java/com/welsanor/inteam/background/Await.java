package com.welsanor.inteam.background;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.concurrent.Callable;

/** Waiting in the background tests: the main looper runs (Volley answers arrive there) until a condition holds. */
final class Await {
    private Await() {
    }

    /** Runs the main looper until {@code condition} is true; fails with {@code what} after 20 s. */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting: " + what);
    }

    /**
     * As {@link #until}, with the phone's clock running on as the real one does (delayed tasks
     * such as the messaging connection's retry 10 s after a failed attempt come due); 90 s, as a
     * connect that opened a stream to no XMPP domain ends only at Smack's 60 s reply timeout.
     */
    static void untilInRealTime(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting: " + what);
    }
}
