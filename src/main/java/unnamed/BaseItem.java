package unnamed;

public class BaseItem {

    /**
     * Shared by every item, as these two fields are static.
     */
    static public String defaultPrefix = "";
    static public String defaultSuffix = "";

    public int position;
    public String title;
    public String link;
    public String subtitle;
    public String iconUrl;

    public String tag;

    /**
     * The server's date ("yyyy-MM-dd") and time ("HH:MM") from the last schedule reply, shared by
     * every item.
     */
    static public String serverDate = "";
    static public String serverTime = "";

    /** A scheduled period of today: its priority, "HH:MM" times, status and time slot. */
    public int priority;
    public String startTime;
    public String endTime;
    public String status;
    public String statusId;
    public String timeSlotId;
}
