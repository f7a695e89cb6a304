/*
 * Represents one scheduled occurrence: a Program running in a TimeSlot between start and end, plus
 * a status, title, label and priority. The constructors that take times copy them into
 * originalStart and originalEnd. The overlap tests and isActiveNow read those original values,
 * while formatRange and SessionComparator read start and end, which setters may later move.
 * Priority depends on the constructor: 99 by default, 2 for the title or label constructors, -1
 * for the program-only one, and 0 or 99 from the time slot's isOverride. equals looks only at
 * status.
 */
package unnamed;

import java.util.Comparator;

public class Session    {

    private String title;
    private int status;
    private Program program;
    private TimeSlot timeSlot;
    private long start;
    private long end;
    private long originalStart;
    private long originalEnd;
    private int priority;
    private String label;

    /**
     * Placeholder Program and TimeSlot objects stand in here, and priority 99 ranks this session
     * like a non-override slot.
     */
    public Session()    {

        title = "";

        status = 0;
        program = new Program("","");

        timeSlot = new TimeSlot("","");
        start = 0;
        end   = 0;

        originalStart = 0;
        originalEnd   = 0;

        priority = 99;
        label = "";
    }

    /**
     * The Program and TimeSlot are shared with aSession, not duplicated, so changing one through
     * either session affects both.
     */
    public Session(Session aSession)    {

        setStatus(aSession.getStatus());

        setProgram(aSession.getProgram());
        setTimeSlot(aSession.getTimeSlot());

        setStart(aSession.getStart()) ;
        setEnd(aSession.getEnd());

        setOriginalStart(aSession.getOriginalStart()) ;
        setOriginalEnd(aSession.getOriginalEnd());

        setTitle(aSession.getTitle()) ;
        setPriority(aSession.getPriority());
        setLabel(aSession.getLabel());
    }

    /**
     * Titled sessions get priority 2, where the default constructor gives 99.
     */
    public Session(String inTitle)    {

        priority = 2;

        title = inTitle;
        status = 0;

        program = new Program("","");
        timeSlot = new TimeSlot("","");
        start = 0;
        end   = 0;

        originalStart = 0;
        originalEnd   = 0;

        label = "";
    }

    public Session(String inLabel, String inTitle)    {

        priority = 2;

        title = inTitle;
        status = 0;

        program = new Program("","");

        timeSlot = new TimeSlot("","");
        start = 0;
        end   = 0;

        originalStart = 0;
        originalEnd   = 0;

        label = inLabel;
    }

    /**
     * Priority -1 sets program-only sessions apart from the 0, 2 and 99 values the other
     * constructors use.
     */
    public Session(Program inProgram) {

        priority = -1;

        title = "";
        status = 0;

        program = inProgram;
        timeSlot = new TimeSlot("","");
        start = 0;
        end   = 0;

        originalStart = 0;
        originalEnd   = 0;

        label = "";
    }

    /**
     * timeSlot must be non-null, because isOverride is called on it below.
     */
    public Session(int inStatus, Program inProgram, TimeSlot inTimeSlot, long inStart, long inEnd)    {
        status = inStatus;
        program = inProgram;
        timeSlot = inTimeSlot;
        start = inStart;
        end = inEnd;

        originalStart = inStart;
        originalEnd   = inEnd;

        title = "";

        // A slot that isOverride reports as the override slot gets priority 0. Every other slot
        // gets 99.
        if (timeSlot.isOverride())    {
            priority = 0;
        }
        else    {
            priority = 99;
        }

        label = "";
    }

    public Session(Program inProgram, TimeSlot inTimeSlot, long inStart, long inEnd)    {
        status =  0;
        program = inProgram;
        timeSlot = inTimeSlot;
        start = inStart;
        end = inEnd;

        originalStart = inStart;
        originalEnd   = inEnd;

        title = "";

        if (timeSlot.isOverride())    {
            priority = 0;
        }
        else    {
            priority = 99;
        }

        label = "";
    }

