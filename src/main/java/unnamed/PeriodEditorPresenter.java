/*
 * Holds the editing state of one time period, namely its name, repeat kind, times, dates, weekdays
 * and appearance, and drives a panel-based editor through the object in view. start loads an
 * existing TimePeriod once, picking an apply method by its runtime type, or opens a daily default;
 * the repeat dialog calls the same apply methods with null to switch kind with fresh defaults.
 * Pickers, day toggles and the all-day switch write back into the fields. addTimePeriod and
 * updateTimePeriod turn the fields into a new TimePeriod through buildPeriod and pass it to
 * PeriodListener; with readOnly set, these and deleteTimePeriod do nothing.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseBooleanArray;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PeriodEditorPresenter implements PriorityContract.PriorityView {
    private static final String TAG = "amp";
    private Context context;
    private final PriorityContract.PriorityPresenter view;
    /**
     * Repeat kind, matching buildPeriod: 0 DailyPeriod, 1 WeeklyPeriod, 2 MonthlyDatePeriod, 3
     * MonthlyAppearancePeriod, 4 YearlyPeriod, 5 OnceTimePeriod; it also indexes repeatTypeNames.
     */
    private int repeatType = 0;
    /**
     * Makes start load the period only once, so later start calls keep what the user has edited.
     */
    private boolean needsInit = true;
    /**
     * Position handed back to PeriodListener on delete and update; 0 when creating.
     */
    private int selectedIndex = 0;
    /**
     * When true, start disables clicks and delete, add and update do nothing.
     */
    private boolean readOnly = false;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    private PeriodListener listener;
    private int startDay;
    private int endDay;
    /**
     * Months are kept 1-based; pickDate converts to and from the picker's 0-based months.
     */
    private int startMonth;
    private int endMonth;
    private int startYear;
    private int endYear;
    /**
     * Empty here; buildPeriod replaces an empty or null name with a fixed default.
     */
    private String periodName = "";
    private boolean allDay = false;
    private List<String> repeatTypeNames;
    private int appearance = 0;
    /**
     * Weekday flags under keys 0 to 6; resetWeekdays selects key 1 alone, and setTextColorFor
     * never lets the last selected key turn off.
     */
    private SparseBooleanArray selectedDays = new SparseBooleanArray(7);
    /**
     * Existing period being edited, or null for a new one.
     */
    private TimePeriod period = null;
    private TimePeriod newPeriod = null;

    /**
     * Registers with view, then sets start and end to the current hour and minute, a zero-length
     * range.
     */
    public PeriodEditorPresenter(Context context, PriorityContract.PriorityPresenter view, PeriodListener listener) {
        this.context = context;
        this.view = view;
        view.setPresenter(this);
        startHour = endHour = AppUtils.getHour();
        startMinute = endMinute = AppUtils.getMinute();
        this.listener = listener;
        selectedIndex = 0;
    }

    /**
     * Edits an existing period at position index; b makes the editor read-only.
     */
    public PeriodEditorPresenter(Context context, PriorityContract.PriorityPresenter view, PeriodListener listener, int index, TimePeriod period, boolean b) {
        this(context, view, listener);
        this.period = period;
        this.selectedIndex = index;
        this.readOnly = b;
    }

    @Override
    public void start() {
        // Reloaded on every start and read by the apply methods at positions 0 to 5, so the array
        // needs at least six entries.
        repeatTypeNames = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(ResourceIds.ArrayIds.time_period_repeat_types_display)));

        if (needsInit) {
            if (period!=null){
                periodName = period.getName();
                view.setTimePeriodText(periodName);

                // Dispatch by runtime type; a period matching none of these leaves repeatType and
                // the panels as they were. MonthlyAppearancePeriod is tested before WeeklyPeriod,
                // so an object that is an instance of both goes to applyWeekdaysPeriod.
                if (period instanceof DailyPeriod)
                    applyDefaultPeriod((DailyPeriod) period);
                else if (period instanceof MonthlyAppearancePeriod)
                    applyWeekdaysPeriod((MonthlyAppearancePeriod) period);
                else if (period instanceof WeeklyPeriod)
                    applyAppearancePeriod((WeeklyPeriod) period);
                else if (period instanceof YearlyPeriod)
                    applyYearlyPeriod((YearlyPeriod) period);
                else if (period instanceof MonthlyDatePeriod)
                    applyMonthlyPeriod((MonthlyDatePeriod) period);
                else if (period instanceof OnceTimePeriod)
                    applyRangePeriod((OnceTimePeriod) period);

            } else {
                // No existing period: open as a daily period at the current time.
                applyDefaultPeriod((DailyPeriod) null);
            }

            if (readOnly)
                view.disableClicks();

            needsInit = false;
        }
    }

    @Override
    public void showProgress() {
        // Switching kind here calls the matching apply method with null, which resets times,
        // all-day, days and dates to defaults and drops what was entered. The positions in the
        // resource array must follow this switch: 1 is weekly and 3 is monthly by appearance.
        new AlertDialog.Builder(context)
                .setTitle(ResourceIds.StringIds.repeat)
                .setItems(ResourceIds.ArrayIds.time_period_repeat_types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case 0:
                                applyDefaultPeriod((DailyPeriod) null);
                                break;
                            case 1:
                                applyAppearancePeriod((WeeklyPeriod) null);
                                break;
                            case 2:
                                applyMonthlyPeriod((MonthlyDatePeriod) null);
                                break;
                            case 3:
                                applyWeekdaysPeriod((MonthlyAppearancePeriod) null);
                                break;
                            case 4:
                                applyYearlyPeriod((YearlyPeriod) null);
                                break;
                            case 5:
                                applyRangePeriod((OnceTimePeriod) null);
                                break;
                            default:
                                break;
                        }

                        dialogInterface.dismiss();
                    }
                }).show();
    }

    @Override
    public void setTimePeriodName(String periodName) {
        this.periodName = periodName;
    }

    /**
     * Toggles the weekday at position and mirrors it in the text view's selected state, unless it
     * is the only selected day. Example: with only key 1 set, tapping 1 changes nothing and
     * tapping 3 turns 3 on.
     */
    @Override
    public void setTextColorFor(int position, TextView textView) {
        if (isOnlySelected(position)) return;
        selectedDays.put(position, !selectedDays.get(position));
        textView.setSelected(selectedDays.get(position));
    }

    @Override
    public void pickAppearance() {
        new AlertDialog.Builder(context)
                .setTitle(ResourceIds.StringIds.appearance)
                .setItems(ResourceIds.ArrayIds.appearances_selection, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which later indexes appearances_for_display in showAppearance, so that
                        // array must list appearances in the same order as the selection array.
                        appearance = which;
                        showAppearance(appearance);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void pickDayOfMonth(boolean isSelectingDay) {
        new AlertDialog.Builder(context)
                .setTitle(ResourceIds.StringIds.days)
                .setItems(buildDayNames(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dialog positions 0 to 30 map to days 1 to 31.
                        int selectedDay = which + 1;

                        if (isSelectingDay) {
                            startDay = selectedDay;

                            // Picking a start past the end pulls the end up to it, and the end
                            // label is updated before the start label.
                            if (startDay>endDay) {
                                endDay = startDay;
                                view.setMonthlyByDateToDay(buildDayNames()[which]);
                            }

                            view.setMonthlyByDateFromDay(buildDayNames()[which]);
                        } else {
                            endDay = selectedDay;

                            // An end before the start is clamped to the start. Example: start 10,
                            // pick day 5, end becomes 10 and the label is taken from index
                            // endDay-1, the entry for day 10.
                            if (startDay>endDay) {
                                endDay = startDay;
                            }

                            view.setMonthlyByDateToDay(buildDayNames()[endDay-1]);
                        }

                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void deleteTimePeriod() {
        // Reports selectedIndex for removal; a read-only editor or a missing listener does
        // nothing.
        if (listener != null && !readOnly)
            listener.onSelected(selectedIndex);
    }

    @Override
    public void addTimePeriod() {
        if (readOnly)
            return;

        // Stored in newPeriod whether or not a listener is set.
        newPeriod = buildPeriod();

        if (listener != null) {
            listener.onCreated(newPeriod);
        }
    }

    @Override
    public void updateTimePeriod() {
        if (readOnly)
            return;

        // Same as add, but the listener also receives the position being replaced.
        newPeriod = buildPeriod();

        if (listener != null)
            listener.onUpdated(selectedIndex, newPeriod);
    }

    private TimePeriod buildPeriod() {
        // A missing name is replaced and stored back, so the editor keeps the default afterwards.
        if (periodName==null || periodName.isEmpty())
            periodName = "Time Period";

        // repeatType chooses the class; each gets the time fields plus only the fields that kind
        // uses. Any value outside 1 to 5, including 0, builds a DailyPeriod.
        switch (repeatType) {
            case 1:
                return new WeeklyPeriod(periodName, "",
                        startHour, startMinute, endHour, endMinute, selectedDays);
            case 2:
                return new MonthlyDatePeriod(periodName, "",
                        startHour, startMinute, endHour, endMinute, startDay, endDay);
            case 3:
                return new MonthlyAppearancePeriod(periodName, "",
                        startHour, startMinute, endHour, endMinute, selectedDays, appearance);
            case 4:
                return new YearlyPeriod(periodName, "",
                        startHour, startMinute, endHour, endMinute,
                        startDay, endDay, startMonth, endMonth);
            case 5:
                return new OnceTimePeriod(periodName, "",
                        startHour, startMinute, endHour, endMinute,
                        startYear, startMonth, startDay, endYear, endMonth, endDay);
            default:
                return new DailyPeriod(periodName, "",
                        startHour, startMinute, endHour, endMinute);
        }
    }

    private String[] buildDayNames() {
        // Index i holds the label for day i+1, 31 in all, rebuilt on each call.
        String[] dayNames = new String[31];

        for (int i = 0; i < 31; i++) {
            dayNames[i] = MonthlyDatePeriod.formatOrdinal(context, i+1);
        }

        return dayNames;
    }

    private void applyDefaultPeriod(DailyPeriod dailyPeriod) {
        // Every apply method first sets repeatType and resets the shared fields to defaults, then
        // overwrites them from the given period if there is one, and finally shows that kind's
        // panel and repeat label; a null argument means a fresh period of this kind.
        repeatType = 0;

        resetStartTime();
        resetAllDay();

        if (dailyPeriod == null) {
            // Fresh daily period: both labels show the current time set by resetStartTime.
            view.setDailyFromText(AppUtils.formatHourMinuteAsTime(startHour, startMinute));
            view.setDailyToText(AppUtils.formatHourMinuteAsTime(endHour, endMinute));
            view.setDailyAllDay(allDay);
        } else {
            startHour = dailyPeriod.getStartHour();
            startMinute = dailyPeriod.getStartMinute();
            endHour = dailyPeriod.getEndHour();
            endMinute = dailyPeriod.getEndMinute();
            allDay = dailyPeriod.isAllDay();

            // Labels come from the period's own text rather than from reformatting the copied
            // fields.
            view.setDailyFromText(dailyPeriod.getStartText());
            view.setDailyToText(dailyPeriod.getEndText());
        }

        view.setDailyAllDay(allDay);
        view.showDailyPanel();
        view.setRepeatText(repeatTypeNames.get(0));
    }

    private void applyAppearancePeriod(WeeklyPeriod weeklyPeriod) {
        repeatType = 1;

        resetStartTime();
        resetAllDay();
        // Weekdays reset before loading, so a fresh weekly period starts with key 1 alone
        // selected.
        resetWeekdays();

        if (weeklyPeriod == null) {
            view.setWeeklyFromText(AppUtils.formatHourMinuteAsTime(startHour, startMinute));
            view.setWeeklyToText(AppUtils.formatHourMinuteAsTime(endHour, endMinute));
            view.setCheckedItems(selectedDays);
        } else {
            startHour = weeklyPeriod.getStartHour();
            startMinute = weeklyPeriod.getStartMinute();
            endHour = weeklyPeriod.getEndHour();
            endMinute = weeklyPeriod.getEndMinute();
            allDay = weeklyPeriod.isAllDay();
            // Takes the period's day array as the editing state, so later toggles act on that
            // array.
            selectedDays = weeklyPeriod.getDays();

            view.setWeeklyFromText(weeklyPeriod.getStartText());
            view.setWeeklyToText(weeklyPeriod.getEndText());
        }

        view.setWeeklyAllDay(allDay);
        view.setCheckedItems(selectedDays);
        view.showWeeklyPanel();
        view.setRepeatText(repeatTypeNames.get(1));
    }

    private void applyMonthlyPeriod(MonthlyDatePeriod monthlyDatePeriod) {
        repeatType = 2;

        resetStartTime();
        resetAllDay();
        // Days reset to 1, so a fresh monthly period runs from day 1 to day 1.
        resetDayOfMonth();

        if (monthlyDatePeriod == null) {
            view.setMonthlyByDateFromTime(AppUtils.formatHourMinuteAsTime(startHour, startMinute));
            view.setMonthlyByDateToTime(AppUtils.formatHourMinuteAsTime(endHour, endMinute));
        } else {
            startDay = monthlyDatePeriod.getStartDay();
            endDay = monthlyDatePeriod.getEndDay();
            startHour = monthlyDatePeriod.getStartHour();
            startMinute = monthlyDatePeriod.getStartMinute();
            endHour = monthlyDatePeriod.getEndHour();
            endMinute = monthlyDatePeriod.getEndMinute();

            view.setMonthlyByDateFromTime(monthlyDatePeriod.getStartText());
            view.setMonthlyByDateToTime(monthlyDatePeriod.getEndText());
        }

        // Day labels are set in both branches from the fields, after they were loaded or reset.
        view.setMonthlyByDateFromDay(MonthlyDatePeriod.formatOrdinal(context, startDay));
        view.setMonthlyByDateToDay(MonthlyDatePeriod.formatOrdinal(context, endDay));
        view.showMonthlyByDatePanel();
        view.setRepeatText(repeatTypeNames.get(2));
    }

    private void applyWeekdaysPeriod(MonthlyAppearancePeriod monthlyAppearancePeriod) {
        repeatType = 3;

        resetStartTime();
        resetAllDay();
        resetWeekdays();

        // Appearance goes back to position 0 unless the period supplies one.
        appearance = 0;

        if (monthlyAppearancePeriod == null) {
            view.setMonthlyByAppearanceFrom(AppUtils.formatHourMinuteAsTime(startHour, startMinute));
            view.setMonthlyByAppearanceTo(AppUtils.formatHourMinuteAsTime(endHour, endMinute));
            view.setSelectedItems(selectedDays);
        } else {
            startHour = monthlyAppearancePeriod.getStartHour();
            startMinute = monthlyAppearancePeriod.getStartMinute();
            endHour = monthlyAppearancePeriod.getEndHour();
            endMinute = monthlyAppearancePeriod.getEndMinute();
            allDay = monthlyAppearancePeriod.isAllDay();
            selectedDays = monthlyAppearancePeriod.getDays();

            view.setMonthlyByAppearanceFrom(monthlyAppearancePeriod.getStartText());
            view.setMonthlyByAppearanceTo(monthlyAppearancePeriod.getEndText());

            appearance = monthlyAppearancePeriod.getAppearance();
        }

        // showAppearance indexes the display array with this value, so it must be within that
        // array.
        showAppearance(appearance);
        view.setMonthlyByAppearanceAllDay(allDay);
        view.setSelectedItems(selectedDays);
        view.showMonthlyByAppearancePanel();
        view.setRepeatText(repeatTypeNames.get(3));
    }

    private void applyYearlyPeriod(YearlyPeriod yearlyPeriod) {
        repeatType = 4;

        resetStartTime();
        // resetDayOfMonth runs after resetDates, so a fresh yearly period spans the first day of
        // the current month to that same day.
        resetDates();
        resetAllDay();
        resetDayOfMonth();

        if (yearlyPeriod == null) {
            view.setYearlyFromTime(AppUtils.formatHourMinuteAsTime(startHour, startMinute));
            view.setYearlyToTime(AppUtils.formatHourMinuteAsTime(endHour, endMinute));
        } else {
            startHour = yearlyPeriod.getStartHour();
            startMinute = yearlyPeriod.getStartMinute();
            endHour = yearlyPeriod.getEndHour();
            endMinute = yearlyPeriod.getEndMinute();

            // The copied fields drive both date labels below and the later range checks.
            startMonth = yearlyPeriod.getMonth();
            startDay = yearlyPeriod.getStartDay();
            endMonth = yearlyPeriod.getDayOfMonth();
            endDay = yearlyPeriod.getEndDay();

            view.setYearlyFromTime(yearlyPeriod.getStartText());
            view.setYearlyToTime(yearlyPeriod.getEndText());
        }

        view.setYearlyFromDate(AppUtils.formatMonthDay(startMonth, startDay));
        view.setYearlyToDate(AppUtils.formatMonthDay(endMonth, endDay));
        view.showYearlyPanel();
        view.setRepeatText(repeatTypeNames.get(4));
    }

    private void applyRangePeriod(OnceTimePeriod rangeDayPeriod) {
        repeatType = 5;

        resetStartTime();
        // A fresh one-time period starts and ends today at the current time.
        resetDates();
        resetAllDay();

        if (rangeDayPeriod == null) {
            view.setOnceFromTime(AppUtils.formatHourMinuteAsTime(startHour, startMinute));
            view.setOnceToTime(AppUtils.formatHourMinuteAsTime(endHour, endMinute));
            view.setOnceFromDate(AppUtils.formatYearMonthDay(startYear, startMonth, startDay));
            view.setOnceToDate(AppUtils.formatYearMonthDay(endYear, endMonth, endDay));
            view.setOnceAllDay(allDay);
        } else {
            startHour = rangeDayPeriod.getStartHour();
            startMinute = rangeDayPeriod.getStartMinute();
            endHour = rangeDayPeriod.getEndHour();
            endMinute = rangeDayPeriod.getEndMinute();

            startYear = rangeDayPeriod.getStartYear();
            startMonth = rangeDayPeriod.getStartMonth();
            startDay = rangeDayPeriod.getStartDay();
            endYear = rangeDayPeriod.getEndYear();
            endMonth = rangeDayPeriod.getEndMonth();
            endDay = rangeDayPeriod.getEndDay();
            allDay = rangeDayPeriod.isAllDay();

            view.setOnceFromTime(rangeDayPeriod.getStartText());
            view.setOnceToTime(rangeDayPeriod.getEndText());
            // Dates use the period's own date text here, but formatYearMonthDay for a fresh
            // period.
            view.setOnceFromDate(rangeDayPeriod.getStartDateText());
            view.setOnceToDate(rangeDayPeriod.getEndDateText());
        }

        view.setOnceAllDay(allDay);
        view.showOncePanel();
        view.setRepeatText(repeatTypeNames.get(5));
    }

    @Override
    public void onAllDayChanged(boolean checked, TextView viewFrom, TextView viewTo) {
        // Turning all-day on sets 00:00 to 23:59, the exact range isAllDay tests for; turning it
        // off sets both ends to the current time, not to what they were before.
        allDay = checked;

        if (allDay) {
            startHour = startMinute = 0;
            endHour = 23;
            endMinute = 59;
        } else {
            startHour = endHour = AppUtils.getHour();
            startMinute = endMinute = AppUtils.getMinute();
        }

        // Writes to the text views passed in, so the caller picks which panel's labels change.
        viewFrom.setText(AppUtils.formatHourMinuteAsTime(startHour, startMinute));
        viewTo.setText(AppUtils.formatHourMinuteAsTime(endHour, endMinute));
    }

    @Override
    public void pickTime(FragmentManager fm, final TextView viewFrom, final TextView viewTo,
                               final SwitchCompat switchCompat,
                               final CompoundButton.OnCheckedChangeListener checkedChangeListener,
                               final boolean isStartTime) {
        // The picker opens at the current start or end time.
        int hour, minute;

        if (isStartTime) {
            hour = startHour;
            minute = startMinute;
        } else {
            hour = endHour;
            minute = endMinute;
        }

        TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(hour, minute);
        timePickerFragment.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                if (isStartTime) {
                    startHour = hour;
                    startMinute = minute;
                    viewFrom.setText(AppUtils.formatHourMinuteAsTime(startHour, startMinute));

                    // After a new start, when isValidRange holds the end is set to the same time,
                    // giving an empty range.
                    if (isValidRange()) {
                        endHour = hour;
                        endMinute = minute;
                        viewTo.setText(AppUtils.formatHourMinuteAsTime(endHour, endMinute));
                    }
                } else {
                    endHour = hour;
                    endMinute = minute;

                    // After a new end, when isValidRange holds the end is put back to the start
                    // time.
                    if (isValidRange()) {
                        endHour = startHour;
                        endMinute = startMinute;
                    }

                    viewTo.setText(AppUtils.formatHourMinuteAsTime(endHour, endMinute));
                }

                // Recomputed from the times, so picking 00:00 and 23:59 by hand also counts as
                // all-day.
                allDay = isAllDay();

                if (switchCompat!=null) {
                    if (checkedChangeListener !=null) {
                        // setChecked calls an attached OnCheckedChangeListener when the state
                        // changes, so the listener is detached around it to keep this update from
                        // triggering it.
                        switchCompat.setOnCheckedChangeListener(null);
                        switchCompat.setChecked(allDay);
                        switchCompat.setOnCheckedChangeListener(checkedChangeListener);
                    } else {
                        switchCompat.setChecked(allDay);
                    }
                }
            }
        });

        timePickerFragment.show(fm, TimePickerFragment.TAG);
    }

    private boolean isValidRange() {
        // For kinds 4 and 5 the time check only counts when both dates are the same day. Example:
        // a yearly range from March 1 to March 5 returns false, so pickTime leaves its times
        // alone.
        boolean validRange = AppUtils.isTimeAfter(startHour, startMinute, endHour, endMinute);

        if (repeatType ==4) {
            return startMonth==endMonth && startDay==endDay && validRange;
        } else if (repeatType==5) {
            return startYear==endYear && startMonth==endMonth && startDay==endDay && validRange;
        }

        return validRange;
    }

    @Override
    public void pickDate(FragmentManager fm, final TextView viewFrom, final TextView viewTo,
                               final boolean fromDate, final boolean showYear) {
        int year, month, day;

        if (fromDate) {
            year = startYear;
            // Fields hold months 1 to 12 and the picker takes 0 to 11: March, stored as 3, opens
            // the picker at 2.
            month = startMonth-1;
            day = startDay;
        } else {
            year = endYear;
            month = endMonth-1;
            day = endDay;
        }

        DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(year, month, day);
        datePickerFragment.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                // Back to 1-based months before storing.
                int correctedSelectedMonth = selectedMonth + 1;

                if (fromDate) {
                    startYear = selectedYear;
                    startMonth = correctedSelectedMonth;
                    startDay = selectedDay;
                    viewFrom.setText(AppUtils.formatYearMonthDayOptional(selectedYear,
                            correctedSelectedMonth, selectedDay, showYear));

                    // Only one-time periods (kind 5) move the end with the start; yearly dates are
                    // not adjusted here.
                    if (AppUtils.isBeforeDateTime(startYear, startMonth, startDay, endYear, endMonth, endDay)
                            && repeatType ==5) {
                        endYear = selectedYear;
                        endMonth = correctedSelectedMonth;
                        endDay = selectedDay;
                        viewTo.setText(AppUtils.formatYearMonthDayOptional(endYear, endMonth, endDay, showYear));
                    }

                } else {
                    endYear = selectedYear;
                    endMonth = correctedSelectedMonth;
                    endDay = selectedDay;

                    // For kind 5 an end passing this check is reset to the start date before the
                    // label is set.
                    if (AppUtils.isBeforeDateTime(startYear, startMonth, startDay, endYear, endMonth, endDay)
                            && repeatType ==5) {
                        endYear = startYear;
                        endMonth = startMonth;
                        endDay = startDay;
                    }

                    viewTo.setText(AppUtils.formatYearMonthDayOptional(endYear, endMonth, endDay, showYear));
                }
            }
        });

        datePickerFragment.show(fm, DatePickerFragment.TAG);
    }

    private boolean isAllDay() {
        // Exact match only: 00:00 to 23:59; an end of 23:58 is not all-day.
        return startHour == 0 && startMinute == 0
                && endHour == 23 && endMinute == 59;
    }

    private void resetDayOfMonth() {
        startDay = endDay = 1;
    }

    private void resetStartTime() {
        // Both ends take the current time, so the range starts empty.
        startHour = endHour = AppUtils.getHour();
        startMinute = endMinute = AppUtils.getMinute();
    }

    private void resetDates() {
        // Today's date for both ends; resetDayOfMonth may later override the day.
        startYear = endYear = AppUtils.getYear();
        startMonth = endMonth = AppUtils.getMonth();
        startDay = endDay = AppUtils.getDayOfMonth();
    }

    private void resetAllDay() {
        allDay = false;
    }

    private void resetWeekdays() {
        for (int i = 0; i < 7; i++) {
            // Seven keys, 0 to 6, with only key 1 selected.
            selectedDays.put(i, i == 1);
        }
    }

    private void showAppearance(int appearance) {
        String[] appearanceTypeNames = context.getResources().getStringArray(ResourceIds.ArrayIds.appearances_for_display);
        // An appearance outside the display array's range throws ArrayIndexOutOfBoundsException.
        view.setAppearanceText(appearanceTypeNames[appearance]);
    }

    // True when no day other than position is selected, so at least one day stays selected.
    private boolean isOnlySelected(int position) {
        boolean result = true;

        for (int i = 0; i < 7; i++) {
            // Any other selected day makes the result false, and it stays false.
            if (selectedDays.get(i) && i != position)
                result = result && false;
        }

        return result;
    }

    /**
     * Callbacks for the editor's outcome: onSelected gets the position to delete, onUpdated the
     * position and its replacement, onCreated the new period.
     */
    public interface PeriodListener {
        void onSelected(int position);
        void onUpdated(int position, TimePeriod period);
        void onCreated(TimePeriod period);
    }
}
