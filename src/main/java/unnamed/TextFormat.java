/*
 * Turns raw values into display text: byte counts into scaled sizes, dates and times into short
 * default-locale strings, timestamps into yyyyMMdd day stamps, and chat rooms and participants
 * into readable names. The naming methods chain together: getConversationTitle falls back from a
 * room name to member names from getDisplayName. getDisplayName and getContactName both rely on
 * getVCardName, which tries the nickname, then first and last name, then the jabber ID. Several
 * methods return null for null or non-positive input instead of throwing.
 */
package unnamed;

import android.content.Context;

import com.welsanor.messaging.common.Messaging;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Provides support methods to format user name, date, time, file size etc.
 */
public class TextFormat
{
    /**
     * Return formatted file size like 3.27 MiB
     */
    public static String formatFileSize(long size,
            boolean si)
    {
        // si selects decimal steps of 1000 or binary steps of 1024; anything below one step is
        // printed as plain bytes.
        int unit = si ? 1000 : 1024;
        if (size < unit) return size + " B";
        // exp counts the whole unit steps in size: for 3430000 bytes with unit 1024 the log ratio
        // is about 2.17, so exp is 2.
        int exp = (int) (Math.log(size) / Math.log(unit));
        // exp-1 indexes the prefix letters, so exp 2 picks M, and binary units append i to give
        // Mi.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        // The number format comes from the default locale and is fixed to exactly two fraction
        // digits.
        NumberFormat decFormat = DecimalFormat.getInstance();
        decFormat.setMinimumFractionDigits(2);
        decFormat.setMaximumFractionDigits(2);
        // 3430000 divided by 1024 squared is about 3.27, giving 3.27 MiB, with the decimal
        // separator set by the locale.
        return String.format("%s %sB", decFormat.format(size / Math.pow(unit, exp)), pre);
    }

    public static CharSequence formatDate(Date date)
    {
        if (date != null)
            return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
        else
        return null;
    }

    public static CharSequence formatTime(Date time)
    {
        if (time != null)
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(time);
        else
        return null;
    }

    /**
     * Format clock time in the short time style of the default locale.
     */
    public static CharSequence formatClockTime(Date time)
    {
        if (time != null) {
            DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
            return sdf.format(time);
        }
        else
            return null;
    }

    /**
     * Format a time stamp as a yyyyMMdd day stamp
     */
    public static CharSequence formatDayStamp(long timeStamp)
    {
        // Zero and negative timestamps give null rather than a date near the epoch.
        if (timeStamp > 0) {
            Date date = new Date(timeStamp);
            // The formatter is created per call, so no SimpleDateFormat instance is shared between
            // threads; the day is taken in the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            return sdf.format(date);
        }
        else
            return null;
    }
    /**
     * Return the UTF-8 URL-encoded string, or the input itself if encoding fails
     */
    public static String urlEncode(String url) {
        try {
            // Encodes as form data: spaces become plus signs and reserved characters become
            // percent-escaped UTF-8 bytes.
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    /**
     * Get conversation name to show, using the latest known info if available. If conversation name is missing, the concatenation of name of members is shown
     */
    public static String getConversationTitle(Context context, ChatRoom room)
    {
        if (room != null) {
            // get latest info
            ChatRoom chatRoom = Messaging.getInstance().getGroupChat(context, room.roomId);
            if (chatRoom == null) chatRoom = room;

            if (Emptiness.isNotEmpty(chatRoom.roomName)) {
                return chatRoom.roomName;
            }
            else if (Emptiness.isNotEmpty(chatRoom.members)) {
                StringBuilder roomName = new StringBuilder("");
                // Names are joined with a comma and space and no leading separator, so two members
                // give A, B.
                for (int i = 0; i < chatRoom.members.size(); i++) {
                    Participant participant = chatRoom.members.get(i);
                    roomName.append((i>0? ", " : "") + getDisplayName(participant));
                }
                return roomName.toString();
            }
            else {
                // With neither a name nor members, the raw room ID is shown.
                return chatRoom.roomId;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Get user name based on JID
     */
    public static String getContactName(Context context, String jid)
    {
        ChatMessageStore store = ChatMessageStore.getInstance(context);
        // Only a participant already in the message store who has a vCard yields a real name;
        // otherwise the JID itself is shown.
        Participant participant = store.getParticipant(jid);
        VCard vCard = (participant == null)? null : participant.vCard;
        if (vCard != null)
        {
            return TextFormat.getVCardName(vCard);
        }
        else
            return ((jid == null || jid.length() <= 0)? "" : jid);
    }

    public static String getVCardName(VCard vc)
    {
        if (vc != null) {
            // The nickname wins; otherwise first and last name are joined by a space, and trim
            // removes the extra space when only the last name exists, so a null first name and
            // Smith give Smith.
            if (Emptiness.isNotEmpty(vc.getNickName())) {
                return vc.getNickName();
            }
            else {
                String name = "";
                if (Emptiness.isNotEmpty(vc.getFirstName())) {
                    name = vc.getFirstName();
                }
                if (Emptiness.isNotEmpty(vc.getLastName())) {
                    name = name + " " + vc.getLastName();
                }

                // If both name parts are empty, the vCard's jabber ID is returned whatever its
                // value.
                if (Emptiness.isNotEmpty(name.trim())) {
                    return name.trim();
                }
                else if (Emptiness.isNotEmpty(vc.getJabberId())) {
                    return vc.getJabberId();
                }
                else {
                    return vc.getJabberId();
                }
            }
        }
        else {
            return null;
        }
    }

    /**
     * Return display name of a user (if available, or the participant's status)
     */
    public static String getDisplayName(Participant participant)
    {
        if (participant != null) {
            if (participant.vCard != null) {
                return getVCardName(participant.vCard);
            }
            else {
                // Without a vCard, the participant's status text is returned in place of a name.
                return participant.status;
            }
        }
        else {
            return null;
        }
    }

 }
