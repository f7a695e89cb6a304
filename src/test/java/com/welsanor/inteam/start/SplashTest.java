/*
 * Checks the splash screen's layout and its delayed hand-off to LoginActivity. One test expects
 * the login to be started only after the delay, with the splash finishing. The other presses back
 * and destroys the splash before the delay, then expects that nothing is started.
 */
package com.welsanor.inteam.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.SplashActivity;
import com.welsanor.inteam.login.LoginActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The splash shows activity_splash, then opens LoginActivity after its delay. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // activity_splash: the app's name on the primary colour
        ViewGroup root = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        TextView name = (TextView) root.getChildAt(0);
        assertEquals(splash.getString(R.string.app_name), name.getText().toString());
        // Nothing may start before the delay, so the login must not open at once.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Idling 800 ms of looper time runs the delayed start without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backOnTheSplashOpensNoLogin() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // the user leaves with back before the delay is over
        splash.onBackPressed();
        // Destroying the splash here, before the clock moves, tests that leaving cancels the
        // pending start, since no activity may start during the idle below.
        controller.pause().stop().destroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
