package unnamed;

import android.content.Context;

import com.welsanor.messaging.common.Messaging;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The contacts a chat can be started with or a member invited from. The ids given at construction
 * (the raw selection: people already in the chat, the user himself) stay marked and cannot be
 * picked; getSelectedJids holds them plus whatever the screen picks, and every one of them is
 * shown checked.
 */
public class ContactsAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final List<ContactEntry> contacts;
    private final List<String> selectedJidsRaw;
    private final Set<String> selectedJids = new HashSet<>();

    public ContactsAdapter(Context context, List<ContactEntry> contacts, List<String> selectedIds) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.contacts = contacts != null ? contacts : new ArrayList<ContactEntry>();
        this.selectedJidsRaw = selectedIds != null ? selectedIds : new ArrayList<String>();
        this.selectedJids.addAll(this.selectedJidsRaw);
    }

    /** The ids given at construction. */
    public List<String> getSelectedJidsRaw() {
        return selectedJidsRaw;
    }

    /** The ids shown as picked; the screen adds and removes its picks here. */
    public Set<String> getSelectedJids() {
        return selectedJids;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public ContactEntry getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.contacts_adapter_row, parent, false);
        ContactEntry entry = getItem(position);
        String name = entry.getDisplayName();
        String shown = new ContactDatabase(context).findDisplayName(name);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(shown != null ? shown : name);
        TextView domain = (TextView) view.findViewById(R.id.tvPrimarySubtitle);
        domain.setText(entry.getDomain());
        domain.setVisibility(entry.getDomain() == null || entry.getDomain().isEmpty() ? View.GONE : View.VISIBLE);
        ((CheckBox) view.findViewById(R.id.cbSelect)).setChecked(selectedJids.contains(name));
        AvatarUtils.showAvatar(context, (ImageView) view.findViewById(R.id.ivIcon), Messaging.buildJid(context, name), false);
        return view;
    }
}
