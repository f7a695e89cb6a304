/*
 * Builds the status editor screen in code and saves the edited status to a numbering-plan server
 * over a plain socket. Every edit goes straight into the shared StatusManagerNew.currentStatus.
 * The name and description watchers write its fields, and the two step lists are backed by the
 * steps of its routings "0" and "1", so adding a step appends to that list before
 * StepDetailActivity opens. A save runs on a background task: requestSaveStatus builds an XML
 * request with toXml, encrypts it with AES, sends it hex-encoded and decrypts the one-line reply.
 * On success the statuses are reloaded through SettingsActivity.fetchStatusFromServer, then the UI
 * thread navigates, and saveTask keeps a second save from starting meanwhile.
 */
package org.linphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.ActivityTarget;
import unnamed.AppResources3;
import unnamed.BaseFragment2;
import unnamed.HexCodec;
import unnamed.ProfileStore;
import unnamed.Routing;
import unnamed.StatusProfile;
import unnamed.StatusStep;
import unnamed.StepsAdapter2;

/**
 * Edits one of the user's statuses (ActivityTarget.FRSIPSTATUSEDITOR): StatusManagerNew.currentStatus,
 * a copy of the chosen entry of SettingsActivityNew.myStatuses, or a new status added at
 * StatusManagerNew.selectedIndex. A status has a name, a description and two lists of steps: its
 * routing "0" (what happens to a call) and routing "1" (the same when the user is busy). Steps are
 * edited in StepDetailActivity, which saves the status itself through requestSaveStatus.
 *
 * Saving sends the status to the numbering-plan server ("addMyStatus" for a new one, else
 * "setMyStatus"), then reloads the statuses and leaves the screen, or moves to the screen that
 * saveAndNavigate names. Only statuses the user owns can be changed.
 */
public class StatusEditorNew extends BaseFragment2 {

    /**
     * Values of Routing.type that getRouting looks up for the two step lists.
     */
    static final String PRIMARY_ROUTING = "0";
    static final String BUSY_ROUTING = "1";
    /**
     * isEditable compares StatusProfile.createdBy with this value, ignoring case.
     */
    static final String USER_OWNER = "user";
    /** The legacy protocol's key placeholder, as the other requests of this protocol use it. */
    private static final String KEY = "AES_KEY_PLACEHOLDER";
    /**
     * Server port and connect timeout in milliseconds for requestSaveStatus; the timeout covers
     * connecting only, not waiting for the reply.
     */
    private static final int PORT = 13134;
    private static final int CONNECT_TIMEOUT = 15000;

    /**
     * Adapters over the steps of routings "0" and "1"; each is null when its routing was not
     * found, which onResume allows for.
     */
    private StepsAdapter2 primaryAdapter;
    private StepsAdapter2 busyAdapter;
    private Button saveButton;
    /**
     * The running save, or null; startSave refuses to start another while it is set, and
     * onPostExecute clears it.
     */
    private SaveStatusTask saveTask;

    /**
     * The routing of the edited status with the given type ("0" or "1"); routing "1" is added when
     * the status has none.
     */
    public static Routing getRouting(String statusId) {
        // Looks the routing up in whatever status is current at call time, so the result follows
        // any later change of currentStatus.
        return SettingsActivityNew.findRouting(StatusManagerNew.currentStatus, statusId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        StatusProfile status = StatusManagerNew.currentStatus;
        // A status the user does not own is shown read-only: both fields, the add buttons and save
        // are disabled.
        boolean editable = isEditable(status);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, e.g. 32 px at density 2.0.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        EditText nameField = new EditText(context);
        nameField.setHint(AppResources3.StringRes.status_name);
        nameField.setEnabled(editable);
        root.addView(nameField);

        EditText descriptionField = new EditText(context);
        descriptionField.setHint(AppResources3.StringRes.status_description);
        descriptionField.setEnabled(editable);
        root.addView(descriptionField);

        TextView summary = new TextView(context);
        root.addView(summary);

        // Both lists get the same summary view through their adapters.
        primaryAdapter = addStepList(root, context, AppResources3.StringRes.status_steps, PRIMARY_ROUTING, summary, editable);
        busyAdapter = addStepList(root, context, AppResources3.StringRes.status_busy_steps, BUSY_ROUTING, summary, editable);

        saveButton = new Button(context);
        saveButton.setText(AppResources3.StringRes.save);
        saveButton.setEnabled(editable);
        root.addView(saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSaveTask();
            }
        });

