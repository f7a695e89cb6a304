/*
 * Produces the display text for group membership system messages. The text is either restored from
 * a stored key or composed from an invite or leave action. Composed text shows the local user as
 * the localized "you" string and other JIDs via switchHttpsAddress. getKey prefixes the text so
 * the first constructor can restore it after the first colon.
 */
package unnamed;

import android.content.Context;

import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;

import java.util.ArrayList;

public class GroupSystemMessage extends SystemMessage {

    private String text = "";

    /**
     * Expects "prefix:text", as produced by getKey. Everything after the first colon is kept.
     * Text with no colon throws.
     */
    public GroupSystemMessage(Context context, String action) {
        String start[] = action.split(":", 2);
        text = start[1];
    }

    /**
     * Example: inviter A with members [self, B] gives people "you, B", with B passed through
     * switchHttpsAddress, then formatted with A into the added string. This removes the local
     * user's entry from the caller's oLJIDS list.
     */
    public GroupSystemMessage(MessagingApplication application, GroupExtension.GroupAction actionType, ArrayList<String> oLJIDS, String myLJID) {
        String from = application.switchHttpsAddress(myLJID);
        if (actionType == GroupExtension.GroupAction.INVITE) {
            String people = "";
            if (myLJID.equals(Messaging.getInstance().getUsernameFromJid(application)))
                from = application.getString(R.string.you);

            if (oLJIDS.contains(Messaging.getInstance().getUsernameFromJid(application))) {
                people += application.getString(R.string.you);
                oLJIDS.remove(Messaging.getInstance().getUsernameFromJid(application));
                if (oLJIDS.size() > 0)
                    people += ", ";
            }
            for (int index = 0; index < oLJIDS.size(); index++) {
                String str = oLJIDS.get(index);
                String tempPeople = application.switchHttpsAddress(str);
                if (!str.equals(Messaging.getInstance().getUsernameFromJid(application))) {
                    // Entries after index 0 get a leading comma. The separator after "you" was
                    // already added above.
                    if (index != 0)
                        people += ", ";
                    people += tempPeople;
                }
            }
            String addByPpl = application.getString(R.string.added, from, people);
            text = addByPpl;
        } else {
            if (myLJID.equals(Messaging.getInstance().getUsernameFromJid(application)))
                from = application.getString(R.string.you);
            // The leave text uses only the sender, formatted into the localized leave string.
            text = String.format(application.getString(R.string.system_message_muc_leave_others), from);
        }
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getKey() {
        return "GroupSystemMessage:" + text;
    }
}
