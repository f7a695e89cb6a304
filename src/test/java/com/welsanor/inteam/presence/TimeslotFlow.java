package com.welsanor.inteam.presence;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What the time slot tests add to PresenceFlow: while they wait, the phone's clock runs on, so a
 * list whose data arrives after the screen opened is laid out again (its next frame comes due).
 */
final class TimeslotFlow {
    private TimeslotFlow() {
    }

    /** Runs the main looper, 20 ms of the phone's time a step, until the condition holds (20 s at most). */
    static boolean await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
