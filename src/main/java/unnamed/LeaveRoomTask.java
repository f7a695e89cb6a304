/*
 * Takes the current user out of a group room: onPreExecute shows a non-cancellable spinner,
 * leaveRoom posts a multipart form to the account server's api_HTTP.php, and onLeaveFinished
 * reports the outcome. The form carries the removeGroupChatJID action, stored credentials, a
 * one-element JSON list with the user's own name, and the room id. Local cleanup runs only after a
 * 200 answer with "success": true; the result broadcast is sent in every case.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.welsanor.messaging.activities.FrsipGroupDetailPageActivity;
import com.welsanor.messaging.common.Messaging;

import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.json.JSONTokener;
import android.support.v4.content.LocalBroadcastManager;

public class LeaveRoomTask extends AsyncTask<Void, Void, Void> {

	boolean leaveSucceeded;
	private String roomId;
	private Context context;
    private ChatRoom room;
	private ProgressDialog progressDialog;
    private FrsipGroupDetailPageActivity activity;


    /**
     * The activity must be non-null since its room is read here; a later change to activity.room
     * does not reach this task.
     */
    public LeaveRoomTask(Context ctx, String roomJid, FrsipGroupDetailPageActivity activity) {
		this.roomId = roomJid;
        this.context=ctx;
        this.activity=activity;
        room = activity.room;
	}


    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
		if (activity != null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Please wait...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
    }

    @Override
    protected Void doInBackground(Void... params) {
    	leaveRoom();
    			return null;
    }

    
    @Override
    public void onPostExecute(Void result) {
    	onLeaveFinished(result);
    }
    
    protected Void leaveRoom(Void... params) {

		String url = "https://" + ProfileStore.getAddress(context)
				+ "/im/api_HTTP.php";

		HttpClient httpClient = new DefaultHttpClient();
		try {

			HttpParams httpParams = httpClient.getParams();
			// 1000000 ms is about 16.7 minutes, for both connecting and waiting for data.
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
					ProfileStore.getUsername(context), chars)));
			mpe.addPart(new ContentPart("password", new StringContentBody(
					ProfileStore.getPassword(context), chars)));

			// For a user alice this is ["alice"], the same list form RemoveMembersTask builds for
			// several members.
			String list = "[\"" + Messaging.getInstance().getUsernameFromJid(context) + "\"]";
			mpe.addPart(new ContentPart("jid", new StringContentBody(
					list, chars)));

			mpe.addPart(new ContentPart("muc_room", new StringContentBody(
					roomId, chars)));

			httpPost.setEntity(mpe);

			// Execute the http post
			HttpResponse response = httpClient.execute(httpPost);
			// Any other status skips parsing and leaves leaveSucceeded false.
			if (response.getStatusLine().getStatusCode() == 200) {
				String text = EntityUtils.toString(response.getEntity());
				JSONTokener handy = new JSONTokener(text.toString());
				JSONObject jsonResult = new JSONObject(handy);
				leaveSucceeded = jsonResult.getBoolean("success");
				// The chat is left and the local room and its messages deleted only after the
				// server confirms and only when a joined chat object exists.
				if (leaveSucceeded && room != null && room.chat != null) {
					room.chat.leave();
					// An empty normal-type message addressed to the user's own bare JID, sent
					// before the local data is removed.
					Message message = new Message(Messaging.getInstance().getBareJid(context), Message.Type.normal);
					Messaging.getConnection(context).sendPacket(message);
	                ChatMessageStore.getInstance(context).deleteRoomAndMessages(room);
				}
			}
		} catch (Throwable e) {
			// Set again here so an exception after a true flag, such as a failing local cleanup,
			// reports failure.
			leaveSucceeded = false;
			Logger2.log(e, "Thowable occured ");
		} finally {
			// Runs on success and failure alike, releasing the client's connections.
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}

	public void onLeaveFinished(Void result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

		// Receivers tell the outcome from the success extra and the room from the id extra.
		Intent intent = new Intent("com.welsanor.hkbu.broadcast.did.leave.room");
		intent.putExtra("com.welsanor.hkbu.broadcast.key.room.id", roomId);
		intent.putExtra("com.welsanor.hkbu.broadcast.key.success", leaveSucceeded);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
