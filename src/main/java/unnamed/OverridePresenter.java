/*
 * Keeps the override's start and end dates and times in separate int fields and keeps the view's
 * text in step with them. start() resets both ends to the current moment and shows the regular
 * layout. It then loads statuses through the ScheduleManager, selects the first one, and shows a
 * time-zone banner when the manager reports its source busy. The picker callbacks write the fields
 * and, under the comparisons below, copy the start into the end. submit sends the selected status
 * code and all ten values to registerSlot, reports through Callback, and dismisses the view on
 * success.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.DatePicker;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OverridePresenter implements OverrideContract.Presenter {

    private static final String TAG = "amy";
    private final OverrideContract.View2 view;
    private ScheduleManager overrideManager;
    private Context context;
    /**
     * Month fields are stored one above the picker's 0-based month; showDatePicker subtracts 1 and
     * onDateSet adds it back.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    private int endYear;
    private int endMonth;
    private int endDay;
    private int startMinute;
    private int startHour;
    private int endHour;
    private int endMinute;
    /**
     * Decides whether isValidRange also compares the dates; it is changed only in
     * updateAdvanceView.
     */
    private boolean advanceEnabled = false;
    private Callback callback;
    private Program selectedStatus;

    public OverridePresenter(Context context, OverrideContract.View2 view,
                             ScheduleManager overrideManager,
                             Callback callback) {
        this.context = context;
        this.view = view;
        // The view receives this presenter before overrideManager and callback are assigned.
        view.bind(this);
        this.overrideManager = overrideManager;
        this.callback = callback;
    }

    @Override
    public void start() {
        // The reset is synchronous, so the fields show the current moment before any status
        // arrives.
        resetTimes();
        resetDates();
        view.showRegularOptions();

        fetchStatuses(new Callbacks.ProgramMapCallback() {
            @Override
            public void onPrograms(Map<String, Program> map) {
                List<Program> numberStatuses = new ArrayList<>();

                for (Map.Entry<String, Program> entry : map.entrySet()) {
                    numberStatuses.add(entry.getValue());
                }

                // The first value in the map's iteration order becomes the default. An empty map
                // keeps the earlier selection, which is null the first time.
                if (!numberStatuses.isEmpty()) selectStatus(numberStatuses.get(0));
            }

            @Override
            public void onResult(boolean online, String errorMessage) {
                Logger2.log("Load status failed. Reason: " + errorMessage);
                // Only failures flagged online reach the callback; the others are just logged.
                if (online && callback != null) callback.onError();
            }
        });

        // The banner text includes the zone of getSourceTime formatted with pattern "z" in the
        // default locale.
        if (overrideManager.isSourceBusy()) {
            SimpleDateFormat formatter =
                    new SimpleDateFormat("z", Locale.getDefault());
            String timeZone = formatter.format(overrideManager.getSourceTime());
            String message = context.getString(
                    R.string.server_time_zone_different, timeZone);
            view.showTimeZoneError(message);
        } else {
            view.hideTimeZoneError();
        }
    }

    /**
     * Passes both outcomes of loadStatuses through to the given callback unchanged.
     */
    private void fetchStatuses(final Callbacks.ProgramMapCallback programCallback) {
        overrideManager.loadStatuses(new Callbacks.ProgramMapCallback() {
            @Override
            public void onPrograms(Map<String, Program> map) {
                programCallback.onPrograms(map);
            }

            @Override
            public void onResult(boolean online, String errorMessage) {
                programCallback.onResult(online, errorMessage);
            }
        });
    }

    @Override
    public void submit() {
        // With no status selected, nothing is sent and no callback fires.
        if (selectedStatus == null) return;
        overrideManager.registerSlot(selectedStatus.getCode(),
                startYear, startMonth, startDay, startHour, startMinute,
                endYear, endMonth, endDay, endHour, endMinute,
                new Callbacks.SaveCallback() {
                    @Override
                    public void onComplete() {
                        if (callback != null) callback.onSuccess();
                        // onSuccess is called even when the view is no longer ready; in that case
                        // only the dismiss is skipped.
                        if (view.isReady()) {
                            view.dismissDialog();
                        }
                    }

                    @Override
                    public void onResult(boolean online, String errorMessage) {
                        Logger2.log("Override failed. Reason: " + errorMessage);
                        if (online && callback != null) callback.onError();
                    }
                });
    }

    @Override
    public void pickStatus() {
        fetchStatuses(new Callbacks.ProgramMapCallback() {
            @Override
            public void onPrograms(Map<String, Program> map) {
                final List<Program> numberStatuses = new ArrayList<>();
                // Both lists are filled in the same order, so the index tapped in the dialog maps
                // back to its Program.
                final List<String> numberStatusStrings = new ArrayList<>();

                for (Map.Entry<String, Program> entry : map.entrySet()) {
                    numberStatuses.add(entry.getValue());
                    numberStatusStrings.add(entry.getValue().getName());
                }

                String[] statuses = numberStatusStrings
                        .toArray(new String[numberStatusStrings.size()]);


                // The list dialog is built from the presenter's context, not from the fragment's
                // host activity.
                Dialogs.DialogBuilder builder = new Dialogs.DialogBuilder(context)
                        .setTitle(R.string.assign_status)
                        .setItems(statuses, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectStatus(numberStatuses.get(which));
                                dialog.dismiss();
                            }
                        });

                builder.create().show();
            }

            @Override
            public void onResult(boolean online, String errorMessage) {
                // Unlike start(), a failure here is not logged.
                if (online && callback != null) callback.onError();
            }
        });
    }

    @Override
    public void setAdvance(boolean enabled) {
        updateAdvanceView(enabled);
    }

    @Override
    public void showTimePicker(FragmentManager fragmentManager, final TextView startView,
                               final TextView endView, final boolean isStart) {
        int hour;
        int minute;

        // The picker opens on the stored start or end time, as chosen by isStart.
        if (isStart) {
            hour = startHour;
            minute = startMinute;
        } else {
            hour = endHour;
            minute = endMinute;
        }

        TimePickerFragment fragment = TimePickerFragment.newInstance(hour, minute);

        fragment.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int setHour, int setMinute) {
                // Editing the start sets the start view to the new time. When isValidRange then
                // returns true, the end is set to the same time and its view rewritten.
                if (isStart) {
                    startHour = setHour;
                    startMinute = setMinute;
                    startView.setText(
                            AppUtils.formatHourMinuteAsTime(setHour, setMinute));

                    if (isValidRange()) {
                        endHour = setHour;
                        endMinute = setMinute;
                        endView.setText(AppUtils
                                .formatHourMinuteAsTime(setHour, setMinute));
                    }
                } else {
                    // Editing the end stores the picked time first. Only when a start view exists
                    // and isValidRange holds is it replaced by the start time, and the end view
                    // shows whichever value remains.
                    endHour = setHour;
                    endMinute = setMinute;

                    if (startView != null) {
                        if (isValidRange()) {
                            endHour = startHour;
                            endMinute = startMinute;
                        }
                    }

                    endView.setText(AppUtils
                            .formatHourMinuteAsTime(endHour, endMinute));
                }
            }
        });

        fragment.show(fragmentManager, TimePickerFragment.TAG);
    }

    @Override
    public void showDatePicker(FragmentManager fragmentManager, final TextView startView,
                               final TextView endView, final boolean isStart) {
        int year;
        int month;
        int day;

        if (isStart) {
            year = startYear;
            // For example, a stored startMonth of 3 opens the picker on month index 2.
            month = startMonth - 1;
            day = startDay;
        } else {
            year = endYear;
            month = endMonth - 1;
            day = endDay;
        }

        DatePickerFragment fragment = DatePickerFragment.newInstance(year, month, day);

        fragment.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int setYear, int setMonth, int setDay) {
                // Converts the picker's 0-based month back to the stored form before storing and
                // comparing.
                setMonth+=1;

                if (isStart) {
                    startYear = setYear;
                    startMonth = setMonth;
                    startDay = setDay;
                    startView.setText(
                            AppUtils.formatYearMonthDay(setYear, setMonth, setDay));

                    // The comparison uses the start that was just written. When
                    // AppUtils.isBeforeDateTime holds for (start, end), the end date is copied
                    // from the start and its view rewritten.
                    if (AppUtils.isBeforeDateTime(
                            startYear, startMonth, startDay,
                            endYear, endMonth, endDay)) {
                        endYear = setYear;
                        endMonth = setMonth;
                        endDay = setDay;

                        endView.setText(
                                AppUtils.formatYearMonthDay(setYear, setMonth, setDay));
                    }
                } else {
                    endYear = setYear;
                    endMonth = setMonth;
                    endDay = setDay;

                    // The until picker passes a null start view, so it skips this comparison and
                    // shows the picked date unchanged.
                    if (startView != null) {
                        if (AppUtils.isBeforeDateTime(
                                startYear, startMonth, startDay,
                                endYear, endMonth, endDay)) {
                            endYear = startYear;
                            endMonth = startMonth;
                            endDay = startDay;
                        }
                    }

                    endView.setText(
                            AppUtils.formatYearMonthDay(endYear, endMonth, endDay));
                }
            }
        });

        fragment.show(fragmentManager, DatePickerFragment.TAG);
    }

    /**
     * In advanced mode the range fails when the years or months differ, or when they match and the
     * days differ. For example, start day 1 and end day 2 in the same month fail. The time test
     * applies in both modes.
     */
    private boolean isValidRange() {
        boolean valid = true;

        if (advanceEnabled) {
            if (startYear != endYear) valid = false;
            if (startMonth != endMonth) valid = false;
            if (startYear == endYear) {
                if (startDay != endDay) valid = false;
            }
        }

        // In both modes AppUtils.isTimeAfter must hold for the start and end times.
        if (!AppUtils.isTimeAfter(startHour, startMinute, endHour, endMinute)) {
            valid = false;
        }

        return valid;
    }

    private void updateAdvanceView(final boolean enabled) {
        advanceEnabled = enabled;

        // The Handler posts to the current thread's looper, so the layout switch and the resets
        // run later and are skipped if the view is no longer ready. advanceEnabled changes at once
        // either way.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!view.isReady()) return;

                if (enabled) {
                    view.showAdvanceOptions();
                } else {
                    view.showRegularOptions();
                }

                resetDates();
                resetTimes();
            }
        });
    }

    private void selectStatus(Program numberStatus) {
        this.selectedStatus = numberStatus;
        // The view shows the program's name; submit later sends its code.
        view.setStatus(selectedStatus.getName());
    }

    private void resetTimes() {
        // Both ends get the same current hour and minute, so the until, from and to time fields
        // all show one value.
        startHour = endHour = AppUtils.getHour();
        startMinute = endMinute = AppUtils.getMinute();

        String startTime = AppUtils.formatHourMinuteAsTime(startHour, startMinute);
        String endTime = AppUtils.formatHourMinuteAsTime(endHour, endMinute);

        view.setUntilTime(endTime);
        view.setFromTime(startTime);
        view.setToTime(endTime);
    }

    private void resetDates() {
        startYear = endYear = AppUtils.getYear();
        startMonth = endMonth = AppUtils.getMonth();
        startDay = endDay = AppUtils.getDayOfMonth();

        String startDate = AppUtils.formatYearMonthDay(startYear, startMonth, startDay);
        String endDate = AppUtils.formatYearMonthDay(endYear, endMonth, endDay);

        view.setUntilDate(endDate);
        view.setFromDate(startDate);
        view.setToDate(endDate);
    }

    /**
     * onSuccess follows a completed save. onError follows a failure flagged online while loading
     * statuses, picking a status or saving.
     */
    public interface Callback {
        void onSuccess();

        void onError();
    }
}
