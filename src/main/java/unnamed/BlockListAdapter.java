/*
 * Adapts a list of block rules to two-line rows: the title is the sender, shown by the name the
 * fragment knows for it, and the subtitle is the blocked kind. The list is held as given, not
 * copied, so changes to it show once the adapter is notified.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welsanor.blockage.BlockListFragment;

import java.util.List;

/**
 * The rows of the block list: who is blocked ("*" is everyone) and what is blocked (calls,
 * messages or both).
 */
public class BlockListAdapter extends BaseAdapter {

    private final Context context;
    private final List<BlockRule> rules;
    private final BlockListFragment fragment;

    public BlockListAdapter(Context context, List<BlockRule> rules, BlockListFragment fragment) {
        this.context = context;
        this.rules = rules;
        this.fragment = fragment;
    }

    /** The rule at the position, or null past the end. */
    public BlockRule getBlockRule(int position) {
        // Positions outside the list give null instead of throwing.
        return position >= 0 && position < rules.size() ? rules.get(position) : null;
    }

    @Override
    public int getCount() {
        return rules.size();
    }

    @Override
    public Object getItem(int position) {
        return getBlockRule(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; only a new one is inflated.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        BlockRule rule = rules.get(position);
        TextView title = row.findViewById(android.R.id.text1);
        TextView subtitle = row.findViewById(android.R.id.text2);
        String from = rule.getFromBareJid();
        if ("*".equals(from)) {
            title.setText(context.getString(AppResources3.StringRes.block_list_everyone));
        } else {
            // The part before the first "@" is looked up, so "user1@host" asks for "user1". With
            // no name, the full address is shown.
            String jid = from.contains("@") ? from.substring(0, from.indexOf('@')) : from;
            String name = fragment.getDisplayName(jid);
            title.setText(name != null && !name.isEmpty() ? name : from);
        }
        int typeLabel;
        switch (rule.getBlockType()) {
            case IM:
                typeLabel = AppResources3.StringRes.block_im;
                break;
            case Call:
                typeLabel = AppResources3.StringRes.block_call;
                break;
            // All, and any other type, shows the both-kinds label.
            default:
                typeLabel = AppResources3.StringRes.block_all;
                break;
        }
        subtitle.setText(typeLabel);
        return row;
    }
}