    public Session(String inLabel, Program inProgram, TimeSlot inTimeSlot, long inStart, long inEnd)    {
        status =  0;
        program = inProgram;
        timeSlot = inTimeSlot;
        start = inStart;
        end = inEnd;

        originalStart = inStart;
        originalEnd   = inEnd;

        title = "";

        if (timeSlot.isOverride())    {
            priority = 0;
        }
        else    {
            priority = 99;
        }

        label = inLabel;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String inLabel) {
        label = inLabel;
    }

    public TimeSlot getTimeSlot() {
        return timeSlot;
    }

    public void setTimeSlot(TimeSlot inTimeSlot) {
        timeSlot = inTimeSlot;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int inStatus) {
        status = inStatus;
    }

    public Program getProgram() {
        return program;
    }

    public void setProgram(Program inProgram) {
        program = inProgram;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long inStart) {
        start = inStart;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long inEnd) {
        end = inEnd;
    }

    public long getOriginalStart() {
        return originalStart;
    }

    public void setOriginalStart(long inOriginalStart) {
        originalStart = inOriginalStart;
    }

    public long getOriginalEnd() {
        return originalEnd;
    }

    public void setOriginalEnd(long inOriginalEnd) {
        originalEnd = inOriginalEnd;
    }

    /**
     * The test uses <=, so touching ranges count as separate. Example: this session ends at 600
     * and the other starts at 600, so the result is true.
     */
    public boolean endsBeforeStartOf(Session other) {
        return getOriginalEnd() <= other.getOriginalStart();
    }

    public boolean startsAfterEndOf(Session other) {
        return getOriginalStart() >= other.getOriginalEnd();
    }

    public String formatRange() {
        return AppUtils.formatMillisAsTime(getStart()) + " - " + AppUtils.formatMillisAsTime(getEnd());
    }

    public String formatOriginalRange() {
        return AppUtils.formatMillisAsTime(getOriginalStart()) + " - " + AppUtils.formatMillisAsTime(getOriginalEnd());
    }

    /**
     * The current hour and minute are turned into a time-of-day value and checked against the
     * original range as a half-open interval. A moment exactly equal to originalEnd is not active.
     */
    public boolean isActiveNow() {
        long now = AppUtils.hoursMinutesToMillis(AppUtils.getHour(), AppUtils.getMinute());
        return now >= getOriginalStart() && now < getOriginalEnd();
    }

    public String getTitle() {
        return title;
    }

    public int getPriority() {
        return priority;
    }

    public void setTitle(String inTitle) {
        title = inTitle;
    }

    public void setPriority(int inPriority) {
        priority = inPriority;
    }

    /**
     * Equality depends on status alone, so two sessions with different programs, slots or times
     * but the same status are equal.
     */
    public boolean equals(Object other)    {
        if (other instanceof Session)    {
            return (this.getStatus() == ((Session) other).getStatus());
        }
        return false;
    }

    // Sorts Sessions by their status, then start time, then end time.
    public static class SessionComparator implements Comparator    {

        public int compare(Object o1, Object o2) {
            return compareSessions((Session)o1, (Session)o2);
        }

        /**
         * The status difference decides first, then the start time, then the end time when both
         * status and start match.
         */
        public int compareSessions(Session aSession1, Session aSession2) {

            int returnInt = 0;

            // Both branches return -1 or 1, and 0 only when status, start and end are all equal.
            if (aSession1.getStatus() == aSession2.getStatus() && aSession1.getStart() == aSession2.getStart()) {
                returnInt = (aSession1.getEnd() < aSession2.getEnd()) ?  -1 : ((aSession1.getEnd() == aSession2.getEnd()) ? 0 : 1);
            }
            else if (aSession1.getStatus() == aSession2.getStatus()) {
                // Starts differ in this branch, so the result is -1 or 1 and never 0.
                returnInt = (aSession1.getStart() < aSession2.getStart()) ?  -1 : 1;
            }
            else {
                // Example: status 1 against status 3 returns -2, so any negative or positive size
                // is possible here, not just -1 or 1.
                returnInt = aSession1.getStatus() - aSession2.getStatus();
            }
            return returnInt;
        }
    }
}
