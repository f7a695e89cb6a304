/*
 * Routes schedule, status, time-slot and override operations to one of two back ends. Every
 * operation method tests the remote flag fixed at construction. It then calls either a remote
 * service object or a local API, wrapping the caller's handler so that back end's success and
 * error events become the handler's calls. userId is set only when the remote
 * loadStatusesAndTimeSlots succeeds. The remote setStatus, saveTimeSlot, createOverride and
 * getOverrideByNumber send it, so that load should run before them.
 */
package unnamed;

import kotlin.jvm.functions.Function3;

import kotlin.jvm.internal.DefaultConstructorMarker;

import android.content.Context;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class ScheduleManager2 implements Callbacks {
    /**
     * Construction entry point: Factory gives TripleArgLazy a function that builds a manager from
     * a context, the remote flag and an offset in seconds.
     */
    public static final ScheduleManager2.Factory CREATOR = new ScheduleManager2.Factory((DefaultConstructorMarker)null);
    private String userId;
    /**
     * Final, so an instance keeps the same back end for all its calls.
     */
    private final boolean remote;
    /**
     * Stored in seconds; getOffsetMillis and hasCustomOffset both convert it to milliseconds.
     */
    private final int offsetSeconds;
    private final String tag;
    private final Context context;

    /**
     * The remote path asks ScheduleTimeline for the current day only. The local path passes no
     * time range at all. The two adapters mark the delivered list with false and true
     * respectively.
     */
    public void loadSchedules(Callbacks.SessionListCallback callback) {
        if (this.remote) {
            // Start and end of the current day, in epoch seconds
            Calendar calendar = Calendar.getInstance();
            calendar.set(11, 0);
            calendar.set(12, 0);
            calendar.set(13, 0);
            calendar.set(14, 0);
            TimeUnit unit = TimeUnit.MILLISECONDS;
            // The day is the one in the default time zone that Calendar.getInstance uses. With
            // seconds and milliseconds zeroed, the conversion to seconds loses nothing.
            long dayStart = unit.toSeconds(calendar.getTimeInMillis());
            // The end bound is 23:59:59.000. On a day with no clock change, a day starting at
            // second S gives an end of S + 86,399.
            calendar.set(11, 23);
            calendar.set(12, 59);
            calendar.set(13, 59);
            calendar.set(14, 0);
            long dayEnd = TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());
            ScheduleTimeline.INSTANCE.loadSchedule(dayStart, dayEnd, this.context, (ScheduleTimeline.ScheduleListener)(new LoadSchedulesCallbackAdapter(callback)));
        } else {
            ScheduleApi.getMySchedule(this.context, (ScheduleApi.ScheduleListener)(new LoadSchedulesFallbackAdapter(callback)));
        }

    }

    public static final Context getContext(ScheduleManager2 manager) {
        return manager.context;
    }

    /**
     * Only the remote path stores the user id. The local path forwards MyStatusLoader's maps and
     * leaves userId as it was.
     */
    public void loadStatusesAndTimeSlots(Callbacks.ProgramAndSlotMapCallback callback) {
        if (this.remote) {
            TimeSlotLoader.instance.load(this.context, (TimeSlotLoader.LoadListener)(new TimeSlotLoader.LoadListener() {
                @Override
                public void onLoaded(HashMap<String, Program> statusMap, HashMap<String, TimeSlot> timeSlotMap, String userId) {
                    // Stored before the callback runs, so a handler that immediately calls
                    // setStatus or saveTimeSlot already sends the new id.
                    ScheduleManager2.setUserId(ScheduleManager2.this, userId);
                    Iterator slots = timeSlotMap.values().iterator();

                    while(slots.hasNext()) {
                        TimeSlot timeSlot = (TimeSlot)slots.next();
                        Iterator periods = timeSlot.getRules().iterator();

                        while(periods.hasNext()) {
                            TimePeriod timePeriod = (TimePeriod)periods.next();
                        }
                    }

                    callback.onProgramsAndSlots((Map)statusMap, (Map)timeSlotMap);
                }

                @Override
                public void onLoadError(boolean success, String errorMsg) {
                    callback.onResult(success, errorMsg);
                }
            }));
        } else {
            MyStatusLoader.loadMyStatusAndTimeSlot(this.context, (MyStatusLoader.StatusLoadCallback)(new LoadStatusesCallbackAdapter(callback)));
        }

    }

    public void saveStatus(Program status, Callbacks.CancelCallback callback) {
        if (this.remote) {
            StatusEditor.INSTANCE.editStatus(this.context, status, (StatusEditor.EditStatusCallback)(new ChangeStatusCallbackAdapter(callback)));
        } else {
            SetStatusApi.setMyStatus(this.context, status, (SetStatusApi.SetStatusListener)(new ChangeStatusFallbackAdapter(callback)));
        }

    }

    public void setStatus(Program status, Callbacks.UpdateCallback callback) {
        if (this.remote) {
            // Unlike saveStatus, this remote request carries userId, so it depends on an earlier
            // remote loadStatusesAndTimeSlots.
            StatusUpdater.INSTANCE.updateStatus(this.context, this.userId, status, (StatusUpdater.StatusCallback)(new AssignStatusCallbackAdapter(callback)));
        } else {
            AddStatusApi.addMyStatus(this.context, status, (AddStatusApi.AddStatusListener)(new AssignStatusFallbackAdapter(callback)));
        }

    }

    public void deleteStatus(Program status, Callbacks.SyncCallback callback) {
        if (this.remote) {
            StatusDeleter deleter = StatusDeleter.INSTANCE;
            Context appContext = this.context;
            // The remote deleter is keyed by the status code alone, while the local API receives
            // the whole Program.
            String statusId = status.getCode();
            deleter.deleteStatus(appContext, statusId, (StatusDeleter.DeleteStatusCallback)(new LoadSlotsForStatusCallbackAdapter(callback)));
        } else {
            RemoveStatusApi.removeMyStatus(this.context, status, (RemoveStatusApi.RemoveStatusListener)(new LoadSlotsForStatusFallbackAdapter(callback)));
        }

    }

    /**
     * Remote path: the slot is edited first, then a match request may follow. Success reports
     * onToggled(false) when that match ran and succeeded, and onToggled(true) when it was skipped.
     * Local path: only SetTimeSlotApi runs, and success reports onToggled(false).
     */
    public void releaseTimeSlot(final TimeSlot timeSlot, final boolean clearStatus, final Callbacks.ToggleCallback callback) {
        if (this.remote) {
            TimeSlotEditor.INSTANCE.editTimeSlot(this.context, timeSlot, (TimeSlotEditor.EditTimeSlotCallback)(new TimeSlotEditor.EditTimeSlotCallback() {
                @Override
                public void onSuccess() {
                    // After the edit, optionally re-link the slot to its assigned status
                    if (clearStatus && timeSlot.getMatchingProgram() != null) {
                        TimeSlotStatusMatcher matcher = TimeSlotStatusMatcher.instance;
                        Context appContext = ScheduleManager2.getContext(ScheduleManager2.this);
                        String timeSlotId = timeSlot.getKey();
                        Program assignedStatus = timeSlot.getMatchingProgram();
                        String assignedStatusId = assignedStatus.getCode();
                        // A match failure reaches onResult after the slot edit has already
                        // succeeded; nothing here reverts that edit.
                        matcher.matchTimeSlot(appContext, timeSlotId, assignedStatusId, (TimeSlotStatusMatcher.MatchListener)(new TimeSlotStatusMatcher.MatchListener() {
                            @Override
                            public void onMatched() {
                                callback.onToggled(false);
                            }

                            @Override
                            public void onMatchError(boolean success, String errorMsg) {
                                callback.onResult(success, errorMsg);
                            }
                        }));
                    } else {
                        callback.onToggled(true);
                    }

                }

                @Override
                public void onFailure(boolean success, String errorMsg) {
                    callback.onResult(success, errorMsg);
                }
            }));
        } else {
            SetTimeSlotApi.setTimeSlot(this.context, timeSlot, (SetTimeSlotApi.SetTimeSlotListener)(new ReleaseSlotCallbackAdapter(callback)));
        }

    }

    public void saveTimeSlot(TimeSlot timeSlot, Callbacks.LoadCallback callback) {
        if (this.remote) {
            TimeSlotUpdater.INSTANCE.updateTimeSlot(this.context, this.userId, timeSlot, (TimeSlotUpdater.TimeSlotCallback)(new LoadSlotPeriodsCallbackAdapter(callback)));
        } else {
            AddTimeSlotApi.addTimeSlot(this.context, timeSlot, (AddTimeSlotApi.AddTimeSlotListener)(new LoadSlotPeriodsFallbackAdapter(callback)));
        }

    }

    public void deleteTimeSlot(TimeSlot timeSlot, Callbacks.RefreshCallback callback) {
        if (this.remote) {
            TimeSlotDeleter deleter = TimeSlotDeleter.INSTANCE;
            Context appContext = this.context;
            // Remote deletion is keyed by getKey, while the local API receives the whole TimeSlot.
            String timeSlotId = timeSlot.getKey();
            deleter.deleteTimeSlot(appContext, timeSlotId, (TimeSlotDeleter.DeleteTimeSlotCallback)(new LoadSlotDetailsCallbackAdapter(callback)));
        } else {
            RemoveTimeSlotApi.removeTimeSlot(this.context, timeSlot, (RemoveTimeSlotApi.RemoveTimeSlotListener)(new LoadSlotDetailsFallbackAdapter(callback)));
        }

    }

    public void saveTimeSlots(List<TimeSlot> timeSlots, Callbacks.DeleteCallback callBack) {
        int i = 0;
        Iterator iterator;
        TimeSlot timeSlot;
        if (this.remote) {
            iterator = timeSlots.iterator();

            // Number the slots in list order, starting at 1
            while(iterator.hasNext()) {
                timeSlot = (TimeSlot)iterator.next();
                // Pre-increment makes the first slot 1: for slots [a, b, c] the orders become 1,
                // 2, 3. The list's own objects are changed, so the caller sees the new orders.
                timeSlot.setSortOrder(++i);
            }

            TimeSlotPriorityApi.INSTANCE.setTimeSlotPriority(this.context, timeSlots, (TimeSlotPriorityApi.TimeSlotPriorityCallback)(new SaveTimeSlotsCallbackAdapter(callBack)));
        } else {
            // The local path leaves sort orders as they are and sends the list in its given order.
            TimeSlotPriorityApi2.setTimeSlotPriorities(this.context, timeSlots, (TimeSlotPriorityApi2.PriorityCallback)(new SaveTimeSlotsFallbackAdapter(callBack)));
        }

    }

    /**
     * Start and end go through as separate year, month, day, hour and minute values, with no
     * checking or conversion here. Only the remote call adds userId.
     */
    public void createOverride(String statusId, int startYear, int startMonth, int startDay, int startHour, int startMinute, int endYear, int endMonth, int endDay, int endHour, int endMinute, Callbacks.SaveCallback callBack) {
        if (this.remote) {
            NumberOverrideApi.INSTANCE.setOverrideSchedule(this.context, this.userId, statusId, startYear, startMonth, startDay, startHour, startMinute, endYear, endMonth, endDay, endHour, endMinute, (NumberOverrideApi.NumberOverrideCallback)(new SaveScheduleCallbackAdapter(callBack)));
        } else {
            OverrideApi.setScheduledOverride(this.context, statusId, startYear, startMonth, startDay, startHour, startMinute, endYear, endMonth, endDay, endHour, endMinute, (OverrideApi.OverrideCallback)(new SaveScheduleFallbackAdapter(callBack)));
        }

    }

    /**
     * Remote removal uses the schedule's label as the override id, and a null schedule sends no
     * request and never calls callBack. The local path ignores the schedule and clears the
     * override.
     */
    public void removeOverride(Session schedule, Callbacks.SaveCallback callBack) {
        if (this.remote) {
            if (schedule != null) {
                RemoveScheduleApi remover = RemoveScheduleApi.INSTANCE;
                Context appContext = this.context;
                String overrideId = schedule.getLabel();
                remover.removeOverriddenSchedule(appContext, overrideId, (RemoveScheduleApi.RemoveScheduleCallback)(new RestoreScheduleCallbackAdapter(callBack)));
            }
        } else {
            OverrideApi.clearOverride(this.context, (OverrideApi.OverrideCallback)(new RestoreScheduleFallbackAdapter(callBack)));
        }

    }

    /**
     * Sends number as a call-forward setting. The remote path uses CallForwardUpdater with userId,
     * and the local path uses OverrideApi.setCallForwardOverride. The outcome arrives only through
     * callBack.
     */
    public void getOverrideByNumber(String number, Callbacks.SaveCallback callBack) {
        if (this.remote) {
            CallForwardUpdater.INSTANCE.updateCallForward(this.context, this.userId, number, (CallForwardUpdater.CallForwardCallback)(new ClearNumberCallbackAdapter(callBack)));
        } else {
            OverrideApi.setCallForwardOverride(this.context, number, (OverrideApi.OverrideCallback)(new ClearNumberFallbackAdapter(callBack)));
        }

    }

    /**
     * On the remote path, schedule must be non-null because its label is read directly. The local
     * path never reads schedule and clears the override, as removeOverride does.
     */
    public void deleteSchedule(Session schedule, Callbacks.SaveCallback callBack) {
        if (this.remote) {
            RemoveOverrideApi remover = RemoveOverrideApi.INSTANCE;
            Context appContext = this.context;
            String overrideId = schedule.getLabel();
            remover.removeCallForward(appContext, overrideId, (RemoveOverrideApi.RemoveOverrideCallback)(new DeleteScheduleCallbackAdapter(callBack)));
        } else {
            OverrideApi.clearOverride(this.context, (OverrideApi.OverrideCallback)(new DeleteScheduleFallbackAdapter(callBack)));
        }

    }

    /**
     * Four cases from enabled and remote. Enabled and remote sets simple mode with statusId, and
     * enabled and local cancels the override for statusId. Disabled and remote switches to
     * advanced mode, and disabled and local clears the override. statusId is unused when enabled
     * is false.
     */
    public void setOverrideEnabled(boolean enabled, final String statusId, final Callbacks.SaveCallback callBack) {
        if (enabled) {
            if (this.remote) {
                SimpleModeApi.INSTANCE.setSimpleMode(this.context, statusId, (SimpleModeApi.SimpleModeCallback)(new SetOverrideStatusCallbackAdapter(callBack)));
            } else {
                OverrideApi.cancelOverride(this.context, statusId, (OverrideApi.OverrideCallback)(new SetOverrideCallbackAdapter(callBack)));
            }
        } else if (this.remote) {
            SimpleModeApi.INSTANCE.setAdvancedMode(this.context, (SimpleModeApi.SimpleModeCallback)(new OverrideRemoveCallbackAdapter(callBack)));
        } else {
            OverrideApi.clearOverride(this.context, (OverrideApi.OverrideCallback)(new ClearOverrideCallbackAdapter(callBack)));
        }

    }

    public final boolean isRemote() {
        return this.remote;
    }

    /**
     * Compares with the default zone's raw offset, which excludes daylight saving. With
     * offsetSeconds 3600 the value is 3,600,000 ms, so a zone whose standard offset is one hour
     * returns false even during summer time.
     */
    public final boolean hasCustomOffset() {
        long offsetMillis = TimeUnit.SECONDS.toMillis((long)this.offsetSeconds);
        TimeZone currentTimezone = TimeZone.getDefault();
        return offsetMillis != (long)currentTimezone.getRawOffset();
    }

    public final long getOffsetMillis() {
        return TimeUnit.SECONDS.toMillis((long)this.offsetSeconds);
    }

    private ScheduleManager2(Context context, boolean remote, int offsetSeconds) {
        this.context = context;
        this.remote = remote;
        this.offsetSeconds = offsetSeconds;
        Class type = this.getClass();
        this.tag = type.getSimpleName();
        this.userId = "";
    }

    /**
     * The marker is ignored; it only gives this public constructor a signature distinct from the
     * private one.
     */
    public ScheduleManager2(Context context, boolean remote, int offsetSeconds, DefaultConstructorMarker marker) {
        this(context, remote, offsetSeconds);
    }

    /**
     * Sole writer of userId after construction; the shown code calls it only from the remote load
     * listener.
     */
    public static final void setUserId(ScheduleManager2 manager, String userId) {
        manager.userId = userId;
    }

    /**
     * The function auto-unboxes the Boolean and Integer arguments when calling the constructor, so
     * a null for either throws NullPointerException.
     */
    public static final class Factory extends TripleArgLazy<ScheduleManager2, Context, Boolean, Integer> {
        private Factory() {
            super(new Function3<Context, Boolean, Integer, ScheduleManager2>() {
                @Override
                public ScheduleManager2 invoke(Context context, Boolean remote, Integer offsetSeconds) {
                    return new ScheduleManager2(context, remote, offsetSeconds, null);
                }
            });
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
