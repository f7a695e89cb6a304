/*
 * Declares the two sides of a screen that edits a time period and how it repeats. PriorityView,
 * which extends Presenter, lists the user actions: picking times, dates, a day of month and an
 * appearance, and adding, updating or deleting the period; the pickers receive the widgets they
 * write their results into. PriorityPresenter, which extends ActivityBinding of PriorityView,
 * lists display setters: one panel per repeat type (daily, weekly, monthly by date, monthly by
 * appearance, yearly, once), each with from and to texts. Daily, weekly, monthly by appearance and
 * once also take an all-day flag, while monthly by date and yearly split time from day or date
 * instead.
 */
package unnamed;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseBooleanArray;
import android.widget.CompoundButton;
import android.widget.TextView;

public interface PriorityContract {

    interface PriorityView extends Presenter {

        void showProgress();

        void setTextColorFor(int uiType, TextView textView);

        void setTimePeriodName(String name);

        void onAllDayChanged(boolean allDay, TextView viewFrom, TextView viewTo);

        /**
         * isStartTime picks which end of the period is edited; the all-day switch is turned off
         * when a time is set.
         */
        void pickTime(FragmentManager fragmentManager, TextView viewFrom, TextView viewTo, SwitchCompat allDaySwitch, CompoundButton.OnCheckedChangeListener allDayListener, boolean isStartTime);

        void pickDate(FragmentManager fragmentManager, TextView viewFrom, TextView viewTo, boolean fromDate, boolean showYear);

        void pickDayOfMonth(boolean isSelectingDay);

        void pickAppearance();

        void addTimePeriod();

        void updateTimePeriod();

        void deleteTimePeriod();
    }

    /**
     * Setters for the text of each repeat type's panel, the panels themselves, and the day
     * selections.
     */
    interface PriorityPresenter extends ActivityBinding<PriorityView> {
        /**
         * Takes a PriorityView, the same type that ActivityBinding is parameterised with here.
         */
        void setPresenter(PriorityView presenter);
        void disableClicks();
        void setTimePeriodText(String text);
        void setRepeatText(String text);
        /**
         * Both take a SparseBooleanArray, which maps int keys to boolean flags.
         */
        void setCheckedItems(SparseBooleanArray sparseBooleanArray);
        void setSelectedItems(SparseBooleanArray sparseBooleanArray);
        void setAppearanceText(String text);
        void showDailyPanel();
        void setDailyFromText(String text);
        void setDailyToText(String text);
        void setDailyAllDay(boolean allDay);
        void showWeeklyPanel();
        void setWeeklyFromText(String text);
        void setWeeklyToText(String text);
        void setWeeklyAllDay(boolean allDay);
        void showMonthlyByDatePanel();
        void setMonthlyByDateFromTime(String text);
        void setMonthlyByDateToTime(String text);
        void setMonthlyByDateFromDay(String text);
        void setMonthlyByDateToDay(String text);
        void showMonthlyByAppearancePanel();
        void setMonthlyByAppearanceFrom(String text);
        void setMonthlyByAppearanceTo(String text);
        void setMonthlyByAppearanceAllDay(boolean allDay);
        void showYearlyPanel();
        void setYearlyFromTime(String text);
        void setYearlyToTime(String text);
        void setYearlyFromDate(String text);
        void setYearlyToDate(String text);
        void showOncePanel();
        void setOnceFromTime(String text);
        void setOnceToTime(String text);
        void setOnceFromDate(String text);
        void setOnceToDate(String text);
        void setOnceAllDay(boolean allDay);
    }

}
