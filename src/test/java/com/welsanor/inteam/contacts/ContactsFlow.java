package com.welsanor.inteam.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the contacts tests share: waiting on the main looper and reading the shown lists. */
final class ContactsFlow {
    private ContactsFlow() {
    }

    /** Runs the main looper until {@code condition} holds (20 s at most). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles (R.id.tvTitle) of the rows of the list {@code listId} shown in {@code activity}. */
    static List<String> titles(Activity activity, int listId) {
        RecyclerView rv = activity.findViewById(listId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }
}
