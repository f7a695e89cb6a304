/*
 * Signs user 1001 in through LoginFlow, opens the Settings tab and checks its preference screen.
 * Each test runs against its own Backend, which is started before the test and stopped after it.
 * One test reads the settings preference XML resource and checks that every key in it matches a
 * preference on the screen. It then clicks the vibrate, help and block-list rows and checks the
 * stored value and the intents each click starts. The other test scrolls to the last row and reads
 * the About title and the text in its widget frame.
 */
package com.welsanor.inteam.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.blockage.BlockListActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** The Settings tab shows every entry of its preference XML; entries open what they name; values are kept. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void settingsTabShowsEntriesOpensAndKeepsValues() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = LoginFlow.signIn(app, "1001");
        PreferenceFragmentCompat settings = LoginFlow.openSettings(main);

        XmlResourceParser xml = app.getResources().getXml(R.xml.preferences_settings);
        // Walks the parse events up to END_DOCUMENT. Only START_TAG events carry attributes, so
        // every other event gives a null key and is skipped.
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            String key = event == XmlPullParser.START_TAG
                    ? xml.getAttributeValue("http://schemas.android.com/apk/res/android", "key") : null;
            if (key != null) {
                // In the compiled XML, a key written as a string reference reads as "@" followed
                // by the decimal resource id, so it is resolved with getString. A literal key is
                // used as it is.
                String resolved = key.startsWith("@") ? app.getString(Integer.parseInt(key.substring(1))) : key;
                assertNotNull("no entry " + resolved, settings.findPreference(resolved));
            }
        }

        String vibrate = app.getString(R.string.pref_vibrate);
        settings.findPreference(vibrate).performClick();
        // The default of true means a missing key would fail this check. It passes only when the
        // click has stored false under the vibrate key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(vibrate, true));

        settings.findPreference("preference_help").performClick();
        // getNextStartedActivity pops the oldest recorded intent. The help intent is taken here,
        // so the next call sees the block-list intent.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());

        settings.findPreference("preference_block_list").performClick();
        assertEquals(BlockListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutRowShowsItsWidget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = LoginFlow.signIn(app, "1001");
        PreferenceFragmentCompat settings = LoginFlow.openSettings(main);
        RecyclerView list = settings.getListView();
        // Scrolling to the final adapter position brings the About row into the layout. idleFor
        // runs the layout work queued on the main looper before any child is read.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The last attached child is the About row only if the scroll brought the final item on
        // screen.
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals(app.getString(R.string.settings_about), ((TextView) last.findViewById(android.R.id.title)).getText().toString());
        ViewGroup widget = last.findViewById(android.R.id.widget_frame);
        // The first child of the widget frame is cast to TextView, so a widget of any other kind
        // fails here with a ClassCastException.
        assertEquals(app.getString(R.string.about_inteam), ((TextView) widget.getChildAt(0)).getText().toString());
    }
}
