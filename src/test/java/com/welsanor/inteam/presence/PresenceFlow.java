package com.welsanor.inteam.presence;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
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
import com.welsanor.inteam.stubs.server.Switchboard;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import unnamed.Callbacks;
import unnamed.ScheduleManager;
import unnamed.ScheduleManager2;
import unnamed.TimeSlot;
import unnamed.TripleArgLazy;

/** What the presence and schedule tests share: the settings tab, the screens it opens, waiting. */
final class PresenceFlow {
    private PresenceFlow() {
    }

    /**
     * The numbering plan helpers are process singletons (ScheduleManager.getInstance,
     * ScheduleManager2.CREATOR) that keep the first test's context and transport; a new process
     * starts without them.
     */
    static void freshProcess() throws Exception {
        Field instance = ScheduleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field value = TripleArgLazy.class.getDeclaredField("value");
        Field creator = TripleArgLazy.class.getDeclaredField("creator");
        value.setAccessible(true);
        creator.setAccessible(true);
        value.set(ScheduleManager2.CREATOR, null);
        creator.set(ScheduleManager2.CREATOR, creator.get(new ScheduleManager2.Factory(null)));
    }

    /** REST: the login names a 4.x server; legacy: an older one (the app then uses port 13134). */
    static final String REST = "4.4";
    static final String LEGACY = "3.9";

    /** The stand-in as a server of that version. */
    static Backend startBackend(String serverVersion) throws Exception {
        BackendConfig config = BackendConfig.withDefaultSeed();
        config.serverVersion = serverVersion;
        Backend backend = Backend.start(config);
        freshProcess();
        return backend;
    }

    /** Signs 1001 in and opens the settings tab. */
    static PreferenceFragmentCompat signInToSettings() throws Exception {
        MainActivity main = LoginFlow.signIn(RuntimeEnvironment.getApplication(), "1001");
        return LoginFlow.openSettings(main);
    }

    /** The numbering plan of 1001 on the stand-in (lock it to read or change it). */
    static Switchboard plan(Backend backend) {
        return backend.state().accounts.get("1001").switchboard;
    }

    /** Id of the seeded status of that name. */
    static String statusId(Backend backend, String name) {
        Switchboard plan = plan(backend);
        synchronized (plan) {
            for (Switchboard.Status status : plan.statuses.values()) {
                if (status.name.equals(name)) {
                    return status.id;
                }
            }
        }
        throw new AssertionError("no status " + name);
    }

    /** Signs 1001 in and opens today's schedule from the settings. */
    static AppCompatActivity openTodaySchedule() throws Exception {
        PreferenceFragmentCompat settings = signInToSettings();
        Preference today = settings.findPreference("preference_today_schedule");
        if (!await(today::isEnabled)) {
            throw new AssertionError("today's schedule stays disabled");
        }
        AppCompatActivity screen = open(settings.getActivity(), today::performClick);
        RecyclerView list = screen.findViewById(R.id.rvStatus);
        if (!await(() -> list.getAdapter() != null && list.getChildCount() > 0)) {
            throw new AssertionError("today's schedule stays empty");
        }
        return screen;
    }

    /** The row of the list that shows this text, scrolled to as a user does; null if none. */
    static View findRow(RecyclerView list, String text) {
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int position = 0; position < count; position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** The row of the list that shows this text (as a user taps it). */
    static View rowWithText(RecyclerView list, String text) {
        View row = findRow(list, text);
        if (row == null) {
            throw new AssertionError("no row " + text + " in " + texts(list));
        }
        return row;
    }

    /** Each row of the list's adapter, bound as the list binds it when scrolled to. */
    @SuppressWarnings("unchecked")
    static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<View> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.add(holder.itemView);
        }
        return out;
    }

    /** The texts of a row that its visibility shows. */
    static List<String> rowTexts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(rowTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Every text shown under the view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Adds {@code slot} on the backend and waits for the answer: "saved" or "failed &lt;message&gt;". */
    static String addLesson(ScheduleManager manager, TimeSlot slot) throws Exception {
        String[] result = {null};
        manager.addLesson(slot, new Callbacks.LoadCallback() {
            @Override
            public void onComplete() {
                result[0] = "saved";
            }

            @Override
            public void onResult(boolean success, String message) {
                result[0] = "failed " + message;
            }
        });
        assertTrue(await(() -> result[0] != null));
        return result[0];
    }

    /** Runs the main looper until the condition holds (the stand-in answers on other threads). */
    static boolean await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Clicks a settings row and starts the screen it asks for, as the phone does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from, Runnable click) throws Exception {
        click.run();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("nothing was started");
        }
        Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, next).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    /** The screen comes back to the front (the one it opened has finished), as on a phone. */
    static void returnTo(Activity screen) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CONTROLLERS.get(screen).pause().resume();
        await(() -> true);
    }
}
