/*
 * Downloads one chat attachment in the background into a type-specific storage folder and records
 * the saved file on the stored message. The constructor picks the bare file name. onPreExecute
 * marks the attachment paused and seeds its entry in the shared message-count map. doInBackground
 * fetches the file over HTTP and updates ChatMessageStore, and onPostExecute clears the pause flag
 * and the count entry before broadcasting completion. Progress reaches listeners as throttled
 * local broadcasts keyed by message id.
 */
package unnamed;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welsanor.messaging.common.Messaging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class AttachmentDownloadTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Message being fetched; its mediaInfo supplies the file id and server name and receives the
     * saved file when done.
     */
    public Message2 attachment;
    public String fileName;
    /**
     * Set false at the start of doInBackground and true only after the body is written;
     * onDownloadFinished logs it.
     */
    public boolean downloadSucceeded;
    public boolean fetchFinished;
    private Context context;
    /**
     * Time of the last progress broadcast; starting at 0 lets the first update pass the 500 ms
     * throttle.
     */
    private long lastProgressTime = 0;

    public AttachmentDownloadTask(Message2 attachment, boolean fetchFinished) {
        this.attachment = attachment;
        this.fetchFinished = fetchFinished;
        // With no attachment or no mediaInfo the name stays null.
        if (this.attachment != null && attachment.mediaInfo != null) {
            // Images and voice clips are named from the file id with a fixed extension (id abc
            // gives abc.jpg or abc.m4a); other types keep the server-supplied name.
            if (attachment.isImage()) {
                fileName = attachment.mediaInfo.fileId + ".jpg";

            } else if(attachment.isPlayable()){
                fileName = attachment.mediaInfo.fileId + ".m4a";
            } else {
                fileName = attachment.mediaInfo.fileName;
            }
            if (fileName != null) {
                // Keeps only the last path element, so a name like a/b/c.pdf becomes c.pdf.
                fileName = new File(fileName).getName();
            }
        }
        context = Messaging.getInstance().getApplication();
    }

    /**
     * Returns true only when the canonical parent of file is the canonical dir itself, so names
     * that resolve elsewhere or into a subfolder fail; an IOException during resolution also
     * returns false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(dir.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public Void doInBackground(Void... p) {
        HashMap<String, String> params = new HashMap<String, String>();
        // fileid goes in the body params and the rest as query parameters, passed separately to
        // ImApiRequest.getUrl.
        params.put("fileid", attachment.mediaInfo.fileId);

        HashMap<String, String> getParams = new HashMap<String, String>();
        getParams.put("filename", TextFormat.urlEncode(attachment.mediaInfo.fileName));
        getParams.put("download", "1");
        // 1 marks a playable voice clip, 0 anything else.
        getParams.put("attachmentType", attachment.isPlayable() ? "1" : "0");

        // For a sent attachment whose recipient domain is not local, the request names the domain
        // DomainManager resolves for it.
        if (attachment.isOutgoing) {
            String domain = attachment.recipient;
            if (!DomainManager.companion.isLocalDomain(context, domain)) {
                String alternative = DomainManager.companion.getDomain(context, domain);
                getParams.put("domain", alternative);
            }
        }

        String url = ImApiRequest.getUrl(context, ImApiRequest.ImApiRequestType.AttachmentDownload, getParams, params);

        downloadSucceeded = false;

        // The received folder is the default; playable files, complete images and videos each get
        // their own folder, checked in that order.
        File storageDir = FileUtil.getReceivedDirectory();
        if (attachment.isPlayable()) {
            storageDir = FileUtil.getVoiceClipDirectory();
        } else if (attachment.isImage() && attachment.isComplete()) {
            storageDir = FileUtil.getImagesDirectory();
        } else if (attachment.isVideo()) {
            storageDir = FileUtil.getVideosDirectory();
        }
        File outputFile = new File(storageDir, fileName);
        int fileNo = 0;

        // Stops before any file is created when the joined path does not sit directly in
        // storageDir.
        if (!isInsideDirectory(storageDir, outputFile)) {
            Logger2.b("Invalid attachment file name");
            return null;
        }

        try {

            // Find a file name that is not taken yet.
            while (outputFile.exists()) {
                // The first dot-separated piece is the base and the last is the extension, so if
                // report.pdf exists the next candidate is report_ plus AppUtils.padTwoDigits(1)
                // plus .pdf; fileNo keeps counting across passes.
                String[] splitted = outputFile.getName().split("\\.");
                String baseName = splitted[0];
                fileNo++;
                String padded = AppUtils.padTwoDigits(fileNo);
                String newName = baseName + "_" + padded + "." + splitted[splitted.length - 1];
                outputFile = new File(storageDir, newName);
            }

            if (!outputFile.exists()) {
                // Creating the empty file reserves the name before the request; the 404, 401 and
                // exception paths delete it again.
                outputFile.createNewFile();
                URL u = new URL(url);
                HttpURLConnection con = (HttpURLConnection) u.openConnection();

                String token = Messaging.getInstance().getServerConfig().getToken();

                con.setRequestMethod("GET");
                con.setRequestProperty("User-Agent", SessionManager.getUserAgent(context));
                con.setRequestProperty("X-frSIP-App-Token", token);

                con.setUseCaches(false);
                con.setConnectTimeout(150000);
                con.setReadTimeout(150000);
                int status = con.getResponseCode();
                Logger2.b(status + " - " + con.getResponseMessage());
                // Neither 404 nor 401 sets downloadSucceeded.
                if (status == 404) {
                    outputFile.delete();
                    return null;
                } else if (status == 401) {
                    // doInBackground runs off the main thread, so the toast is posted to the main
                    // looper; the token is then cleared and a local sign-out broadcast is sent.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Token is expired. Please sign in again.", Toast.LENGTH_LONG).show());
                    Messaging.getInstance().getServerConfig().clearToken();
                    Intent i = new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    outputFile.delete();
                    return null;
                }
                int contentLength = con.getContentLength();
                DataInputStream stream = new DataInputStream(con.getInputStream());
                DataOutputStream fos = new DataOutputStream(new FileOutputStream(outputFile));
                byte[] buffer = new byte[8192];

                int length;
                long total = 0;
                while ((length = stream.read(buffer)) != -1) {
                    total += length;
                    // Percentages are published only for files that are neither voice clips nor
                    // images, and only when the server gave a length; 4096 of 16384 bytes gives
                    // 25.
                    if (contentLength > 0 && !attachment.isPlayable() && !attachment.isImage()) {
                        int progress = (int) ((total * 100) / contentLength);
                        publishProgress(progress);
                    }
                    fos.write(buffer, 0, length);

                }
                fos.flush();
                fos.close();
                stream.close();
            }


            downloadSucceeded = true;

            ChatMessageStore store = ChatMessageStore.getInstance(Messaging.getInstance().getApplication());

            // The stored copy and the in-memory attachment both get the file, so readers of either
            // one see it.
            Message2 msg = store.getMessage(attachment.messageId);
            // Images are recorded as the preview file and passed to the media scanner.
            if (msg.isImage()) {
                msg.mediaInfo.previewFile = outputFile;
                attachment.mediaInfo.previewFile = outputFile;
                FileUtil.scanMediaFile(Messaging.getInstance().getApplication(), outputFile);
            } else {
                msg.mediaInfo.localFile = outputFile;
                attachment.mediaInfo.localFile = outputFile;

                // Non-image files are media-scanned only when their path contains the video folder
                // name.
                if(msg.mediaInfo.localFile.getPath().contains(FileUtil.getVideoFolderName())){
                    FileUtil.scanMediaFile(Messaging.getInstance().getApplication(), outputFile);
                }

                if(msg.isPlayable()){
                    // For playable messages attachmentUrl holds the duration read from the saved
                    // file.
                    msg.attachmentUrl = FileUtil.getAudioDuration(Messaging.getInstance().getApplication(), outputFile);
                    attachment.attachmentUrl = FileUtil.getAudioDuration(Messaging.getInstance().getApplication(), outputFile);
                }
            }
            store.updateMessage(msg);

        } catch (Throwable t) {
            // Any exception from the request, the copy or the store update ends here and deletes
            // the output file.
            Logger2.b(t, "Throwable occured");
            outputFile.delete();
        }


        return null;
    }

    @Override
    public void onPostExecute(Void p) {
        onDownloadFinished(p);
    }

    public void onDownloadFinished(Void p) {
        Logger2.b("Finished downloading file. result = " + downloadSucceeded);

        // Undoes the pause set in onPreExecute.
        attachment.mediaInfo.paused = false;

        Messaging.getInstance().getMessageCounts().remove(attachment.messageId);

        Intent intent;
        // fetchFinished selects the chat-log fetch action instead of the attachment-finished
        // action.
        if (fetchFinished) {
            intent = new Intent("com.welsanor.messaging.chat.log.did.fetch");
        } else {
            intent = new Intent("attachmentDownloadFinished");
        }
        LocalBroadcastManager.getInstance(Messaging.getInstance().getApplication()).sendBroadcast(intent);
    }

    @Override
    public void onPreExecute() {
        // Runs on the main thread before doInBackground; updateProgress(0) passes the throttle on
        // this first call and stores 0, so the count map has an entry when later updates read it.
        attachment.mediaInfo.paused = true;
        updateProgress(0);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);

        // Broadcasts when more than 500 ms passed since the last one, or when progress reaches 100
        // while the stored value is below 100, so the final 100 is not throttled away; 60 arriving
        // 200 ms after the last send is skipped.
        if (System.currentTimeMillis() - lastProgressTime > 500 || (progress[0] >= 100 && Messaging.getInstance().getMessageCounts().get(attachment.messageId) < 100)) {
            lastProgressTime = System.currentTimeMillis();
            Intent intent = new Intent("attachmentUpdate");
            intent.putExtra("com.welsanor.hkbu.message.id", attachment.messageId);
            intent.putExtra("attachmentProgress", progress[0]);
            // The percentage is also kept in the shared count map under the message id.
            Messaging.getInstance().getMessageCounts().put(attachment.messageId, progress[0]);

            LocalBroadcastManager.getInstance(Messaging.getInstance().getApplication()).sendBroadcast(intent);

        }
    }
}
