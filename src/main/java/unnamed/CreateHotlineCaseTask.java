/*
 * Asks the server over HTTP to create a hotline case and, when the server reports success, sends
 * the case extension as XMPP chat messages. doInBackground posts a multipart form with the stored
 * credentials, version, student id and hotline id. It reads the JSON reply's success flag into
 * caseCreated and on success messages each recipient and then the user's own bare JID.
 * onPostExecute shows a failure toast whenever caseCreated is false.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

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
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CreateHotlineCaseTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    public String studentSsoId;
    public String ssoId;
    public String hotlineId;
    public XMPPConnection connection;
    public HotlineExtension caseExtension;
    public boolean caseCreated;
    public ArrayList<Participant> recipients;

    public CreateHotlineCaseTask(Context context, ArrayList<Participant> recipients, String studentSsoId, XMPPConnection connection, String hotlineId, HotlineExtension caseExtension) {
        this.context = context;
        this.recipients = recipients;
        this.connection = connection;
        this.hotlineId = hotlineId;
        this.studentSsoId = studentSsoId;
        this.ssoId = studentSsoId;
        this.caseExtension = caseExtension;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The endpoint is built from the stored profile address.
        String domain = ProfileStore.getAddress(context);
        String uri = "https://" + domain + "/im/api_HTTP.php";
        // Packets go through the connection from Messaging, not through the connection field.
        XMPPConnection conn = Messaging.getConnection(context);

        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpParams httpParameters = httpClient.getParams();

            // The connect and socket timeouts are both 1000000 ms.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 1000000);
            HttpConnectionParams.setSoTimeout(httpParameters, 1000000);

            HttpPost httpPost = new HttpPost(uri);
            // The progress listener does nothing; ProgressBody serves only as the multipart
            // container here.
            ProgressBody multipartEntity = new ProgressBody(
                    new ProgressBody.ProgressListener() {
                        @Override
                        public void onProgress(long progress) {
                        }
                    }
            );
            Charset chars = Charset.forName("UTF-8");

            // The form fields are the action, the stored username and password, the app version,
            // the student sso id and the hotline id.
            multipartEntity.addPart(new ContentPart("action",
                    new StringContentBody("createHotlineCase", chars)));
            multipartEntity.addPart(new ContentPart("username",
                    new StringContentBody(ProfileStore.getUsername(context), chars)));
            multipartEntity.addPart(new ContentPart("password",
                    new StringContentBody(ProfileStore.getPassword(context), chars)));
            multipartEntity.addPart(new ContentPart("version",
                    new StringContentBody(Messaging.getInstance().getServerConfig().getVersionName(), chars)));
            multipartEntity.addPart(new ContentPart("student_ssoid",
                    new StringContentBody(ssoId, chars)));
            multipartEntity.addPart(new ContentPart("hotline_id",
                    new StringContentBody(hotlineId, chars)));

            httpPost.setEntity(multipartEntity);

            HttpResponse response = httpClient.execute(httpPost);
            int responseStatus = response.getStatusLine().getStatusCode();
            // Any other status leaves caseCreated at its default false, so the failure toast
            // shows.
            if (responseStatus == 200) {
                StringBuilder json = new StringBuilder();
                String jsonLine = EntityUtils.toString(response.getEntity());
                Logger2.e("json is " + jsonLine);
                json.append(jsonLine);
                JSONTokener tokener = new JSONTokener(json.toString());
                JSONObject object = new JSONObject(tokener);
                // The JSON success field alone decides the result.
                caseCreated = object.getBoolean("success");

                if(caseCreated){
                    Participant participant;
                    // Each recipient gets a separate chat message carrying the same case
                    // extension.
                    for(int i=0;i<recipients.size();i++){

                        participant = recipients.get(i);
                        Message message = new Message(participant.vCard.getJabberId(), Message.Type.chat);

                        //Having the case extension.
                        message.addExtension(caseExtension);
                        conn.sendPacket(message);

                    }

                    // Also send the case to the own account.
                    Message studentMessage = new Message(Messaging.getInstance().getBareJid(context), Message.Type.chat);
                    studentMessage.addExtension(caseExtension);

                    // The own copy is marked with an OutgoingExtension whose target is empty.
                    studentMessage.addExtension(new OutgoingExtension(""));
                    conn.sendPacket(studentMessage);

                }

            }
        } catch (Throwable t) {
            // Network, HTTP, JSON and sending failures all end here without rethrowing. caseCreated
            // is set to false so onPostExecute shows the failure toast.
            caseCreated = false;
            // Network, HTTP, JSON and send failures are all logged here, and none of them is
            // rethrown.
            Logger2.b(t, "Thowable occured ");
        } finally {
            // The client's connection manager is shut down whether or not the request succeeded.
            httpClient.getConnectionManager().shutdown();
        }

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        showCreateFailure(result);
    }

    public void showCreateFailure(Void out) {
        // Runs on the main thread; a created case shows nothing.
        if (!caseCreated)
            Toast.makeText(context, context.getResources().getString(AppResources.StringResources.hotline_case_create_failed), Toast.LENGTH_LONG).show();
    }
}
