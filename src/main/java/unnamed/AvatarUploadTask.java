/*
 * Uploads a chosen image file as the avatar of a user or a group, then spreads the change through
 * the app. onPreExecute shows a spinner, doInBackground runs uploadAvatar, which posts the file as
 * the multipart part "change_avatar" and reads the JSON "success" flag into uploadSucceeded, and
 * onPostExecute hands over to onUploadFinished. That flag is the only state passed from the worker
 * thread to the UI thread; AsyncTask makes fields written in doInBackground visible in
 * onPostExecute. On success the avatar is fetched again and a change broadcast sent; on failure an
 * alert is shown.
 */
package unnamed;

import android.app.Activity;
import android.support.v4.content.LocalBroadcastManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welsanor.messaging.activities.FrsipGroupDetailPageActivity;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AvatarUploadTask extends AsyncTask<Void, Void, Void> {

	private File avatarFile;
	private String label;

    private ProgressDialog progressDialog ;

    private Activity activity;

    /**
     * A group's unique id when isGroup is true, otherwise a username; only a setTarget call made
     * before execute is sure to be seen by uploadAvatar on the worker thread.
     */
    private String target;
    private boolean isGroup;

	/**
	 * Stays false unless a 2xx response carries "success": true; any exception leaves it false.
	 */
	private boolean uploadSucceeded;

	public AvatarUploadTask(Activity activity, ChosenFile inFile,
			String myDialogTag,boolean isgroup,String targetto) {
		this.avatarFile = new File(inFile.getPath());
		this.label = myDialogTag;
		this.activity = activity;
        this.isGroup=isgroup;
        this.target=targetto;
    }

    public void setTarget(String target){
        this.target=target;
    }

    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
    	// Without an activity no dialog is created, and onUploadFinished then skips its dismiss
    	// step.
    	if (activity != null) {
			progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(activity.getString(AppResources.StringResources.uploading));
	    	progressDialog.show();
		}
    }

    @Override
    public Void doInBackground(Void... params) {
    	uploadAvatar();
    	return null;
    }

    @Override
    public void onPostExecute(Void result) {
    	onUploadFinished(result);
    }
    
    public Void uploadAvatar(Void... params) {

		try {

            // The two branches differ in the request type, in the parameter naming the target
            // (unique_id for groups, username for users) and in 401 handling, which only the user
            // branch has.
            if(this.isGroup){
                HashMap<String, String> params1 = new HashMap<String, String>();
                params1.put("unique_id", target);

                ImApiRequest.getMethod(ImApiRequest.ImApiRequestType.GroupAvatarUpdate, true);
                String url = ImApiRequest.getUrl(activity, ImApiRequest.ImApiRequestType.GroupAvatarUpdate, null,
                        params1);
                DefaultHttpClient client = Messaging.getInstance().createHttpClient();

                HttpPost put = new HttpPost(url);
                String inappToken = Messaging.getInstance().getServerConfig().getToken();
                put.setHeader("X-frSIP-App-Token", inappToken);
                put.setHeader("User-Agent", SessionManager.getUserAgent(activity));

                Logger2.log("Header: X-frSIP-App-Token set");
                Logger2.log("Header: User-Agent: " + SessionManager.getUserAgent(activity));

                ProgressBody mpe = new ProgressBody(new ProgressBody.ProgressListener() {

                    @Override
                    public void onProgress(long byteWritten) {
                    }
                });
                mpe.addPart(new ContentPart("change_avatar", new FileContentBody(avatarFile)));
                put.setEntity(mpe);

                mpe.getContentLength();

                // Execute the POST request and store the response locally.
                HttpResponse resp = client.execute(put);
                int responseCode = resp.getStatusLine().getStatusCode();

                Logger2.log("Status is : " + resp.getStatusLine().getReasonPhrase());

                // Only the first line of a 2xx body is read, so the server's JSON must sit on one
                // line; a missing "success" key throws and leaves the flag false.
                if (responseCode >= 200 && responseCode < 300) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity()
                            .getContent(), "UTF-8"));
                    String jsonStr = reader.readLine();
                    Logger2.log("Attachment response: " + jsonStr);

                    Logger2.log("json is " + jsonStr);
                    JSONTokener token = new JSONTokener(jsonStr);
                    JSONObject jsonObject = new JSONObject(token);
                    uploadSucceeded = jsonObject.getBoolean("success");
                }

            }else{
                HashMap<String, String> params1 = new HashMap<String, String>();
                params1.put("username", target);

                ImApiRequest.getMethod(ImApiRequest.ImApiRequestType.UserAvatarUpdate, true);
                String url = ImApiRequest.getUrl(activity, ImApiRequest.ImApiRequestType.UserAvatarUpdate, null,
                        params1);
                DefaultHttpClient client = Messaging.getInstance().createHttpClient();

                HttpPost put = new HttpPost(url);
                String inappToken = Messaging.getInstance().getServerConfig().getToken();
                put.setHeader("X-frSIP-App-Token", inappToken);
                put.setHeader("User-Agent", SessionManager.getUserAgent(activity));

                Logger2.log("Header: X-frSIP-App-Token set");
                Logger2.log("Header: User-Agent: " + SessionManager.getUserAgent(activity));

                ProgressBody mpe = new ProgressBody(new ProgressBody.ProgressListener() {

                    @Override
                    public void onProgress(long byteWritten) {
                    }
                });
                mpe.addPart(new ContentPart("change_avatar", new FileContentBody(avatarFile)));
                put.setEntity(mpe);

                mpe.getContentLength();

                // Execute the POST request and store the response locally.
                HttpResponse resp = client.execute(put);
                int responseCode = resp.getStatusLine().getStatusCode();

                Logger2.log("Status is : " + resp.getStatusLine().getReasonPhrase());

                if (responseCode >= 200 && responseCode < 300) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity()
                            .getContent(), "UTF-8"));
                    String jsonStr = reader.readLine();
                    Logger2.log("Attachment response: " + jsonStr);

                    Logger2.log("json is " + jsonStr);
                    JSONTokener token = new JSONTokener(jsonStr);
                    JSONObject jsonObject = new JSONObject(token);
                    uploadSucceeded = jsonObject.getBoolean("success");
                }else if (responseCode == 401) {

                    // This runs on the worker thread, so the toast is posted to the main looper;
                    // afterwards the stored token is cleared and a local sign-out broadcast sent,
                    // while uploadSucceeded stays false and the failure alert still follows.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(Messaging.getInstance().getApplication(), "Token is expired. Please sign in again.", Toast.LENGTH_LONG).show());

                    Messaging.getInstance().getServerConfig().clearToken();

                    Intent automaticSignOut = new Intent(
                            "com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(automaticSignOut);

                }

            }

		} catch (Throwable e) {
			// Catching Throwable keeps any network, parse or I/O failure from crashing the task;
			// the outcome is reported only through uploadSucceeded.
			Logger2.log(e, "Throwable occured");
        }
		return null;
	}

	public void onUploadFinished(Void result) {
        // progressDialog is set only when activity was non-null, so activity.isFinishing is
        // reached only with an activity; a finishing activity's dialog is left undismissed.
        if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing())
            progressDialog.dismiss();
		if (uploadSucceeded) {

			// Decoded from the local file rather than the server, and used only for the group page
			// image.
			Bitmap bitmap = BitmapUtils.loadRotatedBitmap(avatarFile, 0, 0);

            // Triggers a new fetch of the target's avatar once the server has accepted the upload.
            AvatarUtils.fetchAvatar(activity, target, null);

            // Only a group detail page gets the room notification: an avatar-change message to the
            // room, a matching local record and a refreshed header image.
            if(activity!=null&&activity instanceof FrsipGroupDetailPageActivity ){

                AvatarExtension avatarExtension = new AvatarExtension();
                Message message = new Message(Messaging.buildRoomJid(activity, target), Message.Type.groupchat);
                message.addExtension(avatarExtension);
                // The generated stanza id is reused as the local record's message id, linking the
                // stored entry to the sent packet.
                message.setStanzaId(Messaging.getInstance().generateId(activity));

                XmppConnectionManager.getInstance(activity).sendPacket(message, null);

                // The timestamp comes from the extension's time field, so the stored entry and the
                // sent extension carry the same moment.
                Message2 msg = new Message2(message.getStanzaId(), false, target, "", new Date(avatarExtension.time),"", true, "");

                msg.encryption = new AvatarSystemMessage((MessagingApplication) activity.getApplication(),Messaging.getInstance().getUsernameFromJid(activity), true);
                msg.body = Messaging.getInstance().getUsernameFromJid(activity);
                // Stored before the broadcast below, which carries only the message id, so
                // receivers can load the new row.
                ChatMessageStore.getInstance(activity).insertMessage(msg);
                Intent messageRoomLocalIntent = new Intent(
                        "com.welsanor.messaging.broadcast.message.did.receive");
                messageRoomLocalIntent.putExtra("com.welsanor.messaging.intent.extra.messageId",
                        msg.messageId);

                LocalBroadcastManager.getInstance(activity).sendBroadcast(messageRoomLocalIntent);

                ((FrsipGroupDetailPageActivity) activity).setGroupImage(bitmap);
            }

            // Sent for both user and group uploads once the server confirms success.
            Intent intent = new Intent(
                    "com.welsanor.messaging.broadcast.user.avatar.changed");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

		} else {
			if (activity != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getString(AppResources.StringResources.upload_image_failed));
				builder.setNeutralButton(AppResources.StringResources.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				// The OK button's listener does nothing; the button simply closes the dialog.
				builder.create().show();
			}
		}

	}
}
