package com.welsanor.inteam.conference;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.meet.me.ConferenceActivity;
import com.welsanor.inteam.meet.me.details.ConferenceDetailsActivity;
import com.welsanor.inteam.start.LoginFlow;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import unnamed.ConferenceManager;

/** What the conference tests share: the way from the login to the conference screens. */
public final class ConferenceFlow {
    private ConferenceFlow() {
    }

    /**
     * The conference manager lives as long as the process; Robolectric keeps its class loader
     * across tests, so each test starts it anew as a new process would.
     */
    static void freshProcess() throws ReflectiveOperationException {
        Class<?> lazy = ConferenceManager.Companion.getClass().getSuperclass();
        Field value = lazy.getDeclaredField("value");
        Field creator = lazy.getDeclaredField("creator");
        value.setAccessible(true);
        creator.setAccessible(true);
        if (value.get(ConferenceManager.Companion) != null) {
            value.set(ConferenceManager.Companion, null);
            creator.set(ConferenceManager.Companion, (kotlin.jvm.functions.Function1<android.content.Context, ConferenceManager>)
                    ctx -> {
                        try {
                            java.lang.reflect.Constructor<ConferenceManager> c =
                                    ConferenceManager.class.getDeclaredConstructor(android.content.Context.class);
                            c.setAccessible(true);
                            return c.newInstance(ctx);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    });
        }
    }

    /** Signs 1001 in and taps the dialer's meet-me entry: the conference list. */
    static ConferenceActivity openConferences(Application app) throws Exception {
        freshProcess();
        return openConferences(LoginFlow.signIn(app, "1001"));
    }

    /** Taps the signed-in main screen's meet-me entry (on the dialer tab it opens with). */
    static ConferenceActivity openConferences(MainActivity main) throws Exception {
        main.findViewById(R.id.flMeetMe).performClick();
        Intent intent = LoginFlow.awaitStarted(main, ConferenceActivity.class);
        if (intent == null) {
            throw new AssertionError("the meet-me entry did not open the conference list");
        }
        return Robolectric.buildActivity(ConferenceActivity.class, intent).setup().get();
    }

    /** Taps the list's row for {@code room} and opens the details screen it starts. */
    static ConferenceDetailsActivity openDetails(ConferenceActivity list, String room) throws Exception {
        android.support.v7.widget.RecyclerView rv = list.findViewById(R.id.rvConference);
        waitUntil(() -> rv.getAdapter() != null && rv.getChildCount() > 0);
        for (int i = 0; i < rv.getChildCount(); i++) {
            android.widget.TextView title = rv.getChildAt(i).findViewById(R.id.tvTitle);
            if (room.contentEquals(title.getText())) {
                rv.getChildAt(i).performClick();
            }
        }
        Intent intent = LoginFlow.awaitStarted(list, ConferenceDetailsActivity.class);
        if (intent == null) {
            throw new AssertionError("no details screen for " + room);
        }
        return Robolectric.buildActivity(ConferenceDetailsActivity.class, intent).setup().get();
    }

    /** Signs in, opens the conference list and then the details of {@code room}. */
    public static ConferenceDetailsActivity openRoom(Application app, String room) throws Exception {
        return openDetails(openConferences(app), room);
    }

    /** The participant rows shown, as their titles ("name <number>"). */
    static java.util.List<String> rows(Activity details) {
        android.support.v7.widget.RecyclerView rv = details.findViewById(R.id.rvParticipants);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; rv != null && rv.getVisibility() == android.view.View.VISIBLE && i < rv.getChildCount(); i++) {
            titles.add(((android.widget.TextView) rv.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }

    /** Runs the main looper until {@code condition} holds (20 s at most). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
            // the phone's clock runs on meanwhile: messages posted with a delay come due
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        throw new AssertionError("timed out");
    }

    static void idle(Activity any) {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
