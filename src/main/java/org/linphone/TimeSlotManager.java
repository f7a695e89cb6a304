/*
 * Provides a settings screen that lists time slots in a reorderable priority list and uploads the
 * edited assignments to a server. onCreateView snapshots the shared SettingsActivityNew.matchings
 * into editedSlots so Cancel can put that list back, and wires an adapter over
 * SettingsActivityNew.timeSlots. Finish starts a PriorityUploadTask, which walks matchings on a
 * background thread, builds an XML request per slot, AES-encrypts it, sends it over a socket and
 * checks the reply. Failures are collected in the static problemMessages list, which onPostExecute
 * turns into one dialog; on success it reloads the schedule instead.
 */
package org.linphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.AbstractLoginFragment;
import unnamed.ActivityTarget;
import unnamed.AppResources3;
import unnamed.BaseFragment2;
import unnamed.CaseInsensitiveMatcher;
import unnamed.ExtendedEntry;
import unnamed.HexCodec;
import unnamed.IntArrayMatcher;
import unnamed.ListItemCallback;
import unnamed.Option;
import unnamed.PrefixCriteria;
import unnamed.PriorityListAdapter;
import unnamed.PriorityMoveListener;
import unnamed.ProfileStore;
import unnamed.ResultCallback;
import unnamed.ScheduleLoader;
import unnamed.SearchRule;
import unnamed.StatusRecord;
import unnamed.SyncState;
import unnamed.TimeSlotOverviewFragment;

public class TimeSlotManager extends BaseFragment2 implements ResultCallback {

    /**
     * Bound to priorityAdapter in onCreateView; each row is a time slot from
     * SettingsActivityNew.timeSlots.
     */
    ListView priorityList = null;
    TextView cancelButton, finishButton;

    /**
     * Copies of the matchings taken when the view is created, so the Cancel button can assign them
     * back to SettingsActivityNew.matchings.
     */
    ArrayList<Option> editedSlots;
    PriorityListAdapter priorityAdapter;
    /**
     * Shared between the upload task and the dialog code: syncPriorities replaces it with a fresh
     * list, and onPostExecute reads it to choose between the problem dialog and the success path.
     */
    static ArrayList<String> problemMessages;
    public View rootView = null;

    /**
     * Forwards a drag-and-drop move from position a to position b to the adapter, then redraws the
     * list so the new order shows at once.
     */
    private final PriorityMoveListener swapListener = new PriorityMoveListener() {

        @Override
        public void moveItem(int a, int b) {

            // The check passes whenever priorityAdapter is non-null, so a move that arrives before
            // onCreateView has built the adapter is dropped.
            if (priorityAdapter instanceof PriorityListAdapter) {
                ((PriorityListAdapter) priorityAdapter).moveItem(a, b);
                priorityAdapter.notifyDataSetChanged();
            }
        }

    };

