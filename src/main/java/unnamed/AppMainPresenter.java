/*
 * Adapts MainPresenter to this app by returning StatusActivity, TimeslotActivity and
 * TodayScheduleActivity from its three class hooks. All construction arguments pass straight
 * through to the base.
 */
package unnamed;

import android.app.Application;

import com.welsanor.inteam.settings.schedule.TodayScheduleActivity;
import com.welsanor.inteam.settings.status.StatusActivity;
import com.welsanor.inteam.settings.timeslot.TimeslotActivity;
import com.welsanor.settings.schedule.RootTodayScheduleActivity;
import com.welsanor.settings.status.RootStatusActivity;
import com.welsanor.settings.timeslot.RootTimeslotActivity;

public class AppMainPresenter extends MainPresenter {
    /**
     * All ten arguments, including the flags for ringtone, mobile data, offline mode, calls and
     * messaging, go to the base constructor unchanged and in the same order. A new parameter
     * therefore has to be added to both signatures.
     */
    public AppMainPresenter(Application application,
                                 MainUiCallbacks.UiCallbacks callbacks,
                                 ScheduleManager scheduleManager,
                                 boolean ringToneSupported,
                                 boolean mobileDataSupported,
                                 boolean isOffline,
                                 boolean isCallSupported,
                                 boolean isMessageSupported,
                                 MainPresenter.MainNavigator navigator,
                                 StatusListener statusListener) {
        super(application, callbacks, scheduleManager, ringToneSupported,
                mobileDataSupported, isOffline, isCallSupported, isMessageSupported,
                navigator, statusListener);
    }

    /**
     * Each of the three hooks returns a concrete subclass of the base type its signature names.
     */
    @Override
    protected Class<? extends RootStatusActivity> getStatusClass2() {
        return StatusActivity.class;
    }

    @Override
    protected Class<? extends RootTimeslotActivity> getTimeslotClass2() {
        return TimeslotActivity.class;
    }

    @Override
    protected Class<? extends RootTodayScheduleActivity> getTodayScheduleClass2() {
        return TodayScheduleActivity.class;
    }
}
