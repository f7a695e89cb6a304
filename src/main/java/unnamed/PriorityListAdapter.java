/*
 * Binds a list of StatusRecord rows, each with a spinner choosing a StatusProfile, and keeps
 * per-record priorities in the shared SettingsActivityNew.matchings list of Option entries.
 * Option.index is the priority, and a record counts as prioritized when a matching entry has an
 * index above 0. sortItems puts those records first. Spinner changes and moveItem edit matchings,
 * re-sort, and call notifyDataSetChanged. A row button stores a record in static fields and, after
 * a confirm dialog, an AsyncTask sends an AES-encrypted removal request over a socket and reports
 * the outcome in a dialog. The static selection fields are shared by every instance.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.linphone.SettingsActivityNew;
import org.linphone.TimeSlotManager;

public final class PriorityListAdapter extends BaseAdapter implements PriorityMoveListener,
        SwipeListener {
    private LayoutInflater inflater;
    /**
     * Stored by reference and reordered in place by sortItems and moveItem, so the caller's list
     * changes too.
     */
    private ArrayList<StatusRecord> items;
    /**
     * Optional; a null callback is skipped when a row label is clicked.
     */
    private RefreshCallback refreshCallback;

    public interface RefreshCallback {
        void onDataChanged();
    }

    private int[] spinnerIds;
    private int[] layoutIds;
    private Context context;
    /**
     * Loaded anew on each getView call and read by TypefaceSpinnerAdapter, so spinner text uses
     * the font from the latest bind.
     */
    private Typeface typeface;

    /**
     * Static and shared across instances: set by a row button click and read by
     * deleteTimeSlotRemotely, which takes the id and timezone from it.
     */
    public static StatusRecord selectedItem = null;
    /**
     * Set by a row label click and used by showResult to pick the entry to remove from
     * SettingsActivityNew.timeSlots; -1 skips removal, and the default is 0, not -1.
     */
    public static int selectedPosition;

    /**
     * Recomputed on each label click while selectedItem is set: true during
     * TimeSlotManager.operationActive, otherwise true when selectedItem.matches(lastItem) is
     * false.
     */
    public static boolean deleteBlocked = false;
    public static StatusRecord lastItem = null;

    @Override
    public Object getItem(int index) {
        // Same as getItemAt, so an out-of-range index throws from the list.
        return getItemAt(index);
    }

    /**
     * Shows a non-cancelable yes/no dialog; only the yes button starts the deletion, on a
     * background thread.
     */
    public void showDeleteConfirmation() {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        AlertDialog ad = adb.create();
        ad.setCancelable(false);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View customView = layoutInflater.inflate(AppResources.AlertLayoutIds.alert_dialog_layout,
                null);
        ad.setView(customView);
        ad.setButton(context.getString(AppResources3.StringRes.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // From API 11 the task is placed on the shared thread pool so it does not
                        // queue behind other AsyncTasks on the default serial executor; older
                        // versions only offer execute().
                        if (Build.VERSION.SDK_INT >= 11) {
                            new DeleteTimeSlotTask().executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                        } else {
                            new DeleteTimeSlotTask().execute();
                        }
                    }
                });
        ad.setButton2(context.getString(AppResources3.StringRes.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        ad.show();
        // The message is set on the inflated view after show(), from a string resource id.
        TextView tv = (TextView) customView.findViewById(AppResources.AlertViewIds.tvAlertDialogMessage);
        tv.setText(AppResources3.StringRes.confirmation_deleting_timeslot);
    }

    /**
     * Runs deleteTimeSlotRemotely off the UI thread, then shows its outcome on the UI thread.
     */
    public class DeleteTimeSlotTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written in the background and read in onPostExecute, which AsyncTask runs only after
         * doInBackground returns.
         */
        public int resultCode;

        protected Void runDelete(Void... params) {
            resultCode = deleteTimeSlotRemotely();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        /**
         * Maps resultCode to a dialog. 0 removes the selected time slot and finishes the Activity
         * when OK is pressed. 2 shows the not-authorized message. Any other value, for example 1,
         * shows the unsuccessful message.
         */
        protected void showResult(Void result) {
            if (resultCode == 0) {
                // Any index other than -1 must be valid for SettingsActivityNew.timeSlots, or
                // remove throws.
                if (selectedPosition != -1) {
                    SettingsActivityNew.timeSlots.remove(selectedPosition);
                }
                showMessage(
                        context.getString(AppResources3.StringRes.deleted_timeslot_successfully),
                        true);
            } else if (resultCode == 2) {
                showMessage(
                        context.getString(AppResources3.StringRes.not_authorized_to_delete_this_timeslot),
                        false);
            } else {
                showMessage(
                        context.getString(AppResources3.StringRes.deleting_timeslot_unsuccessful),
                        false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runDelete(params);
        }
    }

    // Returns 0 when deleted, 1 on failure, 2 when not authorized.
    int deleteTimeSlotRemotely() {
        // Becomes true only when the reply contains the ok result; every other completed exchange
        // ends in 1.
        boolean result = false;
        // While TimeSlotManager.operationActive is set, this returns 0 without any network call,
        // and showResult treats that as a successful delete.
        if (TimeSlotManager.operationActive)
            return 0;

        // Records whose timezone is not the string "2" are refused locally with 2. selectedItem
        // must be set before this runs, since this check sits outside the try block.
        if (!selectedItem.timezone.equals("2")) {
            return 2;
        }

        String errorLog = "", errorLogNet = "";
        Socket sock = null;
        try {

            // Credentials come from ProfileStore and are placed in the XML with the selected
            // record's id under a removeTimeSlot action.
            String username = ProfileStore.getUsername(context), password = ProfileStore
                    .getPassword(context);
            String request = "<request><auth><user>" + username + "</user>" + "<password>"
                    + password + "</password>" + "</auth><action>" + "<name>removeTimeSlot</name>"
                    + "<data><timeSlot><id>" + selectedItem.id + "</id></timeSlot></data></action></request>";
            // The key bytes are fitted to the 16 bytes AES-128 needs: a longer key is cut and a
            // shorter one is zero-padded. For example, 20 bytes keep the first 16, and 10 bytes
            // get 6 zero bytes appended.
            byte[] originalKey = "REPLACE_WITH_KEY".getBytes("UTF-8");
            byte[] correctlySizedKey = new byte[16];
            System.arraycopy(originalKey, 0, correctlySizedKey, 0,
                    Math.min(originalKey.length, correctlySizedKey.length));
            byte[] requestBytes = request.getBytes("UTF-8");

            SecretKeySpec secretKeySpec = new SecretKeySpec(correctlySizedKey, "AES");
            // CBC with PKCS5 padding over the UTF-8 request and a 16-byte IV array; the same
            // Cipher object is re-initialised later to read the reply.
            Cipher encodingCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            encodingCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec,
                    new IvParameterSpec(iv));
            byte[] cipherBytes = encodingCipher.doFinal(requestBytes);

            // The ciphertext is sent as HexCodec text wrapped in an outer request/encrypt element.
            String encryptedRequest = "<request><encrypt>" + HexCodec.encode(cipherBytes)
                    + "</encrypt></request>";
            int portNum;

            String address = ProfileStore.getAddress(context);
            // The port is a fixed literal; the address from ProfileStore is trimmed before
            // connecting.
            portNum = Integer.parseInt("13134".trim());

            sock = new Socket(address.trim(), portNum);
            DataOutputStream os = new DataOutputStream(sock.getOutputStream());
            DataInputStream is = new DataInputStream(sock.getInputStream());
            // writeBytes sends only the low byte of each char.
            os.writeBytes(encryptedRequest);
            // Only one reply line is read. If the stream ends first, readLine returns null, the
            // contains call below throws, and the method returns 1.
            String temp = is.readLine();
            // An encrypted reply is replaced by its decrypted text before the check below.
            String response = temp;

            if (temp.contains("<encrypt>")) {

                // Takes the text between the first opening and first closing encrypt tag. A
                // missing closing tag makes indexOf return -1, substring throws, and the method
                // returns 1.
                String toDecrypt = temp.substring(
                        temp.indexOf("<encrypt>") + "<encrypt>".length(),
                        temp.indexOf("</encrypt>"));

                byte[] encrypted = HexCodec.decode(toDecrypt);
                byte[] toDecryptBytes = new byte[16];
                // Decryption re-initialises the same Cipher with the same fitted key and a fresh
                // 16-byte IV array, mirroring the encrypt side.
                encodingCipher.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(correctlySizedKey, "AES"),
                        new IvParameterSpec(toDecryptBytes));
                byte[] decryptedBytes = encodingCipher.doFinal(encrypted);
                // new String uses the platform default charset.
                response = new String(decryptedBytes);
            }

            // The first 21 characters are dropped before the search. A reply shorter than that
            // throws StringIndexOutOfBoundsException, which the catch below turns into 1.
            response = response.substring(21);
            if (response.contains("<result>ok</result>")) {
                result = true;
            }

        } catch (UnknownHostException e) {
            // Stack trace text is gathered into a local string, and an unresolvable host yields 1.
            for (int i = 0; i < e.getStackTrace().length; i++)
                errorLogNet += e.getStackTrace()[i] + "\n";
            return 1;

        } catch (Exception e) {
            // Any other exception, including crypto, I/O and parsing ones, also yields 1.
            for (int i = 0; i < e.getStackTrace().length; i++)
                errorLog += e.getStackTrace()[i] + "\n";
            return 1;
        } finally {
            // The socket is closed on every exit path, including the returns in the catch blocks;
            // close errors are ignored.
            if (sock != null) {
                try {
                    sock.close();
                } catch (Exception ignored) {
                }
            }
        }
        if (result) {
            return 0;
        } else
            return 1;
    }

    /**
     * When finishOnClose is true, context must be an Activity, because OK casts it to call finish.
     * The dialog can only be closed with OK.
     */
    public void showMessage(String message, final boolean finishOnClose) {
        AlertDialog ad = new AlertDialog.Builder(context).create();
        ad.setCancelable(false);
        ad.setMessage(message);
        ad.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
                if (finishOnClose)
                    ((Activity) context).finish();
            }
        });
        ad.show();
    }

    /**
     * Uses the single priority_list_item layout and an empty id array, then sorts the given list
     * right away.
     */
    public PriorityListAdapter(Context context, ArrayList<StatusRecord> items,
                               RefreshCallback callback) {
        init(context, new int[] { AppResources3.LayoutRes.priority_list_item }, new int[] {}, items,
                callback);
    }

    private void init(Context context, int[] layoutIds, int[] widgetResourceids,
                      ArrayList<StatusRecord> items, RefreshCallback callback) {
        inflater = LayoutInflater.from(context);
        this.spinnerIds = widgetResourceids;
        this.layoutIds = layoutIds;
        this.items = items;
        this.context = context;
        this.refreshCallback = callback;
        // Sorting here means the first getView already sees prioritized rows on top.
        sortItems();
    }

    /**
     * True if any Option has a name equal to the item's id and an index above 0; an index of 0 or
     * -1 counts as unprioritized.
     */
    public boolean isPrioritized(StatusRecord item) {
        for (int i = 0; i < SettingsActivityNew.matchings.size(); i++) {
            Option o = SettingsActivityNew.matchings.get(i);
            if (o.name.compareTo(item.id) == 0 && o.index > 0)
                return true;
        }
        return false;
    }

    /**
     * Returns the index of the first Option named after the item's id, or -1 when there is none.
     * Unlike isPrioritized, it does not require a positive index.
     */
    public int getPriority(StatusRecord item) {
        for (int i = 0; i < SettingsActivityNew.matchings.size(); i++) {
            Option o = SettingsActivityNew.matchings.get(i);
            if (o.name.compareTo(item.id) == 0)
                return o.index;
        }
        return -1;
    }

    /**
     * Returns the first Option for the item's id, or null when the item has no entry.
     */
    public Option findEntry(StatusRecord item) {
        for (int i = 0; i < SettingsActivityNew.matchings.size(); i++) {
            Option o = SettingsActivityNew.matchings.get(i);
            if (o.name.compareTo(item.id) == 0)
                return o;
        }
        return null;
    }

    /**
     * Returns the largest Option index, or -1 for an empty list. For example, indices 3, 1, 5 give
     * 5, so a new entry gets 6 through maxPriority() + 1.
     */
    public int maxPriority() {
        if (SettingsActivityNew.matchings.size() == 0)
            return -1;
        int maxI = SettingsActivityNew.matchings.get(0).index;
        for (int i = 0; i < SettingsActivityNew.matchings.size(); i++) {
            Option o = SettingsActivityNew.matchings.get(i);
            if (o.index > maxI)
                maxI = o.index;
        }
        return maxI;
    }

    /**
     * Updates only the first matching Option and also clears its enabled flag; an item with no
     * entry is left unchanged.
     */
    public void setPriority(StatusRecord item, int priority) {
        for (int i = 0; i < SettingsActivityNew.matchings.size(); i++) {
            Option o = SettingsActivityNew.matchings.get(i);
            if (o.name.compareTo(item.id) == 0) {
                o.index = priority;
                o.enabled = false;
                return;
            }
        }
    }

    // Prioritized items first, ordered by priority, then the remaining items by name.
    public void sortItems() {
        if (items == null)
            return;
        // Pass one moves prioritized items ahead by swapping each unprioritized slot with every
        // later prioritized item. The prefix then holds all prioritized items in no set order. For
        // example, U,P1,P2 becomes P2,U,P1 and then P2,P1,U.
        for (int i = 0; i < items.size(); i++) {
            if (!isPrioritized(items.get(i))) {
                for (int j = i + 1; j < items.size(); j++) {
                    if (isPrioritized(items.get(j))) {
                        swapItems(i, j);
                    }
                }
            }
        }
        // Pass two exchange-sorts the prioritized prefix by ascending priority and leaves i at the
        // first unprioritized index. For example, priorities 3,1,2 become 1,3,2 and then 1,2,3.
        int i = 0;
        for (; i < items.size(); i++) {
            if (!isPrioritized(items.get(i)))
                break;
            for (int j = i + 1; j < items.size(); j++) {
                if (!isPrioritized(items.get(j)))
                    break;
                if (getPriority(items.get(i)) > getPriority(items.get(j)))
                    swapItems(i, j);

            }
        }
        // Pass three sorts the tail from that i by name, using case-sensitive compareTo. Each
        // isPrioritized call scans matchings, so the whole sort costs about n squared times the
        // size of matchings.
        for (; i < items.size(); i++) {
            for (int j = i + 1; j < items.size(); j++) {
                if (items.get(i).name.compareTo(items.get(j).name) > 0)
                    swapItems(i, j);
            }
        }
    }

    private void swapItems(int id1, int id2) {
        StatusRecord c1 = items.get(id1);
        StatusRecord c2 = items.get(id2);
        items.set(id1, c2);
        items.set(id2, c1);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows.
        return items != null ? items.size() : 0;
    }

    public StatusRecord getItemAt(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever sortItems reorders the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        typeface = Typeface.createFromAsset(context.getResources().getAssets(),
                "arial.ttf");
        if (convertView == null) {
            convertView = inflater.inflate(AppResources3.LayoutRes.priority_list_item, null);
        }
        TextView tv = (TextView) convertView
                .findViewById(AppResources3.IdRes.periodName);
        tv.setTypeface(typeface);

        // Records whose timezone is "0" get a bold (Global) suffix, and the text is rendered as
        // HTML.
        tv.setText(Html.fromHtml(items.get(position).toString()
                + (items.get(position).timezone.equalsIgnoreCase("0") ? "  <b><b>(Global)</b></b>"
                : "")));
        // The spinner is found by position: it must stay the third child of the row's LinearLayout
        // root, or the cast fails.
        Spinner spinner = (Spinner) ((LinearLayout) convertView).getChildAt(2);
        ArrayList<StatusProfile> sampleItems = new ArrayList<StatusProfile>(
                SettingsActivityNew.myStatuses);
        // A blank StatusProfile sits at position 0. Spinner position k therefore shows myStatuses
        // entry k-1, and position 0 means no status is assigned.
        sampleItems.add(0, new StatusProfile());

        ArrayAdapter<StatusProfile> adapter = new TypefaceSpinnerAdapter(
                context, AppResources3.LayoutRes.simple_spinner_drowdown_item,
                sampleItems);
        adapter.setDropDownViewResource(AppResources3.LayoutRes.simple_spinner_drowdown_item);
        spinner.setAdapter(adapter);

        // Preselects the profile named by the first Option for this record, unless that Option is
        // hidden; with no match the spinner keeps its default selection.
        for (int i = 0, size = SettingsActivityNew.matchings.size(); i < size; i++) {
            Option option = SettingsActivityNew.matchings.get(i);
            if (getItemAt(position).id.compareTo(option.name) == 0) {
                for (int j = 0; j < spinner.getCount(); j++) {
                    if (((StatusProfile) spinner.getItemAtPosition(j)).id
                            .equalsIgnoreCase(option.value) && !option.hidden) {
                        spinner.setSelection(j);
                        break;
                    }
                }
                break;
            }
        }
        Button downButton = (Button) convertView
                .findViewById(AppResources3.IdRes.upOne);
        // Clicking the upOne button stores this row's record in selectedItem and asks to confirm
        // deletion.
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = getItemAt(position);
                showDeleteConfirmation();
                notifyDataSetChanged();
            }
        });
        // Global rows lose the button background and click handler; after that, every row's button
        // is set GONE.
        if (items.get(position).timezone.equalsIgnoreCase("0")) {
            downButton.setBackgroundResource(0);
            downButton.setOnClickListener(null);
        } else
            downButton.setBackgroundResource(AppResources3.DrawableRes.up_button);

        downButton.setVisibility(View.GONE);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the position that showResult later removes from the time slot list.
                selectedPosition = position;
                if (selectedItem != null) {
                    if (TimeSlotManager.operationActive)
                        deleteBlocked = true;
                    else
                        deleteBlocked = !selectedItem.matches(lastItem);
                }
                // The flag is cleared after deleteBlocked is computed, so a later delete no longer
                // takes the early return in deleteTimeSlotRemotely.
                TimeSlotManager.operationActive = false;
                if (refreshCallback != null)
                    refreshCallback.onDataChanged();
            }
        });

        // A new listener per bind carries this record and its previous position. skipFirst lets
        // the event the spinner fires on layout only record the position.
        final SpinnerSelectionListener selectionListener = new SpinnerSelectionListener();
        selectionListener.item = items.get(position);
        selectionListener.skipFirst = true;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position2, long id) {
                // On the first event lastPosition equals position2 and entered is true, so the
                // adapter logic below is skipped. For example, a row bound at 3 whose first event
                // is at 3 changes nothing.
                int lastPosition = (selectionListener.skipFirst) ? position2
                        : selectionListener.lastPosition;
                boolean entered = selectionListener.skipFirst;
                selectionListener.skipFirst = true;
                selectionListener.skipFirst = false;
                // The delegate always runs with skipFirst cleared. For a move between two
                // profiles, it is the delegate that rewrites the Option's value, since the branch
                // below only adjusts flags.
                selectionListener.onItemSelected(parent, view, position2, id);
                if (lastPosition != position2 && !entered) {
                    // Choosing the blank entry unassigns the record: hidden, enabled, and index
                    // -1, which makes isPrioritized false. This relies on an entry already
                    // existing for the record.
                    if (position2 == 0) {
                        findEntry(getItemAt(position)).hidden = true;
                        findEntry(getItemAt(position)).enabled = true;
                        findEntry(getItemAt(position)).index = -1;
                    } else {
                        Option o = findEntry(getItemAt(position));
                        // Moving off the blank entry reuses or creates the Option and places it
                        // after the current highest priority. For example, with a maximum index of
                        // 4 it gets 5.
                        if (lastPosition == 0) {
                            if (o == null) {
                                o = new Option();
                                SettingsActivityNew.matchings.add(o);
                                o.selected = true;
                            }
                            o.name = getItemAt(position).id;
                            o.value = ((StatusProfile) parent
                                    .getItemAtPosition(position2)).id;
                            o.index = maxPriority() + 1;
                        }
                        o.hidden = false;
                        o.enabled = false;
                    }
                    // Re-sorting and redrawing moves the row to its new place in the list.
                    sortItems();
                    notifyDataSetChanged();
                }
                // Kept after every event so the next event can tell whether the choice changed.
                selectionListener.lastPosition = position2;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        return convertView;
    }

    /**
     * Applies the adapter's current typeface to the closed spinner's text12 view and to drop-down
     * rows; the drop-down layout's root must be a TextView for the cast.
     */
    class TypefaceSpinnerAdapter extends ArrayAdapter<StatusProfile> {

        TypefaceSpinnerAdapter(Context ctx, int txtViewResourceId,
                               ArrayList<StatusProfile> objects) {
            super(ctx, txtViewResourceId, objects);
        }

        @Override
        public View getView(int position, View cnvtView, ViewGroup prnt) {
            View view = super.getView(position, cnvtView, prnt);
            TextView tv = (TextView) view.findViewById(AppResources3.IdRes.text12);
            tv.setTypeface(typeface);
            return view;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            View view = super.getDropDownView(position, cnvtView, prnt);
            TextView tv = (TextView) view;
            tv.setTypeface(typeface);
            return view;
        }
    }

    @Override
    public void moveItem(int id1, int id2) {
        // Moves between two unprioritized rows are refused with a toast, since sortItems would put
        // them back in name order.
        if (!isPrioritized(items.get(id1)) && !isPrioritized(items.get(id2))) {
            Toast.makeText(context,
                    context.getString(AppResources3.StringRes.message_warn_about_priority),
                    Toast.LENGTH_LONG).show();
            return;
        }
        int i = id1, j = id2;
        // A prioritized item dropped among unprioritized ones goes to the last prioritized place.
        if (isPrioritized(items.get(id1)) && !isPrioritized(items.get(id2)))
            while (!isPrioritized(items.get(j)) && j > 0)
                j--;

        StatusRecord c1 = items.get(i);
        StatusRecord c2 = items.get(j);
        // When both items are prioritized, priorities are renumbered before the move. An
        // unprioritized item dropped onto a prioritized one changes no priority, so sortItems
        // returns it to the name-ordered tail.
        if (isPrioritized(c1) && isPrioritized(c2)) {
            // Moving down: the items in between each drop one priority, c1 takes c2's priority,
            // and c2 takes one less. For example, priorities 1,2,3,4 with index 0 moved to 3 give
            // b1,c2,d3,a4.
            for (int k = i + 1; k < j && j > i; k++) {
                setPriority(items.get(k), getPriority(items.get(k)) - 1);
            }
            if (j > i) {
                setPriority(c1, getPriority(c2));
                findEntry(c1).enabled = false;
                setPriority(c2, getPriority(c2) - 1);
                findEntry(c2).enabled = false;
            }
            // Moving up: c1 takes c2's priority and every item from j to i-1 gains one. For
            // example, priorities 1,2,3,4 with index 3 moved to 1 give a1,d2,b3,c4.
            if (i > j) {
                setPriority(c1, getPriority(c2));
                findEntry(c1).enabled = false;
                for (int k = i - 1; k >= j && i > j && k >= 0; k--) {
                    setPriority(items.get(k), getPriority(items.get(k)) + 1);
                    findEntry(items.get(k)).enabled = false;
                }
            }
        }
        // The list edit places c1 near j, but sortItems then sets the final order from the new
        // priorities.
        items.remove(id1);
        items.add(j, c1);
        sortItems();

        notifyDataSetChanged();
    }

}