    // Hides the dragged row and its icon while it is moved, then restores them
    private final ListItemCallback dragListener = new ListItemCallback() {
        int savedBackgroundColor;
        int dragBackgroundColor = -535810032;

        // The row's background color is saved here before being overwritten, so onItemLongClick
        // can restore it.
        @Override
        public void onItemClick(View view) {
            view.setVisibility(View.INVISIBLE);
            savedBackgroundColor = view.getDrawingCacheBackgroundColor();
            ((LinearLayout) view).setBackgroundColor(-535810032);
            ImageView icon = (ImageView) view.findViewById(AppResources3.IdRes.ImageView01);
            if (icon != null) {
                icon.setVisibility(View.INVISIBLE);
            }
        }

        // Restores the state onItemClick changed; it relies on onItemClick having run first, or
        // savedBackgroundColor is still 0.
        @Override
        public void onItemLongClick(View view) {
            view.setVisibility(View.VISIBLE);
            ((LinearLayout) view).setBackgroundColor(savedBackgroundColor);
            ImageView icon = (ImageView) view.findViewById(AppResources3.IdRes.ImageView01);
            if (icon != null) {
                icon.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onScroll(int firstVisibleItem, int visibleItemCount, ListView listView) {
        }
    };

    /**
     * onCreateView has already set priorityAdapter by the time onResume runs, so the refresh below
     * picks up any time slot edits made while the screen was hidden.
     */
    @Override
    public void onResume() {
        super.onResume();

        priorityAdapter.notifyDataSetChanged();

        ((RootMainActivity) getActivity()).selectSettingsTab();
    }

    @Override
    public void run() {
    }

    @Override
    public void onResult(Void v) {
    }

    /**
     * Builds the view, snapshots the matchings, sets up the list and both buttons, and picks a
     * default selection when nothing is selected yet.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootView = inflater.inflate(unnamed.AppResources3.LayoutRes.activity_timeslot_manager, container, false);
        // Each entry is wrapped in a new Option built from the current one; if matchings is null
        // or empty, editedSlots stays empty.
        editedSlots = new ArrayList<Option>();
        if (SettingsActivityNew.matchings != null && SettingsActivityNew.matchings.size() > 0) {
            for (int z = 0; z < SettingsActivityNew.matchings.size(); z++) {
                editedSlots.add(new Option(SettingsActivityNew.matchings.get(z)));
            }
        }
        priorityList = (ListView) rootView.findViewById(AppResources3.IdRes.prioritylist);

        // Initializing the priority list adapter
        priorityAdapter = new PriorityListAdapter(
                getActivity(),
                SettingsActivityNew.timeSlots, new PriorityListAdapter.RefreshCallback() {
                    // Called by the adapter when its data changes; it opens the time slot editor
                    // through the activity.
                    @Override
                    public void onDataChanged() {

                        ((RootMainActivity) getActivity()).showFragmentWithOptions(ActivityTarget.TIMESLOTEDITOR, null, false);
                    }
                });


        // From here on the list shows SettingsActivityNew.timeSlots; swapListener reaches this
        // same adapter when rows are moved.
        priorityList.setAdapter(priorityAdapter);

        cancelButton = (TextView) rootView.findViewById(AppResources3.IdRes.cancelOperation);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Puts the snapshot taken in onCreateView back, dropping edits made to the
                    // shared matchings on this screen.
                    SettingsActivityNew.matchings = editedSlots;
                    getNavigator().goBack();
                    // A second goBack is done only when the adapter has a selected item and the
                    // activity reports it is ready, so the screen beneath is left as well.
                    if ((PriorityListAdapter.selectedItem != null) && (((RootMainActivity) getActivity()).isApplicationReady()))
                    {
                        getNavigator().goBack();
                    }
                    // Clears the shared busy flag and marks the activity so its own back handling
                    // does not prompt about unsaved changes.
                    operationActive = false;
                    ((RootMainActivity) getActivity()).unsavedChangesConfirmed = true;
                    ((RootMainActivity) getActivity()).backPressedFromEditor = true;
                }

            });
        }


        finishButton = (TextView) rootView.findViewById(AppResources3.IdRes.finishOperation);

        if (finishButton != null) {
            finishButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // From Honeycomb on, executeOnExecutor runs the task on the thread pool so it
                    // starts without waiting behind other AsyncTasks; older platforms use plain
                    // execute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new PriorityUploadTask(TimeSlotManager.this, v).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    } else {
                        new PriorityUploadTask(TimeSlotManager.this, v).execute();
                    }
                }

            });
        }

        // On first display with no selection, the first time slot becomes the selected position,
        // but only if the activity is ready and timeSlots is non-empty.
        if (((RootMainActivity) getActivity()).isApplicationReady() && SettingsActivityNew.timeSlots != null && SettingsActivityNew.timeSlots.size() > 0 && PriorityListAdapter.selectedItem == null)
        {
            PriorityListAdapter.selectedPosition = 0;
            operationActive = false;
        }
        return rootView;
    }

    /**
     * Shows a dialog that cannot be dismissed by back or an outside tap; the OK button is the only
     * exit, and with finishAfter true it also navigates back from the fragment.
     */
    public static void showMessageDialog(final BaseFragment2 fragment, String message, final boolean finishAfter) {
        AlertDialog alertDialog = new AlertDialog.Builder(fragment.getActivity()).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(fragment.getString(AppResources3.StringRes.message_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finishAfter) fragment.getNavigator().goBack();
            }
        });
        alertDialog.show();
    }

