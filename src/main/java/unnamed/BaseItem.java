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
}
