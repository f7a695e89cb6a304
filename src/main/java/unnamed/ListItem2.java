package unnamed;

/**
 * Public fields with no checks; strings start null and priority starts 0.
 */
public class ListItem2 extends BaseItem {
    public int priority;
    public String url;
    public String title;
    public String subtitle;
    /** The override's expire option: 0 timed, 1 manual, 2 call forward (the sign dropped). */
    public int expireOption;
}