    /**
     * Linear search of SettingsActivityNew.timeSlots for a record whose id equals slotid exactly;
     * returns the first match or null. A null slotid throws NullPointerException, as does a null
     * timeSlots list.
     */
    public static StatusRecord findTimeSlot(String slotid) {
        for (int c = 0; c < SettingsActivityNew.timeSlots.size(); c++) {
            if (slotid.compareTo(SettingsActivityNew.timeSlots.get(c).id) == 0) {
                return SettingsActivityNew.timeSlots.get(c);
            }
        }
        return null;
    }

    /**
     * Creates a ScheduleLoader for the given callback and starts it at once; the call returns
     * without waiting for the load.
     */
    public static void loadTimeSlots(Context context, final ResultCallback callback) {


        ScheduleLoader loader = ScheduleLoader.create(context, callback);
        loader.start();
    }

    /**
     * Static flag shared by all instances; cleared on Cancel and when onCreateView picks the
     * default selection.
     */
    public static boolean operationActive = false;


    /**
     * Runs syncPriorities off the UI thread, disabling the triggering button for the duration and
     * reporting the outcome in a dialog when it ends.
     */
    public static class PriorityUploadTask extends AsyncTask<Void, Void, Void> {
        BaseFragment2 activity;
        View button;
        /**
         * Set by syncPriorities to the matching being processed; the three send methods read it,
         * so it must be assigned before each send call.
         */
        Option currentSlot;
        private Context context;

        /**
         * The context is captured now, on the UI thread, because the send methods on the
         * background thread need it for stored credentials and the server address.
         */
        public PriorityUploadTask(BaseFragment2 fragment, View button) {
            super();
            activity = fragment;
            this.button = button;
            context = fragment.getActivity();
        }


        /**
         * Sends one or two requests per matching, chosen by its flags, and records a localized
         * message for each matching whose requests fail.
         */
        void syncPriorities() {

            if (SettingsActivityNew.matchings == null) return;
            problemMessages = new ArrayList<String>();
            for (int z = 0; z < SettingsActivityNew.matchings.size(); z++) {
                currentSlot = SettingsActivityNew.matchings.get(z);
                {
                    // Selected and visible, or disabled, gets a full time slot update plus a
                    // priority update. Example: selected=false, hidden=false, enabled=true fails
                    // this test and the next one, so nothing is sent for that entry.
                    if ((SettingsActivityNew.matchings.get(z).selected && !SettingsActivityNew.matchings.get(z).hidden) || !SettingsActivityNew.matchings.get(z).enabled) {

                        int timeSlotResult = sendTimeSlotUpdate();
                        int priorityResult = sendPriorityUpdate();

                        // Each send returns 0 on success and 1 on failure, so a sum above 0 means
                        // at least one of the two requests failed.
                        if (timeSlotResult + priorityResult > 0) {
                            // The message names the slot by its record's toString, or by the
                            // unknown-period text with currentSlot.name when findTimeSlot finds no
                            // record.
                            problemMessages.add(String.format(activity.getString(AppResources3.StringRes.message_assigning_priority_unsuccessful), findTimeSlot(currentSlot.name) == null ? String.format(activity.getString(AppResources3.StringRes.unknown_timeperiod), "" + currentSlot.name) : findTimeSlot(currentSlot.name).toString()));
                        }
                    } else {
                        // Hidden and not selected is reached only for enabled entries; it re-sends
                        // the slot definition without a matching status id. Selected and hidden
                        // together falls through with no request.
                        if (SettingsActivityNew.matchings.get(z).hidden && !SettingsActivityNew.matchings.get(z).selected) {

                            int timeSlotResult = sendTimeSlotUpdateNoPriority();

                            if (timeSlotResult > 0) {
                                problemMessages.add(String.format(activity.getString(AppResources3.StringRes.message_unassigning_priority_unsuccessful), findTimeSlot(currentSlot.name) == null ? String.format(activity.getString(AppResources3.StringRes.unknown_timeperiod), "" + currentSlot.name) : findTimeSlot(currentSlot.name).toString()));
                            }
                        }
                    }
                }
            }

        }