        // The fields are filled before the watchers are attached, so this initial setText neither
        // writes back nor clears isEditingExisting.
        if (status != null) {
            nameField.setText(status.name);
            descriptionField.setText(status.description);
        }
        nameField.addTextChangedListener(new FieldWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each change is written into the shared status at once and clears
                // isEditingExisting; a successful save sets it back to true.
                if (StatusManagerNew.currentStatus != null) {
                    StatusManagerNew.currentStatus.name = s.toString();
                    StatusManagerNew.isEditingExisting = false;
                }
            }
        });
        descriptionField.addTextChangedListener(new FieldWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (StatusManagerNew.currentStatus != null) {
                    StatusManagerNew.currentStatus.description = s.toString();
                    StatusManagerNew.isEditingExisting = false;
                }
            }
        });
        return root;
    }

    /** A heading, the steps of one routing and the button that adds a step to it. */
    private StepsAdapter2 addStepList(LinearLayout root, Context context, int title, final String routingType,
                                      TextView summary, boolean editable) {
        TextView heading = new TextView(context);
        heading.setText(title);
        root.addView(heading);

        Routing routing = getRouting(routingType);
        StepsAdapter2 adapter = null;
        if (routing != null) {
            ListView list = new ListView(context);
            // The adapter gets routing.steps itself, so steps added by addStep or changed by the
            // step editor appear after notifyDataSetChanged.
            adapter = new StepsAdapter2(context, routing.steps, routingType, summary);
            list.setAdapter(adapter);
            root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        Button addStep = new Button(context);
        addStep.setText(AppResources3.StringRes.add_step);
        // Disabled when the routing is missing, since addStep would find nothing to append to.
        addStep.setEnabled(editable && routing != null);
        root.addView(addStep);
        addStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addStep(routingType);
            }
        });
        return adapter;
    }

    /**
     * Appends a step (numbered after the last) to the routing and opens it in the step editor,
     * which writes it back in place at its index.
     */
    private void addStep(String routingType) {
        Routing routing = getRouting(routingType);
        if (routing == null) {
            return;
        }
        StatusStep step = new StatusStep();
        // Indices are 1-based strings: in a routing with 3 steps the new step gets index "4".
        step.index = String.valueOf(routing.steps.size() + 1);
        // The step joins the list before it is edited, so the status already holds it when the
        // step editor saves.
        routing.steps.add(step);
        // The legacy step editor reads its list and step from these statics; editingStep is a
        // separate StatusStep built from the one in the list, and isNewStatus is mirrored into
        // StatusManager.
        StatusManager.selectedStepList = routing.steps;
        StepsActivity.selectedStep = step;
        StepsActivity.editingStep = new StatusStep(step);
        StatusManager.isNewStatus = StatusManagerNew.isNewStatus;
        StatusManagerNew.isEditingExisting = false;
        startActivity(new Intent(getActivity(), StepDetailActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The step editor changes the routings while this screen is hidden.
        if (primaryAdapter != null) {
            primaryAdapter.notifyDataSetChanged();
        }
        if (busyAdapter != null) {
            busyAdapter.notifyDataSetChanged();
        }
    }

    /** Saves the status, then leaves the screen. */
    public void startSaveTask() {
        startSave(null, null, false);
    }

    /** Saves the status, then shows target (with args) instead of going back. */
    public void saveAndNavigate(ActivityTarget target, Bundle args, boolean disableAnim) {
        startSave(target, args, disableAnim);
    }

    private void startSave(ActivityTarget target, Bundle args, boolean disableAnim) {
        // Ignores a tap while a save runs, a detached fragment and a missing status.
        if (saveTask != null || getActivity() == null || StatusManagerNew.currentStatus == null) {
            return;
        }
        // A blank name stops here with a message and no request is sent.
        if (StatusManagerNew.currentStatus.name.trim().length() == 0) {
            showMessage(getString(AppResources3.StringRes.enter_new_status_name));
            return;
        }
        // The task keeps the application context, which stays valid for the network work even if
        // the activity goes away; the thread pool executor lets it run beside other AsyncTasks
        // instead of queuing behind them.
        saveTask = new SaveStatusTask(getActivity().getApplicationContext(), target, args, disableAnim);
        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class SaveStatusTask extends AsyncTask<Void, Void, Integer> {
        private final Context context;
        private final ActivityTarget target;
        private final Bundle args;
        private final boolean disableAnim;

        SaveStatusTask(Context context, ActivityTarget target, Bundle args, boolean disableAnim) {
            this.context = context;
            this.target = target;
            this.args = args;
            this.disableAnim = disableAnim;
        }

        @Override
        protected void onPreExecute() {
            // Stays disabled during the request; onPostExecute enables it again only if the status
            // is still editable.
            saveButton.setEnabled(false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The save and the reload both block this background thread; the reload runs only when
            // the save returned 0, and the task's result is the save's alone.
            int result = requestSaveStatus(ProfileStore.getUsername(context), ProfileStore.getPassword(context),
                    ProfileStore.getAddress(context));
            if (result == 0) {
                SettingsActivity.fetchStatusFromServer(context);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleared first, so a new save can start even if the fragment is gone.
            saveTask = null;
            // A detached fragment has no activity or resources to use, so nothing else runs.
            if (!isAdded()) {
                return;
            }
            saveButton.setEnabled(isEditable(StatusManagerNew.currentStatus));
            if (result != 0) {
                showMessage(getString(AppResources3.StringRes.message_add_status_not_success));
                return;
            }
            // The status now exists on the server, so it is no longer treated as new.
            StatusManagerNew.isNewStatus = false;
            StatusManagerNew.isEditingExisting = true;
            RootMainActivity activity = (RootMainActivity) getActivity();
            if (target != null) {
                activity.showFragmentWithOptions(target, args, disableAnim);
            } else {
                // Set before goBack so the activity treats the changes as confirmed when this
                // screen closes.
                activity.unsavedChangesConfirmed = true;
                getNavigator().goBack();
            }
        }
    }

    /**
     * Sends StatusManagerNew.currentStatus to the numbering-plan server at url and waits for the
     * answer. Returns 0 when the server answers "ok", 1 otherwise. Runs on the calling thread.
     */
    public static int requestSaveStatus(String username, String password, String url) {
        StatusProfile status = StatusManagerNew.currentStatus;
        // Without a status or a server address nothing is sent and the result is 1.
        if (status == null || url == null || url.trim().isEmpty()) {
            return 1;
        }
        // A status with no id is new to the server and goes as "addMyStatus"; otherwise
        // "setMyStatus" updates the one with that id.
        String action = status.id == null || status.id.isEmpty() ? "addMyStatus" : "setMyStatus";
        // User, password and status fields are escaped. toXml runs here, before the try, so
        // status.rules, each routing's steps and each step's settings must be non-null.
        String request = "<?xml version=\"1.0\"?><request><auth><user>" + escape(username) + "</user><password>"
                + escape(password) + "</password></auth><action><name>" + action + "</name><data>"
                + toXml(status) + "</data></action></request>";
        Socket socket = new Socket();
        try {
            // The AES key is always 16 bytes: at most 16 of KEY's UTF-8 bytes are copied, and a
            // shorter key leaves the rest zero (a 10-byte key fills 10 and leaves 6).
            byte[] keyBytes = new byte[16];
            byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(key, 0, keyBytes, 0, Math.min(key.length, keyBytes.length));
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // CBC with PKCS5 padding and a fixed 16-byte IV; the same IV is used again below to
            // decrypt the reply.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(new byte[16]));
            // The ciphertext travels hex-encoded inside <request><encrypt>…</encrypt></request>.
            String sentence = "<request><encrypt>"
                    + HexCodec.encode(cipher.doFinal(request.getBytes(StandardCharsets.UTF_8))) + "</encrypt></request>";

            // url is taken as a host name or address, with surrounding spaces removed.
            socket.connect(new InetSocketAddress(url.trim(), PORT), CONNECT_TIMEOUT);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // writeBytes sends only the low byte of each char, which is enough because the
            // sentence is tags and hex digits only.
            out.writeBytes(sentence);
            out.flush();
            // The reply must arrive as one line, ended by a line break or the end of the stream;
            // with no read timeout set, readLine waits until then.
            String line = in.readLine();
            if (line == null || !line.contains("<encrypt>")) {
                return 1;
            }
            // Takes the hex between the tags, e.g. "ABCD" from "<x><encrypt>ABCD</encrypt></x>"; a
            // missing closing tag makes substring throw, and the catch returns 1.
            String hex = line.substring(line.indexOf("<encrypt>") + "<encrypt>".length(), line.indexOf("</encrypt>"));
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(new byte[16]));
            String reply = new String(cipher.doFinal(HexCodec.decode(hex)), StandardCharsets.UTF_8);
            // Success only when the decrypted reply contains <result>ok</result>.
            return reply.contains("<result>ok</result>") ? 0 : 1;
        } catch (Exception e) {
            return 1;
        } finally {
            // Runs on every path out of the try, including the early return when the reply has no
            // <encrypt>.
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The status in the form the server lists it: id, name, description and its routings, each
     * with its steps (dial settings or a voicemail greeting).
     */
    static String toXml(StatusProfile status) {
        StringBuilder xml = new StringBuilder("<myStatus><id>").append(escape(status.id)).append("</id><name>")
                .append(escape(status.name)).append("</name><description>").append(escape(status.description))
                .append("</description>");
        // Every routing is written with its type, so both "0" and "1" reach the server.
        for (Routing routing : status.rules) {
            xml.append("<routing><type>").append(escape(routing.type)).append("</type>");
            for (StatusStep step : routing.steps) {
                xml.append("<step><index>").append(escape(step.index)).append("</index>");
                // A step whose voicemail is enabled ("yes", in any case) sends only its greeting;
                // any other step sends its ring settings instead.
                if ("yes".equalsIgnoreCase(step.voicemailSettings.enabled)) {
                    xml.append("<greeting>").append(escape(step.voicemailSettings.greeting)).append("</greeting>");
                } else {
                    xml.append("<ringTime>").append(escape(step.ringSettings.ringTime)).append("</ringTime>")
                            .append("<callScreening>").append(escape(step.ringSettings.callScreening)).append("</callScreening>")
                            .append("<mobile>").append(escape(step.ringSettings.mobile)).append("</mobile>");
                    // Each extra number becomes its own <otherNum> element, in list order.
                    for (String number : step.ringSettings.otherNumbers) {
                        xml.append("<otherNum>").append(escape(number)).append("</otherNum>");
                    }
                    xml.append("<deskAndSoft>").append(escape(step.ringSettings.deskphone)).append("</deskAndSoft>");
                }
                xml.append("</step>");
            }
            xml.append("</routing>");
        }
        return xml.append("</myStatus>").toString();
    }

    static boolean isEditable(StatusProfile status) {
        // A null status, or a creator other than "user" in any case, means read-only.
        return status != null && USER_OWNER.equalsIgnoreCase(status.createdBy);
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getString(AppResources3.StringRes.confirm_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        // & is replaced first so the & of &lt; and &gt; is not escaped again: "a<b&c" becomes
        // "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Leaves only afterTextChanged for the field listeners to implement.
     */
    private abstract static class FieldWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
