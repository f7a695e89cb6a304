/*
 * Caches programs, time slots and a merged schedule fetched through a ScheduleManager2 source, and
 * returns results through callback interfaces. loadAll fetches the program and time-slot maps
 * together, stores them, clears the stale flag and picks the result method by the callback's type.
 * The load methods serve the cached maps until markStale or clear sets the stale flag.
 * refreshSchedule chains loadAll and then fetchSchedule, which swaps each session's program and
 * time slot for the cached instances with the same code or key, then filters or merges by mode
 * before caching. Status and time-slot writes go to the source and mark the caches stale once they
 * complete, so the next load refetches.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ScheduleManager implements Callbacks {

    private static final String TAG = "ajj";

    /**
     * One shared manager, created lazily and never reset, so the context and source passed to
     * later getInstance calls are ignored.
     */
    private static ScheduleManager instance;

    private ScheduleManager2 source;
    private Context context;
    /**
     * 99 is the no-filter mode used by filterSchedule; each schedule fetch overwrites it with the
     * mode the source reports.
     */
    private int mode = 99;

    /**
     * Last filtered schedule; refreshSchedule and fetchSchedule hand it back when a result is
     * reported, and getCurrentStatus searches it.
     */
    private List<Session> mCachedSchedule;
    private Map<String, Program> mStatuses;
    private Map<String, TimeSlot> mLessons;
    /**
     * While true, the load methods bypass the cached maps; set by markStale and clear, and cleared
     * only when loadAll receives both maps.
     */
    private boolean mStale = false;

    private ScheduleManager(Context context, ScheduleManager2 source) {
        this.context = context;
        this.source = source;
    }

    public static ScheduleManager getInstance(Context context, ScheduleManager2 source) {
        if (instance == null) {
            instance = new ScheduleManager(context, source);
        }

        return instance;
    }


    /**
     * A present, fresh map is returned synchronously; otherwise loadAll fetches both maps and,
     * since the callback is a ProgramMapCallback, calls onPrograms.
     */
    public void loadStatuses(final ProgramMapCallback callback) {
        if (mStatuses != null && !mStale) {
            callback.onPrograms(mStatuses);
            return;
        }

        loadAll(callback);
    }

    public void loadLessons(final TimeSlotMapCallback callback) {
        if (mLessons != null && !mStale) {
            callback.onTimeSlotMap(mLessons);
            return;
        }

        loadAll(callback);
    }

    /**
     * The wrapper is a TimeSlotMapCallback so that loadAll's type dispatch routes the fetched map
     * to onTimeSlotMap, where it is reduced to assigned lessons.
     */
    public void loadLessonList(final TimeSlotListCallback callback) {
        if (mLessons != null && !mStale) {
            callback.onTimeSlots(assignedLessons(mLessons));
            return;
        }

        loadAll(new TimeSlotMapCallback() {
            @Override
            public void onTimeSlotMap(Map<String, TimeSlot> mLessons) {
                callback.onTimeSlots(assignedLessons(mLessons));
            }

            @Override
            public void onResult(boolean success, String message) {
                callback.onResult(success, message);
            }
        });
    }

    /**
     * loadAll calls onSessionPage(null, 99) on success, and that call starts fetchSchedule, so
     * sessions are resolved against the freshly loaded maps.
     */
    public void refreshSchedule(final SessionPageCallback callback) {
        // Reload programs and time slots first, then fetch the schedule itself
        loadAll(new SessionPageCallback() {
            @Override
            public void onSessionPage(List<Session> scheduleDay2, int mode) {
                fetchSchedule(callback);
            }

            @Override
            public void onResult(boolean success, String message) {
                // When a cached schedule exists it is redelivered with mode 99, and a success is
                // reported with the message "403" in place of the source's message; a failure then
                // delivers only the cached page, with no onResult.
                if (mCachedSchedule != null && mCachedSchedule.size() > 0) {
                    callback.onSessionPage(mCachedSchedule, 99);
                    if (success) {
                        callback.onResult(success, "403");
                    }
                } else {
                    callback.onResult(success, message);
                }
            }
        });
    }

    private void fetchSchedule(final SessionPageCallback callback) {
        source.loadSchedules(new SessionListCallback() {

            @Override
            public void onSessions(List<Session> scheduleDay, int mode, boolean filter) {
                // The source's mode is kept in the field and picks the filter below.
                ScheduleManager.this.mode = mode;
                for (Session scheduleDay1 : scheduleDay) {
                    if (scheduleDay1.getProgram() != null) {
                        // With no cached program for this code, the session keeps its own program;
                        // otherwise it takes the cached instance, so sessions share objects with
                        // mStatuses.
                        if (mStatuses == null || mStatuses.get(scheduleDay1.getProgram().getCode()) == null) {
                            scheduleDay1.setProgram(scheduleDay1.getProgram());
                        } else {
                            scheduleDay1.setProgram(mStatuses.get(scheduleDay1.getProgram().getCode()));
                        }
                    }

                    if (scheduleDay1.getTimeSlot() != null) {
                        // Sessions with an empty time-slot key skip the lookup and keep their time
                        // slot.
                        if (!scheduleDay1.getTimeSlot().getKey().equals("")) {
                            if (mLessons == null || mLessons.get(scheduleDay1.getTimeSlot().getKey()) == null) {
                                scheduleDay1.setTimeSlot(scheduleDay1.getTimeSlot());
                            } else {
                                scheduleDay1.setTimeSlot(mLessons.get(scheduleDay1.getTimeSlot().getKey()));
                            }
                        }

                    }
                }

                // Only modes 2 and -1 pass through; any other value, such as 0 or 5, becomes 99
                // and takes the sort-and-merge branch.
                if (ScheduleManager.this.mode == 2) {
                    mCachedSchedule = filterSchedule(scheduleDay, 2, filter);
                } else if (ScheduleManager.this.mode == -1) {
                    mCachedSchedule = filterSchedule(scheduleDay, -1, filter);
                } else {
                    mCachedSchedule = filterSchedule(scheduleDay, 99, filter);
                }

                if (callback != null) {
                    // The callback receives the source's raw mode, not the collapsed one used for
                    // filtering.
                    callback.onSessionPage(mCachedSchedule, mode);
                }
            }

            @Override
            public void onResult(boolean success, String message) {
                if (mCachedSchedule != null && mCachedSchedule.size() > 0) {
                    callback.onSessionPage(mCachedSchedule, 99);
                    if (success) {
                        callback.onResult(success, "403");
                    }
                } else {
                    callback.onResult(success, message);
                }
            }
        });
    }

    /**
     * For mode 99 or 0 the input list itself is returned, sorted in place and merged when filter
     * is set; for other modes the result holds exactly one session, the first whose priority
     * equals the mode, or a new empty Session when none matches.
     */
    private static List<Session> filterSchedule(List<Session> diff, int mode, boolean filter) {
        List<Session> diff2 = new ArrayList<>();
        if (mode == 99 || mode == 0) {
            if (filter) {
                // Sorting mutates the caller's list, and mergeSlots relies on this order.
                Collections.sort(diff, new Session.SessionComparator());
                diff = mergeSlots(diff);
            }
            return diff;
        } else {
            // Any other mode keeps only the first session with that priority
            Session diff2g = new Session();
            for (Session sd : diff) {
                if (sd.getPriority() == mode) {
                    diff2g = sd;
                    break;
                }
            }

            diff2.add(diff2g);
            return diff2;
        }

    }

    // Builds an ordered list in which later sessions only fill the gaps left by earlier ones
    private static List<Session> mergeSlots(List<Session> diff) {
        // Each session in sorted order contributes only the pieces not already covered; accr
        // starts as a copy of the merged list so pieces can be inserted without disturbing the
        // loop over diffMerged.
        List<Session> diffMerged = new ArrayList<>();
        for (Session sd : diff) {
            List<Session> accr = new ArrayList<>();
            if (diffMerged.size() == 0) {
                accr.add(sd);

            } else {
                accr.addAll(diffMerged);

                // The uncovered pieces of sd, in ascending order; empty when sd lies wholly inside
                // merged sessions, so nothing is added.
                List<Session> br = splitSlot(sd, diffMerged);

                for (int j = 0; j < br.size(); j++) {
                    Session br1 = br.get(j);
                    for (int i = 0; i < diffMerged.size(); i++) {
                        Session d1 = diffMerged.get(i);
                        // A piece goes before the first merged session it ends before; its index
                        // is looked up in accr because pieces inserted earlier shift positions.
                        if (br1.endsBeforeStartOf(d1)) {
                            accr.add(accr.indexOf(d1), br1);
                            break;
                        } else {
                            if (br1.startsAfterEndOf(d1)) {
                                    // A piece is appended at the end only when it is the last
                                    // piece and starts after the last merged session; other pieces
                                    // that match no merged session are dropped.
                                    if (j == br.size()-1 && i == diffMerged.size() - 1) {
                                        accr.add(accr.size(), br1);
                                        break;
                                    }
                            }
                        }
                    }
                }
            }

            diffMerged = accr;
        }

        return diffMerged;
    }

    // Cuts the session into the pieces that lie outside the already merged sessions
    private static List<Session> splitSlot(Session sd, List<Session> diffMerged) {
        // Works on a copy whose start moves forward past each merged session, so the input session
        // is unchanged and each piece is its own copy.
        Session sd1 = new Session(sd);
        List<Session> sdr = new ArrayList<Session>();
        for (int i= 0;i<diffMerged.size();i++){
            Session d = diffMerged.get(i);
            // Example: sd 8-13 against merged 9-10 and 11-12 gives piece 8-9, start moves to 10,
            // then piece 10-11, start moves to 12, and the last merged entry adds the tail 12-13.
            if (sd1.getOriginalStart() < d.getOriginalStart()) {
                Session sd1_b = new Session(sd1);
                if (sd1.getOriginalEnd() > d.getOriginalStart()) {
                    sd1_b.setOriginalEnd(d.getOriginalStart());
                }
                sdr.add(sd1_b);//add a piece before
            }

            if (sd1.getOriginalStart() < d.getOriginalEnd()) {
                sd1.setOriginalStart(d.getOriginalEnd());
            }

            // The rest of sd is fully covered, so no further pieces exist.
            if (sd1.getOriginalStart() >= sd1.getOriginalEnd()) {
                break;
            }

            // sd ends inside or at the end of d, so nothing remains after it.
            if (sd1.getOriginalEnd() <= d.getOriginalEnd()) {//don't add a piece after
                break;
            }

            // The tail piece is added only after the last merged session, since any earlier one
            // could still cover it.
            if(i==diffMerged.size()-1) {
                sdr.add(new Session(sd1));//add the last piece after
            }


        }

        return sdr;
    }

    /**
     * Keeps time slots with a matching program, in the map's iteration order.
     */
    private static List<TimeSlot> assignedLessons(Map<String, TimeSlot> aLessons) {
        List<TimeSlot> mALessons = new ArrayList<>();
        for (Map.Entry<String, TimeSlot> entry : aLessons.entrySet()) {
            TimeSlot entryLesson = entry.getValue();
            if (entryLesson.getMatchingProgram() != null) {
                mALessons.add(entryLesson);
            }
        }
        return mALessons;
    }

    /**
     * Same as assignedLessons but leaves out the entry whose key equals thisLesson's key.
     */
    private static List<TimeSlot> otherLessons(Map<String, TimeSlot> mLessons, TimeSlot thisLesson) {
        List<TimeSlot> mOLessons = new ArrayList<>();
        for (Map.Entry<String, TimeSlot> entry : mLessons.entrySet()) {
            TimeSlot entryLesson = entry.getValue();
            if (entryLesson.getMatchingProgram() != null && !entryLesson.getKey().equals(thisLesson.getKey())) {
                mOLessons.add(entryLesson);
            }
        }
        return mOLessons;
    }

    public boolean isStale() {
        return mStale;
    }

    /**
     * One source call fills both maps; the callback's type decides which result method runs, and
     * onResult is forwarded unchanged.
     */
    private void loadAll(final Callback callback) {
        source.loadStatusesAndTimeSlots(new ProgramAndSlotMapCallback() {
            @Override
            public void onProgramsAndSlots(Map<String, Program> mStatuses, Map<String, TimeSlot> mLessons) {
                ScheduleManager.this.mStatuses = mStatuses;
                ScheduleManager.this.mLessons = mLessons;
                mStale = false;

                // ProgramMapCallback is checked first, so a callback implementing several of these
                // interfaces gets only the first matching method.
                if (callback instanceof ProgramMapCallback) {
                    ((ProgramMapCallback) callback).onPrograms(ScheduleManager.this.mStatuses);
                } else if (callback instanceof TimeSlotMapCallback) {
                    ((TimeSlotMapCallback) callback).onTimeSlotMap(ScheduleManager.this.mLessons);
                } else if (callback instanceof SessionPageCallback) {
                    ((SessionPageCallback) callback).onSessionPage(null, 99);
                }

            }

            @Override
            public void onResult(boolean success, String message) {
                callback.onResult(success, message);
            }
        });
    }

    public void markStale() {
        mStale = true;
    }

    /**
     * Null before the first load or after clear.
     */
    public Program getStatus(String code) {
        return (mStatuses != null) ? mStatuses.get(code) : null;
    }

    /**
     * The cache is marked stale only on onComplete; onResult is only forwarded, so a failed save
     * leaves the cached maps fresh.
     */
    public void updateStatus(Program status, final CancelCallback callback) {
        source.saveStatus(status, new CancelCallback() {
            @Override
            public void onComplete() {
                markStale();
                callback.onComplete();
            }

            @Override
            public void onResult(boolean success, String message) {
                callback.onResult(success, message);
            }
        });
    }

    public void addStatus(Program status, final UpdateCallback callback) {
        source.setStatus(status, new UpdateCallback() {
            @Override
            public void onComplete() {
                markStale();
                callback.onComplete();
            }

            @Override
            public void onResult(boolean success, String message) {
                callback.onResult(success, message);
            }
        });
    }

    public void deleteStatus(Program status, final SyncCallback callback) {
        source.deleteStatus(status, new SyncCallback() {
            @Override
            public void onComplete() {
                markStale();
                callback.onComplete();
            }

            @Override
            public void onResult(boolean success, String message) {
                callback.onResult(success, message);
            }
        });
    }

    public TimeSlot getLesson(String key) {
        return (mLessons != null) ? mLessons.get(key) : null;
    }

    /**
     * Whatever the source reports, the caller always receives onToggled(false) and the cache is
     * marked stale; a true toggle first re-saves the lesson list through addLesson.
     */
    public void updateLesson(final TimeSlot thisLesson, boolean updateNow, final ToggleCallback callback) {
        source.releaseTimeSlot(thisLesson, updateNow, new ToggleCallback() {

            @Override
            public void onToggled(boolean status) {
                if (status) {
                    // The DeleteCallback argument picks the addLesson overload that renumbers and
                    // saves the whole list, not the single-slot save.
                    addLesson(thisLesson, new DeleteCallback() {
                        @Override
                        public void onComplete() {
                            markStale();
                            callback.onToggled(false);
                        }

                        @Override
                        public void onResult(boolean success, String message) {
                            markStale();
                            callback.onToggled(false);
                            callback.onResult(success, message);
                        }
                    });
                } else {
                    markStale();
                    callback.onToggled(false);
                }
            }

            @Override
            public void onResult(boolean success, String message) {
                callback.onResult(success, message);
            }
        });
    }

    /**
     * Saves one time slot through the source and marks the cache stale on completion.
     */
    public void addLesson(TimeSlot lesson, final LoadCallback callback) {
        source.saveTimeSlot(lesson, new LoadCallback() {
            @Override
            public void onComplete() {
                markStale();
                callback.onComplete();
            }

            @Override
            public void onResult(boolean success, String message) {
                callback.onResult(success, message);
            }
        });
    }

    public void deleteLesson(TimeSlot lesson, final RefreshCallback callback) {
        source.deleteTimeSlot(lesson, new RefreshCallback() {
            @Override
            public void onComplete() {
                markStale();
                callback.onComplete();
            }

            @Override
            public void onResult(boolean success, String message) {
                callback.onResult(success, message);
            }
        });
    }

    /**
     * Needs mLessons loaded, since both branches iterate it. A lesson without a matching program
     * is left out and the other assigned lessons are renumbered 0, 1, 2 and so on in iteration
     * order; otherwise the lesson gets the sort order of the last listed lesson plus one, e.g.
     * orders 0, 1, 2 give 3 and an empty list gives 0.
     */
    public void addLesson(TimeSlot thisLesson, final DeleteCallback callback) {
        List<TimeSlot> rLessons;

        if (thisLesson.getMatchingProgram() == null) {

            rLessons = otherLessons(mLessons, thisLesson);

            int newrank = 0;

            for (TimeSlot rLesson : rLessons) {
                // These setSortOrder calls change the TimeSlot objects held in mLessons directly,
                // before the save completes.
                rLesson.setSortOrder(newrank);
                newrank++;
            }

        } else {
            rLessons = assignedLessons(mLessons);
            int lastrank = rLessons.isEmpty() ? -1 : rLessons.get(rLessons.size() - 1).getSortOrder();
            int newrank = lastrank + 1;
            thisLesson.setSortOrder(newrank);
            rLessons.add(thisLesson);
        }

        saveLessons(rLessons, new DeleteCallback() {
            @Override
            public void onComplete() {
                callback.onComplete();
            }

            @Override
            public void onResult(boolean success, String message) {
                callback.onResult(success, message);
            }
        });


    }

    /**
     * The whole list is written in one source call, and the cache is marked stale on completion.
     */
    public void saveLessons(List<TimeSlot> lessons, final DeleteCallback callback) {
        source.saveTimeSlots(lessons, new DeleteCallback() {
            @Override
            public void onComplete() {
                markStale();
                callback.onComplete();
            }

            @Override
            public void onResult(boolean success, String message) {
                callback.onResult(success, message);
            }
        });
    }

    /**
     * This and the following override methods only forward to the source; they do not mark the
     * cache stale, so cached maps and schedule stay until a refresh.
     */
    public void registerSlot(String key, int start, int end, int dayStartTime, int dayEndTime, int break1Start, int break1End, int type, int interval, int frequency, int priority, final SaveCallback callback) {
        source.createOverride(key, start, end, dayStartTime, dayEndTime, break1Start, break1End, type, interval, frequency, priority,
                new SaveCallback() {
                    @Override
                    public void onComplete() {
                        callback.onComplete();
                    }

                    @Override
                    public void onResult(boolean success, String message) {
                        callback.onResult(success, message);
                    }
                });
    }

    public void saveSlot(Session scheduleDay2, final SaveCallback callback) {
        source.removeOverride(scheduleDay2, new SaveCallback() {
            @Override
            public void onComplete() {
                callback.onComplete();
            }

            @Override
            public void onResult(boolean success, String message) {
                callback.onResult(success, message);
            }
        });
    }

    public void saveDefaultAccount(String scheduleDayId, final SaveCallback callback) {
        source.getOverrideByNumber(scheduleDayId, new SaveCallback() {
            @Override
            public void onComplete() {
                callback.onComplete();
            }

            @Override
            public void onResult(boolean success, String message) {
                callback.onResult(success, message);
            }
        });
    }

    public void resetSchedule(Session scheduleDay2, final SaveCallback callback) {
        source.deleteSchedule(scheduleDay2, new SaveCallback() {
            @Override
            public void onComplete() {
                callback.onComplete();
            }

            @Override
            public void onResult(boolean success, String message) {
                callback.onResult(success, message);
            }
        });
    }

    public void setFollowSelection(boolean addDelConf, String body, final SaveCallback callback) {
        source.setOverrideEnabled(addDelConf, body, new SaveCallback() {
            @Override
            public void onComplete() {
                callback.onComplete();
            }

            @Override
            public void onResult(boolean success, String message) {
                callback.onResult(success, message);
            }
        });
    }

    /**
     * Returns the program of the first cached session active now; when none is active, the
     * schedule is empty or that session has no program, a new Program("", "") is returned instead
     * of null.
     */
    public Program getCurrentStatus() {
        if (mCachedSchedule != null && mCachedSchedule.size() != 0) {

            Logger2.log("mCachedSchedule = " + mCachedSchedule.size());
            for (Session scheduleDay2 : mCachedSchedule) {
                if (scheduleDay2.isActiveNow()) {
                    if (scheduleDay2.getProgram() == null) {
                        return new Program("", "");
                    }
                    Logger2.log("found current status = " + scheduleDay2.getProgram().getName());
                    return scheduleDay2.getProgram();
                }
            }

            Logger2.log("current status not found 2");
            return new Program("", "");
        } else {
            Logger2.log("current status not found 1");
            return new Program("", "");
        }
    }

    public boolean isSourceReady() {
        return source.isRemote();
    }

    public boolean isSourceBusy() {
        return source.hasCustomOffset();
    }

    public long getSourceTime() {
        return source.getOffsetMillis();
    }

    /**
     * Drops all cached data and marks it stale so every load refetches; the mode field and the
     * shared instance are kept.
     */
    public void clear() {
        mStatuses = null;
        mLessons = null;
        mCachedSchedule = null;
        mStale = true;
    }
}
