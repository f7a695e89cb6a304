/*
 * Refreshes the status, time-slot and schedule data for the stored profile on a background thread,
 * and reports the outcome to every registered callback. Only one task exists at a time: create
 * returns the shared instance and adds each new callback to its listener list, so screens that ask
 * during a run share it. start runs the task once unless it is already running. onPreExecute calls
 * run() on each listener, doInBackground does both fetches, and onPostExecute clears the shared
 * instance before handing the summed result to each listener according to its type.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;

import org.linphone.SettingsActivityNew;
import org.linphone.setup.RootLoginActivity;

public class ScheduleLoader extends AsyncTask<Void, Void, Void> {
    /**
     * The shared task, set by the first create and cleared in onPostExecute, so callbacks added
     * between those points join the current run.
     */
    private static ScheduleLoader instance;
    int count = 0;
    ArrayList<ResultCallback> listeners = new ArrayList<ResultCallback>();
    private Context context;
    private boolean running;

    private ScheduleLoader(Context context, ResultCallback callback) {
        this.listeners.add(callback);
        this.context = context;
    }

    public static ScheduleLoader create(Context context, ResultCallback callback) {
        if (instance == null)
            instance = new ScheduleLoader(context, callback);
        else
            instance.listeners.add(callback);

        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if (isRunning()) {
            return;
        }

        // executeOnExecutor is available from API 11, and the thread pool lets this task run
        // alongside other AsyncTasks instead of waiting in the default serial queue.
        if (Build.VERSION.SDK_INT >= 11)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        else
            execute((Void[]) null);
    }

    @Override
    protected void onPreExecute() {
        // Set on the main thread before the background work begins, so a repeated start during the
        // run returns early.
        running = true;
        if (listeners != null) {
            for (ResultCallback callback : listeners) {
                callback.run();
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        String username = ProfileStore.getUsername(context);
        String password = ProfileStore.getPassword(context);
        String server = ProfileStore.getAddress(context);

        // count is the sum of both fetch results; each fetch returns 0 on success. The error is
        // shown only when logged in and a fetch failed.
        if (!RootLoginActivity.isReady) {
            count = 0;
        } else {
            count = SettingsActivityNew.fetchStatusesAndTimeSlots(username, password, server);
            count += SettingsActivityNew.fetchSchedule(username, password, server);
        }

        if (count != 0 && RootLoginActivity.isReady) {
            SettingsActivityNew.showScheduleError(context);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        running = false;
        // An AsyncTask can execute only once, so clearing instance makes the next create build a
        // fresh task.
        instance = null;

        // When logged out, listeners get no result, although each already had run() called in
        // onPreExecute.
        if (!RootLoginActivity.isReady) {
            return;
        }

        if (listeners != null) {
            for (ResultCallback callback : listeners) {
                if (callback == null) {
                    continue;
                }

                // The three known screen types receive count directly; any other callback gets
                // onResult with the task's null result.
                if (callback instanceof SettingsActivityNew) {
                    SettingsActivityNew activityNew = (SettingsActivityNew) callback;
                    activityNew.populateSchedule(count);
                } else if (callback instanceof SettingsMenuFragment) {
                    SettingsMenuFragment menuFragment = (SettingsMenuFragment) callback;
                    menuFragment.applySettingsChange(count);
                    menuFragment.openSelectedSetting();
                } else if (callback instanceof TimeSlotOverviewFragment) {
                    TimeSlotOverviewFragment timeSlotOverviewFragment = (TimeSlotOverviewFragment) callback;
                    timeSlotOverviewFragment.refresh(count);
                } else {
                    callback.onResult(result);
                }
            }
        }
    }
}
