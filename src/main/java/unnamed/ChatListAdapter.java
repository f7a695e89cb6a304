/*
 * Wraps the caller's list of ChatEntry rows and fills a recycled row layout for each one. The
 * row's title, subtitle and unread badge depend on which of four types the entry is: ListItem,
 * ChatRoom, ThreadPayload or MediaPayload. removeChat changes the same list the caller holds, and
 * the adapter never calls notifyDataSetChanged itself, so the caller must refresh after any
 * change.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welsanor.inc.inteam.R;

import java.util.List;

/**
 * Rows of the conversation list: one-to-one conversations (ListItem: the peer and the last
 * message), group conversations (ChatRoom: its name and subject) and the public and private group
 * summary rows (ThreadPayload, MediaPayload), each with its unread count when there is one. The
 * fragment handles the clicks; removeChat drops a row after the fragment cleared or left it.
 */
public class ChatListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Shared with the caller rather than copied, so changes on either side show up here after a
     * refresh.
     */
    private final List<ChatEntry> chats;
    private final ChatListFragment fragment;
    private final LayoutInflater inflater;

    public ChatListAdapter(Context context, List<ChatEntry> chats, ChatListFragment fragment) {
        this.context = context;
        this.chats = chats;
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);
    }

    public ChatEntry getChat(int position) {
        // Out-of-range positions such as -1 or size() return null instead of throwing.
        return position >= 0 && position < chats.size() ? chats.get(position) : null;
    }

    public void removeChat(ChatEntry chat) {
        // Removes the first equal entry; the displayed rows update only after the caller
        // refreshes.
        chats.remove(chat);
    }

    @Override
    public int getCount() {
        return chats.size();
    }

    @Override
    public Object getItem(int position) {
        return getChat(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so each row after a removed one changes its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; every field below is reset, so nothing from its old
        // entry stays visible.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.chat_list_row, parent, false);
        TextView titleView = (TextView) row.findViewById(R.id.tvTitle);
        TextView subtitleView = (TextView) row.findViewById(R.id.tvSubTitle);
        TextView unreadView = (TextView) row.findViewById(R.id.tvUnreadCount);
        ChatEntry chat = chats.get(position);
        // These defaults stay for an entry of none of the four types: an empty title, with the
        // subtitle and the badge hidden.
        String title = "";
        String subtitle = "";
        int unread = 0;
        if (chat instanceof ListItem) {
            ListItem item = (ListItem) chat;
            title = item.getTitle();
            // The subtitle shows the content type of the last message, or nothing when there is no
            // last message.
            subtitle = item.message != null ? item.message.contentType : "";
            unread = item.unreadCount;
        } else if (chat instanceof ChatRoom) {
            ChatRoom room = (ChatRoom) chat;
            // Falls back to the room id when the name is empty.
            title = Emptiness.isNotEmpty(room.roomName) ? room.roomName : room.roomId;
            subtitle = room.subject;
            unread = room.count;
        } else if (chat instanceof ThreadPayload) {
            title = context.getString(R.string.public_group);
            unread = ((ThreadPayload) chat).getUnreadCount();
        } else if (chat instanceof MediaPayload) {
            title = context.getString(R.string.private_group);
            unread = ((MediaPayload) chat).getUnreadCount();
        }
        titleView.setText(title);
        subtitleView.setText(subtitle);
        // An empty subtitle hides the line, for example for a room with no subject.
        subtitleView.setVisibility(Emptiness.isNotEmpty(subtitle) ? View.VISIBLE : View.GONE);
        // A count of zero or below hides the badge; a count of 3 shows "3".
        unreadView.setText(unread > 0 ? String.valueOf(unread) : "");
        unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        return row;
    }
}
