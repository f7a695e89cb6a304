package com.welsanor.inteam.diagnose;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import java.util.function.BooleanSupplier;

/** What the diagnose-area tests share: the settings tab and waiting on the main looper. */
final class DiagnoseFlow {
    private DiagnoseFlow() {
    }

    /** Taps the Settings tab and returns its preference screen. */
    static PreferenceFragmentCompat openSettings(MainActivity main) {
        main.findViewById(R.id.menu_settings_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Runs the main looper until {@code condition} holds; fails after {@code seconds}. */
    static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("condition not met in " + seconds + " s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
