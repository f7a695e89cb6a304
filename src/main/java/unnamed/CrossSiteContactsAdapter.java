/*
 * Adapts a list of ExtensionIdentity entries to rows of the shared contacts_adapter_row layout;
 * getItemId returns the position, so ids shift whenever the caller reorders the list.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The contacts found on linked servers: extension and name, with the server's domain below. The
 * list is the caller's own; it changes it and calls notifyDataSetChanged.
 */
public class CrossSiteContactsAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Held by reference, so getCount and getView read whatever the caller has put in the list by
     * the time they run.
     */
    private final List<ExtensionIdentity> contacts;

    public CrossSiteContactsAdapter(Context context, List<ExtensionIdentity> contacts) {
        this.inflater = LayoutInflater.from(context);
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public ExtensionIdentity getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows come from the same layout, so every widget below is set on each call to
        // overwrite what a previous row left there.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.contacts_adapter_row, parent, false);
        ExtensionIdentity contact = getItem(position);
        // For name "Ann" and extension "201" the title is "Ann <201>"; a null or empty name shows
        // just "201".
        String name = contact.getName();
        ((TextView) view.findViewById(R.id.tvTitle)).setText(name == null || name.isEmpty()
                ? contact.getExtension() : name + " <" + contact.getExtension() + ">");
        ((TextView) view.findViewById(R.id.tvPrimarySubtitle)).setText(contact.getDomain());
        // The shared row layout has a selection checkbox, but nothing is picked in this list, so
        // it is hidden on every row.
        view.findViewById(R.id.cbSelect).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.ivIcon)).setImageResource(R.drawable.unknown_small);
        return view;
    }
}