        /**
         * Replaces & before < and > so the & in the entities added afterwards is not escaped a
         * second time; for example a<b&c becomes a&lt;b&amp;c. A null input returns null.
         */
        private static String escapeXml(String s) {
            if (s == null) return null;
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        /**
         * Sends a setTimeSlot request that carries the full slot definition together with the
         * matching status id; returns 0 when the server answers ok and 1 otherwise.
         */
        public int sendTimeSlotUpdate() {

            // The lookup matches currentSlot.name against record ids; if none is found, rec is
            // null and the first access below throws, which the catch turns into a return of 1.
            StatusRecord rec = findTimeSlot(currentSlot.name);
            int result = 0;
            boolean success = false;
            String stm = "";
            String stacktrace = "";
            try {
                // Name, id, owner_type and description come from decrypted fields of the record,
                // and only name and description go through escapeXml.
                String requestString = "<request><auth><user>" + ProfileStore.getUsername(context) + "</user><password>" + ProfileStore.getPassword(context) + "</password></auth><action><name>setTimeSlot</name><data><timeSlot><name>" + escapeXml(AbstractLoginFragment.decryptValue(rec.name)) + "</name><id>" + AbstractLoginFragment.decryptValue(rec.id) + "</id><owner_type>" + AbstractLoginFragment.decryptValue(rec.timezone) + "</owner_type><description>" + escapeXml(AbstractLoginFragment.decryptValue(rec.description)) + "</description>"
                        + "<matching_statusId>" + AbstractLoginFragment.decryptValue(currentSlot.value) + "</matching_statusId>"
                        ;
                // Each rule becomes a detail element whose child depends on the period type,
                // tested in order: once, yearly, monthly, weekly, daily. A period of any other
                // type gets a detail with only its name and desc.
                for (int i = 0; i < rec.entries.size(); i++) {
                    SearchRule entry = rec.entries.get(i);
                    requestString += "<detail><name>" + escapeXml(entry.name) + "</name><desc>" + escapeXml(entry.description) + "</desc>";
                    if (entry.period instanceof SyncState) {
                        SyncState c = (SyncState) entry.period;
                        requestString += "<once><once_start>" + c.startDate + " " + c.startTime + "</once_start><once_end>" + c.endDate + " " + c.endTime + "</once_end></once>";
                    } else if (entry.period instanceof CaseInsensitiveMatcher) {
                        CaseInsensitiveMatcher yc = (CaseInsensitiveMatcher) entry.period;
                        // Both dates are split on '-', so each needs at least two parts or the
                        // index below throws and the whole request fails with 1.
                        String[] s = yc.startDate.split("-");
                        String[] s2 = yc.endDate.split("-");
                        // Start and end parts are paired: startDate 03-15 and endDate 04-20 give
                        // month 03-04 and day 15-20.
                        String m1 = s[0] + "-" + s2[0];
                        String m2 = s[1] + "-" + s2[1];
                        requestString += "<yearly><month>" + m1 + "</month><day>" + m2 + "</day><time>" + yc.startTime + "-" + yc.endTime + "</time></yearly>";
                    } else if (entry.period instanceof ExtendedEntry) {
                        ExtendedEntry mc = (ExtendedEntry) entry.period;
                        requestString += "<monthly><mode>" + mc.priority + "</mode>";
                        // Mode 1 sends days[0]-days[1] as a range, mode 2 sends a list, and any
                        // other mode sends only the mode and time.
                        if (mc.priority == 1) {
                            requestString += "<day>" + mc.days[0] + "-" + mc.days[1] + "</day>";
                        } else if (mc.priority == 2) {

                            String d = "<daysbyappearence>";
                            // All days but the last are comma-joined and the last follows a colon:
                            // days {1,3,5} give 1,3:5 and a single day {2} gives :2. An empty
                            // array throws and the request fails.
                            for (int o = 0; o < mc.days.length - 1; o++) {
                                d += (o == 0 ? "" : ",") + mc.days[o];
                            }
                            d += ":" + mc.days[mc.days.length - 1];
                            d += "</daysbyappearence>";

                            requestString += d;
                        }

                        requestString += "<time>" + mc.startTime + "-" + mc.endTime + "</time></monthly>";
                    } else if (entry.period instanceof IntArrayMatcher) {
                        IntArrayMatcher wc = (IntArrayMatcher) entry.period;
                        String w = "<weekly><day>";
                        // Days are comma-joined with no leading comma: {1,2,3} gives 1,2,3.
                        for (int p = 0; p < wc.days.length; p++) {
                            w += (p == 0 ? "" : ",") + wc.days[p];
                        }
                        requestString += w;
                        requestString += "</day><time>" + wc.startTime + "-" + wc.endTime + "</time></weekly>";
                    } else if (entry.period instanceof PrefixCriteria) {


                        PrefixCriteria pc = (PrefixCriteria) entry.period;
                        requestString += "<daily><time>" + pc.startTime + "-" + pc.endTime + "</time></daily>";
                    }
                    requestString += "</detail>";
                }

                requestString += "</timeSlot></data></action></request>";
                // The key bytes are copied into a 16-byte array for AES-128: longer input is cut
                // at 16 bytes and shorter input leaves the rest of the new array as zero bytes.
                byte[] key = "REPLACE_WITH_KEY".getBytes("UTF-8");
                byte[] srcKey = new byte[16];
                System.arraycopy(key, 0, srcKey, 0, Math.min(key.length, srcKey.length));

                byte[] srcBuff = requestString.getBytes("UTF-8");

                SecretKeySpec skeySpec = new SecretKeySpec(srcKey, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                // The decrypt step below builds its IV the same way, so reply decryption mirrors
                // request encryption.
                byte[] ivBytes = new byte[16];
                IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
                byte[] destBuff = cipher.doFinal(srcBuff);
                // The ciphertext is hex-encoded so it can sit inside the XML wrapper as text.
                String encryptedRequest = "<request><encrypt>" + HexCodec.encode(destBuff) + "</encrypt></request>";
                String address = ProfileStore.getAddress(context);
                String port = "13134";
                // The server address comes from stored settings and is trimmed; the port is a
                // fixed string parsed to an int. The finally below closes the socket on every path
                // once it is open.
                Socket socket = new Socket(address.trim(), Integer.parseInt(port.trim()));
                try {
                DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
                DataInputStream inputStream = new DataInputStream(socket.getInputStream());
                outputStream.writeBytes(encryptedRequest);
                // readLine blocks until the server sends a line end or closes the connection. A
                // null result makes the contains call throw, which returns 1.
                String serverResponse = inputStream.readLine();

                // an encrypted reply is replaced by its decrypted text before the check below
                String responseString = serverResponse;

                // The text between the first encrypt tags is hex-decoded and decrypted with the
                // same key; a missing closing tag makes substring throw and the method returns 1.
                if (serverResponse.contains("<encrypt>")) {
                    String content = serverResponse.substring(
                            serverResponse.indexOf("<encrypt>") + "<encrypt>".length(),
                            serverResponse.indexOf("</encrypt>"));

                    ivBytes = new byte[16];
                    ivSpec = new IvParameterSpec(ivBytes);

                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(srcKey, "AES"), ivSpec);
                    responseString = new String(cipher.doFinal(HexCodec.decode(content)));

                }
                // The first 21 characters are skipped before looking for the ok result, so a reply
                // shorter than that throws and counts as a failure.
                success = responseString.substring(21).contains("<result>ok</result>");
                } finally {
                    socket.close();
                }

            } catch (UnknownHostException uh) {

                // Any exception, from lookup, XML building, cipher, socket or parsing, ends the
                // method with 1, skipping the success check.
                for (int i = 0; i < uh.getStackTrace().length; i++)
                    stm += uh.getStackTrace()[i] + "\n";
                return 1;
            } catch (Exception e) {

                for (int i = 0; i < e.getStackTrace().length; i++) stacktrace += e.getStackTrace()[i] + "\n";

                return 1;
            }


            // Reached only when no exception was thrown; a reply without the ok result gives 1.
            if (success) result = 0;
            else {
                result = 1;
            }


            return result;
        }


        /**
         * Sends a setTimeSlotPriority request for the current matching, using the same encryption,
         * transport and reply check as sendTimeSlotUpdate; returns 0 on ok and 1 otherwise.
         */
        public int sendPriorityUpdate() {

            findTimeSlot(currentSlot.name);
            int result = 0;
            boolean success = false;
            String stm = "";
            String stacktrace = "";
            try {
                // The slot id is decrypted from currentSlot.name and the priority from
                // currentSlot.index, so this request does not depend on a time slot record being
                // found.
                String requestString = "<request><auth><user>" + ProfileStore.getUsername(context) + "</user><password>" + ProfileStore.getPassword(context) + "</password></auth><action><name>setTimeSlotPriority</name><data><timeSlot><id>" + AbstractLoginFragment.decryptValue(currentSlot.name) + "</id><priority>" + AbstractLoginFragment.decryptIntValue(currentSlot.index) + "</priority></timeSlot></data></action></request>";


                byte[] key = "REPLACE_WITH_KEY".getBytes("UTF-8");
                byte[] srcKey = new byte[16];
                System.arraycopy(key, 0, srcKey, 0, Math.min(key.length, srcKey.length));

                byte[] srcBuff = requestString.getBytes("UTF-8");

                SecretKeySpec skeySpec = new SecretKeySpec(srcKey, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                byte[] ivBytes = new byte[16];
                IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
                byte[] destBuff = cipher.doFinal(srcBuff);
                String encryptedRequest = "<request><encrypt>" + HexCodec.encode(destBuff) + "</encrypt></request>";


                String address = ProfileStore.getAddress(context);
                String port = "13134";
                Socket socket = new Socket(address.trim(), Integer.parseInt(port.trim()));
                try {
                DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
                DataInputStream inputStream = new DataInputStream(socket.getInputStream());
                outputStream.writeBytes(encryptedRequest);
                String serverResponse = inputStream.readLine();

                // an encrypted reply is replaced by its decrypted text before the check below
                String responseString = serverResponse;

                if (serverResponse.contains("<encrypt>")) {
                    String content = serverResponse.substring(
                            serverResponse.indexOf("<encrypt>") + "<encrypt>".length(),
                            serverResponse.indexOf("</encrypt>"));

                    ivBytes = new byte[16];
                    ivSpec = new IvParameterSpec(ivBytes);

                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(srcKey, "AES"), ivSpec);
                    responseString = new String(cipher.doFinal(HexCodec.decode(content)));

                }
                success = responseString.substring(21).contains("<result>ok</result>");
                } finally {
                    socket.close();
                }

            } catch (UnknownHostException uh) {

                for (int i = 0; i < uh.getStackTrace().length; i++)
                    stm += uh.getStackTrace()[i] + "\n";
                return 1;
            } catch (Exception e) {

                for (int i = 0; i < e.getStackTrace().length; i++) stacktrace += e.getStackTrace()[i] + "\n";

                return 1;
            }


            if (success) result = 0;
            else {
                result = 1;
            }

            return result;
        }


        /**
         * Same as sendTimeSlotUpdate except that the request carries no matching_statusId element;
         * syncPriorities uses it for hidden, unselected matchings.
         */
        public int sendTimeSlotUpdateNoPriority() {

            StatusRecord rec = findTimeSlot(currentSlot.name);
            int result = 0;
            boolean success = false;
            String stm = "";
            String stacktrace = "";
            try {
                // As in the full update, a missing record makes rec null and the method returns 1
                // through the catch.
                String requestString = "<request><auth><user>" + ProfileStore.getUsername(context) + "</user><password>" + ProfileStore.getPassword(context) + "</password></auth><action><name>setTimeSlot</name><data><timeSlot><name>" + escapeXml(AbstractLoginFragment.decryptValue(rec.name)) + "</name><id>" + AbstractLoginFragment.decryptValue(rec.id) + "</id><owner_type>" + AbstractLoginFragment.decryptValue(rec.timezone) + "</owner_type><description>" + escapeXml(AbstractLoginFragment.decryptValue(rec.description)) + "</description>"
                        ;
                for (int i = 0; i < rec.entries.size(); i++) {
                    SearchRule entry = rec.entries.get(i);
                    requestString += "<detail><name>" + escapeXml(entry.name) + "</name><desc>" + escapeXml(entry.description) + "</desc>";
                    if (entry.period instanceof SyncState) {
                        SyncState c = (SyncState) entry.period;
                        requestString += "<once><once_start>" + c.startDate + " " + c.startTime + "</once_start><once_end>" + c.endDate + " " + c.endTime + "</once_end></once>";
                    } else if (entry.period instanceof CaseInsensitiveMatcher) {
                        CaseInsensitiveMatcher yc = (CaseInsensitiveMatcher) entry.period;
                        String[] s = yc.startDate.split("-");
                        String[] s2 = yc.endDate.split("-");
                        String m1 = s[0] + "-" + s2[0];
                        String m2 = s[1] + "-" + s2[1];
                        requestString += "<yearly><month>" + m1 + "</month><day>" + m2 + "</day><time>" + yc.startTime + "-" + yc.endTime + "</time></yearly>";
                    } else if (entry.period instanceof ExtendedEntry) {
                        ExtendedEntry mc = (ExtendedEntry) entry.period;
                        requestString += "<monthly><mode>" + mc.priority + "</mode>";
                        if (mc.priority == 1) {
                            requestString += "<day>" + mc.days[0] + "-" + mc.days[1] + "</day>";
                        } else if (mc.priority == 2) {

                            String d = "<daysbyappearence>";
                            for (int o = 0; o < mc.days.length - 1; o++) {
                                d += (o == 0 ? "" : ",") + mc.days[o];
                            }
                            d += ":" + mc.days[mc.days.length - 1];
                            d += "</daysbyappearence>";

                            requestString += d;
                        }

                        requestString += "<time>" + mc.startTime + "-" + mc.endTime + "</time></monthly>";
                    } else if (entry.period instanceof IntArrayMatcher) {
                        IntArrayMatcher wc = (IntArrayMatcher) entry.period;
                        String w = "<weekly><day>";
                        for (int p = 0; p < wc.days.length; p++) {
                            w += (p == 0 ? "" : ",") + wc.days[p];
                        }
                        requestString += w;
                        requestString += "</day><time>" + wc.startTime + "-" + wc.endTime + "</time></weekly>";
                    } else if (entry.period instanceof PrefixCriteria) {

                        PrefixCriteria pc = (PrefixCriteria) entry.period;
                        requestString += "<daily><time>" + pc.startTime + "-" + pc.endTime + "</time></daily>";
                    }
                    requestString += "</detail>";
                }

                // From here the encryption, socket exchange and reply check repeat those of
                // sendTimeSlotUpdate step for step.
                requestString += "</timeSlot></data></action></request>";
                byte[] key = "REPLACE_WITH_KEY".getBytes("UTF-8");
                byte[] srcKey = new byte[16];
                System.arraycopy(key, 0, srcKey, 0, Math.min(key.length, srcKey.length));

                byte[] srcBuff = requestString.getBytes("UTF-8");

                SecretKeySpec skeySpec = new SecretKeySpec(srcKey, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                byte[] ivBytes = new byte[16];
                IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
                byte[] destBuff = cipher.doFinal(srcBuff);
                String encryptedRequest = "<request><encrypt>" + HexCodec.encode(destBuff) + "</encrypt></request>";
                String address = ProfileStore.getAddress(context);
                String port = "13134";
                Socket socket = new Socket(address.trim(), Integer.parseInt(port.trim()));
                try {
                DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
                DataInputStream inputStream = new DataInputStream(socket.getInputStream());
                outputStream.writeBytes(encryptedRequest);
                String serverResponse = inputStream.readLine();

                // an encrypted reply is replaced by its decrypted text before the check below
                String responseString = serverResponse;

                if (serverResponse.contains("<encrypt>")) {
                    String content = serverResponse.substring(
                            serverResponse.indexOf("<encrypt>") + "<encrypt>".length(),
                            serverResponse.indexOf("</encrypt>"));

                    ivBytes = new byte[16];
                    ivSpec = new IvParameterSpec(ivBytes);

                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(srcKey, "AES"), ivSpec);
                    responseString = new String(cipher.doFinal(HexCodec.decode(content)));

                }
                success = responseString.substring(21).contains("<result>ok</result>");
                } finally {
                    socket.close();
                }

            } catch (UnknownHostException uh) {

                for (int i = 0; i < uh.getStackTrace().length; i++)
                    stm += uh.getStackTrace()[i] + "\n";
                return 1;
            } catch (Exception e) {

                for (int i = 0; i < e.getStackTrace().length; i++) stacktrace += e.getStackTrace()[i] + "\n";

                return 1;
            }


            if (success) result = 0;
            else {
                result = 1;
            }


            return result;
        }



        @Override
        public void onPreExecute() {
            // Disabling the button on the UI thread keeps a second tap from starting another
            // upload while this one runs.
            if (button != null) button.setEnabled(false);
        }

        /**
         * Runs on a worker thread; only the background work happens here, and all UI updates wait
         * for onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            syncPriorities();
            return null;
        }


        /**
         * Back on the UI thread, this re-enables the button and then shows either the collected
         * problems or the success message.
         */
        @Override
        public void onPostExecute(Void dummy) {
            if (button != null) button.setEnabled(true);
            if (problemMessages != null && problemMessages.size() > 0) {
                String pp = "";
                for (int i = 0; i < problemMessages.size(); i++) {
                    // Each message is prefixed with a tab and a bullet; newlines are stripped only
                    // from the last one. Messages A\n and B\n give \t•A\n\t•B.
                    pp += "\t" + "\u2022" + problemMessages.get(i).replace("\n", i == problemMessages.size() - 1 ? "" : "\n");
                }
                showMessageDialog(activity, activity.getString(AppResources3.StringRes.message_priority_problems_occured) + pp, false);
            } else {
                // The reload below needs a ResultCallback, and this one does nothing with the
                // result.
                ResultCallback callback = new ResultCallback() {

                    @Override
                    public void run() {
                    }

                    @Override
                    public void onResult(Void v) {
                    }

                };

                // After a fully successful upload the time slots are reloaded from the server so
                // local data reflects what was stored.
                ScheduleLoader loader = ScheduleLoader.create(context, callback);
                loader.start();

                // When the task came from the overview fragment, its onResume is called directly
                // so it refreshes; the success dialog does not close the screen.
                if (activity instanceof TimeSlotOverviewFragment) {
                    ((TimeSlotOverviewFragment) activity).onResume();
                }
                showMessageDialog(activity, activity.getString(AppResources3.StringRes.message_priority_successful), false);
            }
        }


    }
}
