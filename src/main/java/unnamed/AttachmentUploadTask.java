/*
 * Uploads a local file as a chat attachment and then sends the chat message that carries the
 * upload's AttachmentExtension. The constructor creates the pending Message2, stores it and adds
 * it to the activity's adapter at once. onPreExecute seeds the shared count map. doInBackground
 * may join a group room, posts the file as multipart, reads the server's JSON and takes one of
 * five send routes. onUploadFinished marks failures, clears progress state and empties the temp
 * directory, with uploadInfo.finished carrying success through every stage.
 */
package unnamed;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welsanor.messaging.activities.FrsipChatWindowActivity;
import com.welsanor.messaging.common.Messaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class asynchronously tries to upload an attachment to the remote
 * server. Afterwards, it sends a message with the AttachmentExtension.
 */
public class AttachmentUploadTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Supplies context, the message adapter, hotline and broadcast state, and the send helpers
     * used after the upload.
     */
    public FrsipChatWindowActivity chatActivity;
    public boolean isGroup;
    /**
     * Selects the hotline student send route and makes the constructor wrap the upload in a
     * HotlineExtension.
     */
    public boolean notifyOnly;
    public boolean hotlineCase;
    public File file;
    /**
     * Describes the file; success fills in the server file id and thumbnail flag, and every
     * outgoing packet carries it.
     */
    public AttachmentExtension uploadInfo;
    public int httpStatus;
    public long fileLength;
    public String target;
    public String messageId;
    public Message2 message;
    public ChatRoom groupInfo;
    /**
     * Server-supplied reason for a rejected upload, appended to the failure toast when not empty.
     */
    public String errorReason = "";
    private final XMPPConnection connection;
    private String userName = "";
    /**
     * A non-empty value adds a ReplyToExtension to group and one-to-one packets.
     */
    private String extraData = "";
    private String bodyText = "";
    private long lastProgressTime = 0;

    public AttachmentUploadTask(File file, String target, XMPPConnection connection,
                                FrsipChatWindowActivity chatActivity,
                                boolean isGroup, boolean notifyOnly, boolean hotlineCase, ChatRoom groupInfo,
                                int attachmentType, boolean requireThumbnail, String userName, String extraData, String bodyText) {
        // An empty body falls back to a fixed attachment placeholder text.
        if (bodyText.isEmpty()) {
            this.bodyText = "[attachment]";
        } else {
            this.bodyText = bodyText;
        }

        this.userName = userName;

        this.file = file;
        this.fileLength = file.length();
        this.connection = connection;
        this.target = target;
        this.hotlineCase = hotlineCase;
        this.chatActivity = chatActivity;
        this.isGroup = isGroup;
        this.notifyOnly = notifyOnly;
        this.groupInfo = groupInfo;

        // Constructs an Attachment Extension containing information about
        // the file to be uploaded.
        uploadInfo = new AttachmentExtension(this.file, AppUtils.md5Hex(this.file.getName()), this.file.getName(), FileUtil.getMimeType(this.file), fileLength, requireThumbnail, attachmentType);
        // This one id is used for the stored message, the progress map and every packet sent, so
        // updates and receipts line up.
        messageId = Messaging.getInstance().generateId(chatActivity);
        uploadInfo.paused = true;
        java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
        this.extraData = extraData;

        message = new Message2(messageId, false, target, this.userName, date, uploadInfo, true, this.extraData);

        // Voice clips get their duration in attachmentUrl; other types get an empty string.
        message.attachmentUrl = message.isPlayable() ? FileUtil.getAudioDuration(this.chatActivity, this.file) : "";
        // Message2 keeps the body text in contentType and, for groups, the sender's user name in
        // body.
        message.contentType = this.bodyText;
        message.body = isGroup ? Messaging.getInstance().getUsernameFromJid(chatActivity) : "";

        if (notifyOnly) {
            // Flag 0 here; doInBackground replaces it with the stored hotline status before
            // sending.
            message.extension = new HotlineExtension(this.chatActivity.hotlineId, 0, uploadInfo);
        }

        // Stored and shown before the upload starts, so the UI lists it as pending;
        // onUploadFinished marks it failed if the upload or send does not finish.
        ChatMessageStore.getInstance(chatActivity).insertMessage(message);

        chatActivity.getMessageAdapter().addMessage(message);
    }

    @Override
    public void onPreExecute() {
        message.mediaInfo.paused = true;

        Intent intent = new Intent("attachmentUpdate");
        intent.putExtra("com.welsanor.hkbu.message.id", message.messageId);
        // Only the id goes in the intent; listeners read the percentage from the count map, which
        // is seeded with 0 here so the 100 check in reportUploadProgress finds an entry.
        Messaging.getInstance().getMessageCounts().put(message.messageId, 0);
        LocalBroadcastManager.getInstance(chatActivity).sendBroadcast(intent);

    }

    @Override
    public Void doInBackground(Void... p) {
        // Make sure the connection is valid
        if (connection == null) {
            // Returning here skips the upload and the send; onUploadFinished then shows the
            // no-connection toast.
            return null;
        }

        boolean created = false;
        // Without a room object for a group, a temporary one is built and joined for this send;
        // created makes sure it is left at the end.
        if (isGroup && groupInfo == null) {
            created = true;
            groupInfo = new ChatRoom();
            groupInfo.roomId = target;

            String roomJid = Messaging.buildRoomJid(chatActivity, groupInfo.roomId);

            MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(connection);
            groupInfo.chat = manager.getMultiUserChat(roomJid);

            DiscussionHistory history = new DiscussionHistory();
            // maxChars 0 asks for no history on join.
            history.setMaxChars(0);

            try {
                // Waits up to 120000 ms; an XMPP error ends the task, while no-response and
                // not-connected errors are only logged and the upload goes on.
                groupInfo.chat.join(Messaging.getInstance().getFullJid(chatActivity), null, history, 120000);
            } catch (XMPPException e) {
                e.printStackTrace();
                return null;
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }

        ImApiRequest.ImApiRequestType type = ImApiRequest.ImApiRequestType.AttachmentUpload;
        ImApiRequest.getMethod(type, true);
        String url = ImApiRequest.getUrl(chatActivity, type, null, null);

        uploadInfo.finished = false;
        try {
            // The client lives on uploadInfo during the request and is cleared once the response
            // has been handled.
            uploadInfo.httpClient = Messaging.getInstance().createHttpClient();

            HttpPost httpPost = new HttpPost(url);

            String token = Messaging.getInstance().getServerConfig().getToken();

            httpPost.setHeader("X-frSIP-App-Token", token);
            httpPost.setHeader("User-Agent", SessionManager.getUserAgent(chatActivity));

            Logger2.b("Header: X-frSIP-App-Token: <hidden>");
            Logger2.b("Header: User-Agent: " + SessionManager.getUserAgent(chatActivity));

            ProgressBody multipartEntity = new ProgressBody(
                    new ProgressBody.ProgressListener() {
                        @Override
                        public void onProgress(long progress) {
                            uploadInfo.bytesTransferred = progress;
                            long sourceLength;
                            if (uploadInfo.localFile != null) {
                                sourceLength = uploadInfo.localFile.length();
                            } else {
                                sourceLength = uploadInfo.previewFile.length();
                            }

                            // The percentage is measured against localFile when one is set,
                            // otherwise against file. For example, 512 KB of 2 MB gives 25.
                            int count = (int) ((progress * 100) / sourceLength);
                            publishProgress(count);
                        }
                    }
            );

            // The file is sent as a single multipart part named attachment.
            ContentPart attachment = new ContentPart("attachment",
                    new FileContentBody(file));

            multipartEntity.addPart(attachment);

            httpPost.setEntity(multipartEntity);

            multipartEntity.getContentLength();

            HttpResponse response = uploadInfo.httpClient.execute(httpPost);
            httpStatus = response.getStatusLine().getStatusCode();

            // 401 runs the same sign-out flow as downloads (main-thread toast, token cleared,
            // sign-out broadcast) and leaves finished false.
            if (httpStatus == 401) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(Messaging.getInstance().getApplication(), "Token is expired. Please sign in again.", Toast.LENGTH_LONG).show());
                Messaging.getInstance().getServerConfig().clearToken();
                Intent i = new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST");
                LocalBroadcastManager.getInstance(chatActivity).sendBroadcast(i);
            } else if (httpStatus == 200) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.getEntity()
                                .getContent(), "UTF-8"));
                // Only the first line of the response is read and parsed as JSON.
                String json = reader.readLine();

                Logger2.b("Attachment response: " + json);
                JSONTokener tokener = new JSONTokener(json);

                JSONObject result = new JSONObject(tokener);
                // success false stores error.reason for the toast; success true records meta.fid
                // as the file id along with the thumbnail flag.
                if (!result.getBoolean("success")) {
                    errorReason = result.getJSONObject("error").getString("reason");
                    uploadInfo.finished = false;
                    Logger2.b("Upload file result: " + errorReason);
                } else {
                    uploadInfo.finished = true;
                    JSONObject fileInfo = result.getJSONObject("meta");
                    uploadInfo.fileId = fileInfo.getString("fid");
                    uploadInfo.thumbnail = fileInfo.getBoolean("thumbnail");
                }
            } else {
                // Other statuses leave finished false.
                Logger2.b("Upload file status code: " + httpStatus);
            }

        } catch (Exception e) {
            // Any exception in the request or the parsing also leaves finished false.
            Logger2.e("Exception on uploading file. " + e.getMessage());
        }

        ChatMessageStore store = ChatMessageStore.getInstance(chatActivity);
        uploadInfo.httpClient = null;

        // If the file was uploaded successfully, send off a message
        // containing the text and the Attachment Extension.
        if (uploadInfo.finished) {
            try {

                String from = Messaging.getInstance().getBareJid(chatActivity);
                // Exactly one route runs, checked in this order: broadcast list, hotline agent,
                // hotline student, group room, then one-to-one.
                if (chatActivity.isBroadcasting) {
                    chatActivity.broadcastMessage(bodyText, uploadInfo);

                } else if (hotlineCase) {
                    // The agent route replaces the extension with a flag-2 one carrying the body,
                    // case id, other party, own JID and the upload.
                    message.extension = new HotlineExtension(chatActivity.hotlineId, 2, bodyText);
                    message.extension.reason = chatActivity.caseId;
                    message.extension.studentName = chatActivity.otherId;
                    message.extension.label = from;
                    message.extension.attachment = uploadInfo;
                    chatActivity.sendHotlineAgentMessage(messageId, message.extension);

                } else if (notifyOnly) {

                    // The stored status and sender for this hotline fill the flag and threadId
                    // before the student route sends.
                    int status = store.getHotlineStatus(chatActivity.hotlineId);
                    message.extension.flag = status;

                    String sender = store.getHotlineSender(chatActivity.hotlineId);
                    message.threadId = sender;
                    // Transmit the file to the recipient containing the hotline extension
                    chatActivity.sendHotlineStudentMessage(messageId, message.extension, sender);

                } else if (isGroup) {

                    String roomJid = Messaging.buildRoomJid(chatActivity, target);
                    Message smsg = new Message(roomJid, Message.Type.groupchat);

                    smsg.setPacketID(messageId);
                    smsg.setBody(bodyText);
                    smsg.addExtension(uploadInfo);

                    if (extraData != null && !extraData.isEmpty()) {
                        ReplyToExtension rp = new ReplyToExtension(extraData);
                        smsg.addExtension(rp);
                    }

                    // The packet goes through the room only when a room chat object exists.
                    if (groupInfo != null && groupInfo.chat != null) {
                        XmppConnectionManager.getInstance(chatActivity).sendPacket(smsg, groupInfo.chat);
                    }

                } else {
                    // One-to-one sends two packets with the same id, first to the user's own bare
                    // JID with an OutgoingExtension naming the recipient and then to the
                    // recipient; both request delivery receipts.
                    Message msg = new Message(from, Message.Type.chat);

                    // The recipient JID is target plus the domain DomainManager resolves for
                    // userName; target bob with domain d gives bob@d.
                    String jid = target + "@" + DomainManager.companion.getDomain(chatActivity, userName);
                    DeliveryReceiptManager.addDeliveryReceiptRequest(msg);

                    msg.setPacketID(messageId);
                    msg.setBody(bodyText);
                    msg.addExtension(uploadInfo);

                    OutgoingExtension to = new OutgoingExtension(jid);
                    msg.addExtension(to);

                    if (extraData != null && !extraData.isEmpty()) {
                        ReplyToExtension rp = new ReplyToExtension(extraData);
                        msg.addExtension(rp);
                    }

                    connection.sendPacket(msg);

                    msg = new Message(jid, Message.Type.chat);
                    DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
                    msg.setBody(bodyText);
                    msg.addExtension(uploadInfo);
                    msg.setPacketID(messageId);

                    if (extraData != null && !extraData.isEmpty()) {
                        ReplyToExtension rp = new ReplyToExtension(extraData);
                        msg.addExtension(rp);
                    }

                    connection.sendPacket(msg);
                }

            } catch (Throwable e) {
                uploadInfo.finished = false;
            }

            // Runs even when a send above threw; the catch cleared finished, so onUploadFinished
            // marks the message failed.
            store.updateMessage(message);
        }

        // A room joined only for this upload is left again.
        if (created) {
            try {
                groupInfo.chat.leave();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(Void p) {
        onUploadFinished(p);
    }

    public void onUploadFinished(Void p) {
        // Runs on the main thread after doInBackground; a null connection means no upload was
        // attempted.
        if (connection == null) {
            Toast.makeText(chatActivity, chatActivity.getText(AppResources.StringResources.no_connection_available), Toast.LENGTH_LONG).show();
        }

        // On failure the Failed status is set in memory and in the store, and the chat-log fetch
        // action is broadcast so views reload.
        if (!uploadInfo.finished) {
            message.setProgress(Message2.MessageStatus.Failed.getValue());
            ChatMessageStore.getInstance(chatActivity).markFailed(message.messageId);

            Intent intent = new Intent("com.welsanor.messaging.chat.log.did.fetch");
            LocalBroadcastManager.getInstance(chatActivity).sendBroadcast(intent);


            if (chatActivity != null && connection != null)
                Toast.makeText(chatActivity, chatActivity.getString(AppResources.StringResources.unable_to_upload) + (errorReason.equals("") ? "" : " " + errorReason), Toast.LENGTH_LONG).show();
        }

        // These steps run after every upload, whether it succeeded or not.
        uploadInfo.paused = false;
        Messaging.getInstance().getMessageCounts().remove(message.messageId);

        // The same finish action the download task sends.
        Intent intent = new Intent("attachmentDownloadFinished");

        LocalBroadcastManager.getInstance(Messaging.getInstance().getApplication()).sendBroadcast(intent);

        // Every file in the temp directory is deleted after each upload, not only this upload's
        // file.
        File tempDir = FileUtil.getTempDirectory();
        for (File f : tempDir.listFiles()) {
            if (f != null && f.exists()) {
                f.delete();
            }
        }
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        reportUploadProgress(progress);
    }

    public void reportUploadProgress(Integer... progress) {
        super.onProgressUpdate(progress);


        // Same throttle as downloads: more than 500 ms since the last broadcast, or reaching 100
        // while the stored value is below 100.
        if (System.currentTimeMillis() - lastProgressTime > 500 || (progress[0] >= 100 && Messaging.getInstance().getMessageCounts().get(message.messageId) < 100)) {
            lastProgressTime = System.currentTimeMillis();

            Intent intent = new Intent("attachmentUpdate");
            intent.putExtra("com.welsanor.hkbu.message.id", message.messageId);

            // The percentage travels only in the count map; the intent holds just the message id.
            Messaging.getInstance().getMessageCounts().put(message.messageId, progress[0]);

            LocalBroadcastManager.getInstance(chatActivity).sendBroadcast(intent);

        }
    }
}
