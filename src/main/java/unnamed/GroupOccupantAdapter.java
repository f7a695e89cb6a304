/*
 * Binds the caller's Participant list to list rows that are built in code rather than from a
 * layout resource. The list is kept by reference, so changes to it appear after the adapter is
 * notified. getView builds a row only when no recycled view is given: an avatar square next to the
 * two-line text views of simple_list_item_2. The views are stored in a Holder in the row's tag,
 * and every call refills the name, role and avatar.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsanor.messaging.application.MessagingApplication;

import java.util.List;

/**
 * The members of a group chat on its detail page: avatar, name and, for admins, their role.
 */
public class GroupOccupantAdapter extends BaseAdapter {

    private final Context context;
    private final List<Participant> participants;

    public GroupOccupantAdapter(Context context, List<Participant> participants) {
        this.context = context;
        this.participants = participants;
    }

    @Override
    public int getCount() {
        return participants.size();
    }

    @Override
    public Participant getItem(int position) {
        return participants.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when members are added or removed ahead of a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // 8 dp turned into pixels: at density 2.0 this is 16 px. The cast truncates.
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            // A 40 dp square avatar, for example 120 px at density 3.0.
            int size = (int) (40 * context.getResources().getDisplayMetrics().density);
            holder = new Holder();
            holder.avatar = new ImageView(context);
            row.addView(holder.avatar, new LinearLayout.LayoutParams(size, size));
            // The row is passed as parent only for layout parameters (attach is false). Width 0
            // with weight 1 lets the texts fill the space after the avatar.
            View texts = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, row, false);
            holder.name = texts.findViewById(android.R.id.text1);
            holder.role = texts.findViewById(android.R.id.text2);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // The Holder in the tag lets recycled rows skip building and lookups. The else branch
            // relies on every convertView coming from this adapter.
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (Holder) convertView.getTag();
        }
        Participant participant = participants.get(position);
        // Without a vCard there is no jabber id, and the name must come from the nickname alone.
        String jabberId = participant.vCard != null ? participant.vCard.getJabberId() : null;
        String name = participant.nickname;
        // The converted jabber id is used only when the nickname is empty and the application is a
        // MessagingApplication.
        if ((name == null || name.isEmpty()) && jabberId != null
                && context.getApplicationContext() instanceof MessagingApplication) {
            name = ((MessagingApplication) context.getApplicationContext()).switchHttpsAddress(jabberId);
        }
        // If no name is found, the raw jabber id is shown, which may itself be null.
        holder.name.setText(name != null && !name.isEmpty() ? name : jabberId);
        // Clearing the role on null keeps a recycled row from showing the previous member's role.
        holder.role.setText(participant.status != null ? participant.status : "");
        // The avatar is set on every bind so a recycled row never keeps another member's picture.
        AvatarUtils.showAvatar(context, holder.avatar, jabberId, false);
        return convertView;
    }

    private static final class Holder {
        ImageView avatar;
        TextView name;
        TextView role;
    }
}
