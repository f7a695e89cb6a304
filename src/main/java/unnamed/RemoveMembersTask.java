/*
 * Removes selected participants from a group room, first on the server and then over XMPP.
 * doInBackground posts the removeGroupChatJID action with stored credentials, the app version, the
 * members' jabber ids as a JSON array and the room id. When the server answers 200 with "success":
 * true, each member gets a kick notice sent to the room and a kicked notice sent to the member,
 * and is dropped from room.members. onPostExecute reloads the activity's group data only on
 * success; failure is only logged, with no dialog or message shown.
 */
package unnamed;

import android.os.AsyncTask;

import com.welsanor.messaging.activities.FrsipGroupDetailPageActivity;
import com.welsanor.messaging.common.Messaging;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RemoveMembersTask extends AsyncTask<Void, Void, Void> {

	boolean removalSucceeded;
	ArrayList<Participant> members;
	ChatRoom room;
	FrsipGroupDetailPageActivity activity;

	public RemoveMembersTask(ArrayList<Participant> members,ChatRoom room,FrsipGroupDetailPageActivity activity) {
	    this.members=members;
		this.room=room;
		this.activity=activity;
	}

    @Override
    protected Void doInBackground(Void... params) {
		removeMembers();
    			return null;
    }

    
    @Override
    public void onPostExecute(Void result) {
    	onRemoveFinished(result);
    }
    
    /**
     * Builds a JSON array of the members' jabber ids in list order, so two members give
     * ["a@h","b@h"]; returns null when Emptiness.isNotEmpty rejects the list.
     */
    public String toJidJson() {
		if (Emptiness.isNotEmpty(members)) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < members.size(); i++) {
				array.put(members.get(i).vCard.getJabberId());
			}
			return array.toString();
		}

		return null;
	}
    
    protected Void removeMembers(Void... params) {

		String url = "https://" + ProfileStore.getAddress(activity)
				+ "/im/api_HTTP.php";

		// The client and every step sit inside the try, so any failure, including a null room, is
		// logged and leaves removalSucceeded false.
		try {
			HttpClient httpClient = new DefaultHttpClient();

			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 1000000);
			HttpConnectionParams.setSoTimeout(httpParams, 1000000);

			HttpPost httpPost = new HttpPost(url);
			ProgressBody mpe = new ProgressBody(new ProgressBody.ProgressListener() {

				@Override
				public void onProgress(long byteWritten) {
				}
			});
			Charset chars = Charset.forName("UTF-8");

			mpe.addPart(new ContentPart("action", new StringContentBody(
					"removeGroupChatJID", chars)));

			mpe.addPart(new ContentPart("username", new StringContentBody(
					ProfileStore.getUsername(activity), chars)));
			mpe.addPart(new ContentPart("password", new StringContentBody(
					ProfileStore.getPassword(activity), chars)));
			mpe.addPart(new ContentPart("version", new StringContentBody(
					Messaging.getInstance().getServerConfig().getVersionName(), chars)));
			mpe.addPart(new ContentPart("jid", new StringContentBody(
					toJidJson(),
					chars)));

			mpe.addPart(new ContentPart("muc_room", new StringContentBody(
					room.roomId, chars)));

			httpPost.setEntity(mpe);

			// Execute the http post
			HttpResponse response = httpClient.execute(httpPost);
			// Only a 200 response is parsed; any other status ends the task with removalSucceeded
			// false.
			if (response.getStatusLine().getStatusCode() == 200) {
				String text = EntityUtils.toString(response.getEntity());
				JSONTokener handy = new JSONTokener(text.toString());
				JSONObject jsonResult = new JSONObject(handy);
				removalSucceeded = jsonResult.getBoolean("success");

                if(removalSucceeded){
                    for(int i=0;i<members.size();i++) {
                        Participant member=members.get(i);

                        // Without a joined chat no kick messages are sent and room.members is not
                        // updated, though the server removal has already happened.
                        if (room != null && room.chat != null) {
                            String roomJid = Messaging.buildJid(activity,room.roomId);


                            Message message = new Message(roomJid, Message.Type.groupchat);
                            // The room-wide notice names the removed member by jabber id.
                            message.addExtension(new KickExtension(member.vCard.getJabberId()));

                            XmppConnectionManager.getInstance(activity).sendPacket(message, room.chat);

                            // Removes only the first participant with the same jabber id; breaking
                            // right after remove(k) keeps the index loop from skipping or
                            // overrunning.
                            for (int k = 0; k < room.members.size(); k++) {
                                Participant participant = room.members.get(k);
                                if (participant != null
                                        && participant.vCard.getJabberId().equals(member.vCard.getJabberId())) {
                                    room.members.remove(k);
                                    break;
                                }
                            }

                            String userJid = Messaging.buildJid(activity, member.vCard.getJabberId());

                            Message message2 = new Message(userJid, Message.Type.normal);
                            // The direct notice to the removed member names the room JID built
                            // above.
                            message2.addExtension(new KickedExtension(roomJid));

                            XmppConnectionManager.getInstance(activity).sendPacket(message2, null);
                        }
                    }
                }

			}
		} catch (Throwable e) {
			Logger2.log(e, "Thowable occured ");
		}

		return null;
	}

	public void onRemoveFinished(Void result) {
		if (removalSucceeded) {
            // Reloads the group data on the activity after a confirmed removal.
            activity.loadGroupData();
		}
	}
}
