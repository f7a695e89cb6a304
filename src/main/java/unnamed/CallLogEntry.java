package unnamed;

import android.content.Context;

import java.util.List;

/**
 * One row of the call history: a finished call as LinphoneManager.toCallLogEntry records it and
 * CallLogManager stores it. The owner is the account the call was made under, so every account
 * has its own history. Direction is "CallIncoming" or "CallOutgoing", status "Incoming",
 * "Outgoing" or "Missed"; the timestamp is the start in milliseconds.
 */
public class CallLogEntry {
    private final String id;
    private final long timestamp;
    private final String owner;
    private final int duration;
    private final String fromAddress;
    private final String fromDisplayName;
    private final String fromDomain;
    private final String toAddress;
    private final String toDisplayName;
    private final String toDomain;
    private final String direction;
    private final String status;
    private final String date;
    private final String details;

    public CallLogEntry(String id, String timestamp, String owner, int duration,
                        String fromAddress, String fromDisplayName, String fromDomain,
                        String toAddress, String toDisplayName, String toDomain,
                        String direction, String status, String date, String details) {
        this.id = id;
        this.timestamp = parseTimestamp(timestamp);
        this.owner = owner;
        this.duration = duration;
        this.fromAddress = fromAddress;
        this.fromDisplayName = fromDisplayName;
        this.fromDomain = fromDomain;
        this.toAddress = toAddress;
        this.toDisplayName = toDisplayName;
        this.toDomain = toDomain;
        this.direction = direction;
        this.status = status;
        this.date = date;
        this.details = details;
    }

    private static long parseTimestamp(String timestamp) {
        try {
            return timestamp == null ? 0L : Long.parseLong(timestamp.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * The account whose history the calls belong to: the app account (user@profile address)
     * where the app's own backend runs (feature four), else the SIP identity of the default
     * proxy, falling back to the app account when no proxy is configured.
     */
    public static String getOwner(Context context, boolean featureFour) {
        String appAccount = ProfileStore.getUsername(context) + "@" + ProfileStore.getAddress(context);
        if (featureFour) {
            return appAccount;
        }
        org.linphone.core.LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        if (core != null && core.getDefaultProxyConfig() != null) {
            String identity = core.getDefaultProxyConfig().getIdentity();
            if (identity != null && !identity.isEmpty()) {
                return identity;
            }
        }
        return appAccount;
    }

    /** The owner a new entry is stored under (see getOwner). */
    public static String resolveType(Context context, boolean featureFour) {
        return getOwner(context, featureFour);
    }

    /** The current account's history, newest first. */
    public static List<CallLogEntry> getEntriesForOwner(Context context, boolean featureFour) {
        return CallLogManager.Companion.loadCallLogs(context, getOwner(context, featureFour), Integer.MAX_VALUE, false);
    }

    public String getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getOwnerKey() {
        return owner;
    }

    public int getDuration() {
        return duration;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getFromDisplayName() {
        return fromDisplayName;
    }

    public String getFromDomain() {
        return fromDomain;
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getToDisplayName() {
        return toDisplayName;
    }

    public String getToDomain() {
        return toDomain;
    }

    public String getDirection() {
        return direction;
    }

    public String getStatus() {
        return status;
    }

    /** The start as the core's call log words it (what the history stores). */
    public String getStartDate() {
        return date;
    }

    /** The start in milliseconds: the date the call detail shows. */
    public long getDate() {
        return timestamp;
    }

    public String getDetails() {
        return details;
    }

    public boolean isIncoming() {
        return "CallIncoming".equals(direction);
    }

    public boolean isMissed() {
        return "Missed".equals(status);
    }

    /** The other party's address: the caller of an incoming call, the callee of an outgoing one. */
    public String getAddress() {
        return isIncoming() ? fromAddress : toAddress;
    }

    public String getDisplayName() {
        return isIncoming() ? fromDisplayName : toDisplayName;
    }

    /** The other party's user part, e.g. "1002" for "sip:1002@pbx.example". */
    public String getNumber() {
        String address = getAddress();
        if (address == null) {
            return "";
        }
        String number = address.startsWith("sip:") ? address.substring(4) : address;
        int at = number.indexOf('@');
        return at >= 0 ? number.substring(0, at) : number;
    }
}
