/*
 * Shows the rooms a broadcast can go to as check rows, one per room, read by position. The adapter
 * keeps no selection of its own. Each time a row is bound, it asks the fragment whether that room
 * is selected, so the checks follow the fragment's state when the list is redrawn.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.welsanor.messaging.fragments.FrsipBroadcastListFragment;

import java.util.List;

/**
 * The rooms a broadcast can go to, each checked while the fragment has it selected.
 */
public class BroadcastListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Held as given and not copied, so getCount and getView read the caller's list directly.
     */
    private final List<ChatRoom> rooms;
    private final FrsipBroadcastListFragment fragment;

    public BroadcastListAdapter(Context context, List<ChatRoom> rooms, FrsipBroadcastListFragment fragment) {
        this.context = context;
        this.rooms = rooms;
        this.fragment = fragment;
    }

    /** The room at the position, or null past the end. */
    public ChatRoom getBroadcast(int position) {
        return position >= 0 && position < rooms.size() ? rooms.get(position) : null;
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public Object getItem(int position) {
        return getBroadcast(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The platform's multiple-choice layout is a CheckedTextView, which this cast relies on. A
        // recycled row is reused as is.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        ChatRoom room = rooms.get(position);
        // A room whose name is null or empty shows its id.
        row.setText(room.roomName != null && !room.roomName.isEmpty() ? room.roomName : room.roomId);
        row.setChecked(fragment.isRoomSelected(room));
        return row;
    }
}
