package unnamed;

/**
 * The screens that the main activity can show in its content area. RootMainActivity switches on
 * these values to build the fragment, keeps the current one as its tab, and passes them as the
 * "FragmentToDisplay" extra (hence Serializable, which every enum is).
 *
 * The top level tabs carry their place in the tab bar, left to right as the D-pad moves between
 * them (history, contacts, dialer, chat, settings, about, talk); a screen that replaces a tab
 * (the chat lists, the about page shown instead of chat or settings) takes that tab's place. Moves
 * between placed screens are animated, sliding towards the side of the new one; the other screens
 * (details and editors) count as lying right of every tab. The details of a list (history, contacts,
 * corporate contacts, alarm history) name that list.
 */
public enum ActivityTarget {
    // Top level tabs.
    HISTORY(0),
    CONTACTS(1),
    CONTACTS_CORP(1),
    DIALER(2),
    CHAT(3),
    CHATLIST(3),
    PUBLIC_GROUPS(3),
    PRIVATE_GROUPS(3),
    ABOUT_INSTEAD_OF_CHAT(3),
    SETTINGS(4),
    ABOUT_INSTEAD_OF_SETTINGS(4),
    ABOUT(5),
    TALK(6),
    // Contacts and history details.
    CONTACTS_CORP_DETAIL(CONTACTS_CORP),
    CONTACT(CONTACTS),
    EDIT_CONTACT(CONTACTS),
    HISTORY_DETAIL(HISTORY),
    ALARM_HISTORY,
    ALARM_HISTORY_DETAILS(ALARM_HISTORY),
    FRSIPCONTACTDETAIL(CONTACTS),
    FRSIPCONTACTEDIT(CONTACTS),
    FRSIPCONTACTOPTIONS(CONTACTS),
    ACCOUNT_SETTINGS,
    // Numbering plan: statuses, steps, time slots and overrides.
    MYSTATUS,
    STATUSMANAGER,
    STEPSACTIVITY,
    FRSIPSTATUSMANAGERNEW,
    FRSIPSTATUSEDITOR,
    TIMESLOTOVERVIEW,
    TIMESLOTMANAGER,
    TIMESLOTEDITOR,
    ADDOVERRIDE,
    NUMBERFORWARDINGVIEW;

    private static final int NOT_PLACED = -1;

    private final int tabPosition;
    /** The list screen whose items this screen details, or null. */
    private final ActivityTarget list;

    ActivityTarget() {
        this(NOT_PLACED);
    }

    ActivityTarget(int tabPosition) {
        this.tabPosition = tabPosition;
        this.list = null;
    }

    ActivityTarget(ActivityTarget list) {
        this.tabPosition = NOT_PLACED;
        this.list = list;
    }

    /**
     * True when this screen details an item of other's list: other is that list, or another
     * detail of the same list (an editor opened from a contact). On tablets such a screen goes
     * into the second pane beside the list.
     */
    public boolean isDetailOf(ActivityTarget other) {
        return list != null && other != null && (other == list || other.list == list);
    }

    /** True for the screens that have a place in the tab bar. */
    public boolean isAnimated() {
        return tabPosition != NOT_PLACED;
    }

    /**
     * True when this screen lies right of other, so moving to it slides from right to left. A
     * screen without a place lies right of every placed one.
     */
    public boolean isRightOf(ActivityTarget other) {
        return position(this) > position(other);
    }

    private static int position(ActivityTarget target) {
        if (target == null) {
            return NOT_PLACED;
        }
        return target.tabPosition == NOT_PLACED ? Integer.MAX_VALUE : target.tabPosition;
    }
}
