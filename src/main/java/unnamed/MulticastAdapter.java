/*
 * Binds MulticastGroup items to list rows. Each row shows the selection highlight, the group name,
 * and the last-received text and unread badge read from MegaboxPrefs. It also shows a type icon
 * and the queue-status indicator drawn by updateIndicator. Row views are recycled, and a
 * ViewHolder stored as the row's tag holds the child views. Every bind therefore sets each view in
 * both branches, so no state leaks from a recycled row. Tapping a row's status icon works only
 * when that group waits behind another in the service's talk queue. The tap removes the entries
 * ahead of the group, marks the new head as talking (status 2), and calls queueListener.onChanged.
 * A 2-second guard, stored per user in the default preferences, limits how often this can happen.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanor.pushtotalk.services.PushToTalkService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public class MulticastAdapter extends ArrayAdapter<MulticastGroup> {

    private LayoutInflater inflater;
    private Context context;
    private PushToTalkService service;
    private List<MulticastGroup> items;
    private int itemLayoutId;
    private int selectedPosition;
    private MulticastGroup.MulticastGroupListener queueListener;

    public MulticastAdapter(Context context, PushToTalkService service, int itemLayoutId, List<MulticastGroup> objects, int selectedPosition, MulticastGroup.MulticastGroupListener queueListener) {
        super(context, itemLayoutId, objects);
        this.context = context;
        this.service = service;
        this.items = objects;
        this.itemLayoutId = itemLayoutId;
        this.selectedPosition = selectedPosition;
        this.queueListener = queueListener;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Does not refresh the list; the new highlight shows only when rows are bound again.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MulticastGroup item = items.get(position);

        // check if inflation was already done
        if (convertView == null) {
            // The holder is built only for a freshly inflated row; recycled rows reuse the holder
            // from their tag.
            ViewHolder holder = new ViewHolder();
            convertView = inflater.inflate(itemLayoutId, null);

            holder.parentView = (RelativeLayout) convertView.findViewById(AppResources3.IdRes.rlMulticastParentView);
            holder.micIcon = (ImageView) convertView.findViewById(AppResources3.IdRes.ivMic);
            holder.icon = (ImageView) convertView.findViewById(AppResources3.IdRes.ivIcon);
            holder.groupNameView = (TextView) convertView.findViewById(AppResources3.IdRes.tvGroupName);
            holder.speakingView = (TextView) convertView.findViewById(AppResources3.IdRes.tvSpeaking);
            holder.lastReceivedView = (TextView) convertView.findViewById(AppResources3.IdRes.tvlastVoiceReceivedDate);
            holder.unreadCountView = (TextView) convertView.findViewById(AppResources3.IdRes.tvUnreadCount);
            holder.voiceStatusIcon = (ImageView) convertView.findViewById(AppResources3.IdRes.tvVoiceStatus);
            holder.voiceStatusIcon.setTag(false);
            holder.lastReceivedLayout = (LinearLayout) convertView.findViewById(AppResources3.IdRes.lllastVoiceReceivedDate);
            convertView.setTag(holder);
        }

        if (!item.equals(null) && convertView != null) {
            ViewHolder holder = (ViewHolder) convertView.getTag();

            if (selectedPosition == position) {
                holder.parentView.setBackgroundResource(AppResources3.DrawableRes.multicast_child_background_pressed);
                holder.micIcon.setVisibility(View.VISIBLE);
            } else {
                holder.parentView.setBackgroundResource(AppResources3.DrawableRes.multicast_child_background);
                holder.micIcon.setVisibility(View.INVISIBLE);
            }

            holder.groupNameView.setText(item.getGroupName());
            holder.lastReceivedView.setText(MegaboxPrefs.getLastReceivedDate(context, item.getId()));

            // With no unread items, the date turns black and the badge is hidden. Otherwise the
            // date uses the missed-calls color and the badge shows the count.
            if (MegaboxPrefs.getUnreadCount(context, item.getId()) == 0) {
                holder.lastReceivedView.setTextColor(context.getResources().getColor(
                        android.R.color.black));
                holder.unreadCountView.setVisibility(View.GONE);
            } else {
                holder.lastReceivedView.setTextColor(context.getResources().getColor(
                        AppResources3.ColorRes.missed_calls_background));
                holder.unreadCountView.setText(MegaboxPrefs.getUnreadCount(context, item.getId()) + "");
                holder.unreadCountView.setVisibility(View.VISIBLE);
            }

            // Any type other than the two multicast types, including null, gets the internet icon.
            if (item.getType() == MulticastInfo.GroupInfo.GroupType.POLYCOM_MULTICAST) {
                holder.icon.setImageResource(AppResources3.DrawableRes.ic_inteam_multicast);
            }
            else if (item.getType() == MulticastInfo.GroupInfo.GroupType.SECURE_MULTICAST) {
                holder.icon.setImageResource(AppResources3.DrawableRes.ic_inteam_secure_multicast);
            } else {
                holder.icon.setImageResource(AppResources3.DrawableRes.ic_inteam_internet);
            }

            updateIndicator(getContext(), service, holder.voiceStatusIcon, holder.groupNameView, holder.speakingView, item.getId());

            // The position is captured in this listener, so a recycled row's listener is replaced
            // on every bind.
            holder.voiceStatusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.log("position you are clicking is " + position);
                    BlockingQueue<String> talkQueue = MulticastAdapter.this.service.getTalkQueue();
                    // The tap does nothing when the queue is empty, when this group is not queued,
                    // or when this group is already at the head.
                    if (talkQueue.isEmpty()) {
                        return;
                    }
                    if (!talkQueue.contains(items.get(position).getId())) {
                        return;
                    }
                    if (talkQueue.peek().equals(items.get(position).getId())) {
                        return;
                    }
                    Logger.log("continue");

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    // The key includes the username, so each user has a separate click timestamp.
                    long lastClickedTimestamp = sp.getLong(ProfileStore.getUsername(getContext()) + ":talkfragment:multicastadapter:lastClickedTimeStamp", 0);
                    long now = System.currentTimeMillis();

                    // constrain to avoid clicking twice.
                    if (now - lastClickedTimestamp > 2000){

                        Logger.log("draining to " + items.get(position).getGroupName());
                        // The group's index in a snapshot of the queue is the number of head
                        // entries to remove, and the removed entries are discarded. For example,
                        // with queue [A, B, C], tapping C removes A and B and leaves C at the
                        // head.
                        talkQueue.drainTo(new ArrayList<String>(), Arrays.asList(talkQueue.toArray()).indexOf(items.get(position).getId()));
                        Logger.log("successfully drained");
                        // 2: the group is now talking
                        MegaboxPrefs.setQueueStatus(getContext(), talkQueue.peek().toString(), 2);

                        if (queueListener != null) {
                            queueListener.onChanged();
                        }

                        // save timestamp to prevent double clicking
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putLong(ProfileStore.getUsername(getContext()) + ":talkfragment:multicastadapter:lastClickedTimeStamp", System.currentTimeMillis());
                        // commit writes synchronously, so an immediate second click reads the new
                        // timestamp.
                        editor.commit();

                    }
                }
            });
        }


        return convertView;
    }

    public static void updateIndicator(Context context, PushToTalkService service, ImageView voiceStatusIcon, TextView groupNameView, TextView speakingView, String groupId) {
        // Status 0 resets the row, 1 means queued and 2 means talking. Any other value matches
        // neither case, so a recycled row keeps whatever indicator it showed before.
        int queueStatus = MegaboxPrefs.getQueueStatus(context, groupId);
        // 0: no voice activity in this group
        if (queueStatus == 0) {
            voiceStatusIcon.setBackgroundDrawable(context.getResources().getDrawable(AppResources3.DrawableRes.ic_voice_indicator_none));
            groupNameView.setTextColor(context.getResources().getColor(android.R.color.black));
            speakingView.setText("");
        } else {
            // Without a service the label is "Someone"; with one, it is the value
            // service.getGroupName returns for this group id.
            String speakerName = "Someone";

            if (service != null) {
                speakerName = service.getGroupName(groupId);
            }

            switch (queueStatus) {
                case 1:
                    // group is waiting in the queue
                    voiceStatusIcon.setBackgroundDrawable(context.getResources().getDrawable(AppResources3.DrawableRes.ic_voice_indicator_in_queue));
                    groupNameView.setTextColor(context.getResources().getColor(AppResources3.ColorRes.multicast_in_queue));
                    // show who is talking
                    speakingView.setText(speakerName);
                    break;
                case 2:
                    // group is talking, indicator is animated
                    voiceStatusIcon.setBackgroundDrawable(context.getResources().getDrawable(AppResources3.DrawableRes.voice_indicator_active_animation));
                    // The drawable set just above must be an AnimationDrawable for this cast, and
                    // start is needed to run its frames.
                    AnimationDrawable animation = (AnimationDrawable) voiceStatusIcon.getBackground();
                    animation.start();
                    groupNameView.setTextColor(context.getResources().getColor(AppResources3.ColorRes.multicast_active));
                    // show who is talking
                    speakingView.setText(speakerName);
                    break;
            }
        } 
    }

    /**
     * Caches the row's child views so findViewById runs only once per inflated row.
     */
    static class ViewHolder {
        ImageView icon, micIcon, voiceStatusIcon;
        RelativeLayout parentView;
        TextView groupNameView, speakingView, lastReceivedView, unreadCountView;
        LinearLayout lastReceivedLayout;
    }
}
