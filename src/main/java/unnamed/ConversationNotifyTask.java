/*
 * Removes the other members of a group room and then leaves it, both within one background run.
 * The constructor filters the room's members to everyone except the user's own bare JID and
 * prepares a RemoveMembersTask and a LeaveRoomTask. doInBackground calls their work methods
 * directly, in that order, rather than executing them as separate tasks.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.welsanor.messaging.activities.FrsipGroupDetailPageActivity;
import com.welsanor.messaging.common.Messaging;

import java.util.ArrayList;

public class ConversationNotifyTask extends AsyncTask<Void, Void, Void> {

    private RemoveMembersTask notifyTask;
    private LeaveRoomTask syncTask;
    private Context context;

    public ConversationNotifyTask(Context context, ChatRoom room, FrsipGroupDetailPageActivity activity) {
        this.context = context;

        ArrayList<Participant> filtered = new ArrayList<Participant>();
        // A null member list gives an empty filtered list.
        if (room.members != null) {
            for (Participant p : room.members) {
                String jid = p.vCard.getJabberId();
                if (!jid.equals(Messaging.getInstance().getBareJid(this.context))) {
                    filtered.add(p);
                }
            }
        }
        notifyTask = new RemoveMembersTask(filtered, room, activity);
        syncTask = new LeaveRoomTask(this.context, room.roomId, activity);
    }

    @Override
    protected Void doInBackground(Void... p) {
        notifyTask.removeMembers(p);
        syncTask.leaveRoom(p);
        return null;
    }

    @Override
    public void onPostExecute(Void p) {
        handleResult(p);
    }

    /**
     * Nothing happens on completion.
     */
    public void handleResult(Void p) {

    }
}
