/*
 * Binds each call in a list to a card row. A card shows the name and address, the hold or resume
 * icon, a status timer, a photo or avatar, and either incoming or in-call buttons. It also shows
 * pending-transfer text, marks the active call and sets whether merge is allowed. bindCall runs
 * these steps in order for one position, reading call and core state at bind time, so a card only
 * changes when it is rebound. The list, core and active call are fixed at construction;
 * CallFragment2 replaces the whole adapter to show new state. Row taps report getAdapterPosition()
 * to the listener, and the presenter indexes its own list with it.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import android.support.v4.view.ViewCompat;

public class CallListAdapter extends RecyclerView.Adapter {

    private static final String logTag = "vk";

    private Context context;
    /**
     * Overwritten by the constructor with the caller's list, which is held by reference, not
     * copied; getItemCount reads its size directly.
     */
    private List<LinphoneCall> calls = Collections.emptyList();
    private LinphoneCore core;
    private CallFragment2.CallActionListener listener;
    private LayoutInflater inflater;
    /**
     * Compared by reference (==) in highlightCard, updateTransferState and updateMergeButton to
     * decide which card is styled as active.
     */
    private LinphoneCall activeCall;

    public CallListAdapter(Context context, List<LinphoneCall> calls, LinphoneCore core, LinphoneCall activeCall, CallFragment2.CallActionListener listener) {

        this.context = context;

        inflater = LayoutInflater.from(this.context);
        this.calls = calls;
        this.core = core;
        this.activeCall = activeCall;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every row uses the same layout.
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only source of holders and it always builds a
        // CallViewHolder.
        bindCall((CallViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    public CallViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_more_calls, parent, false);
        CallViewHolder holder = new CallViewHolder(view);
        return holder;
    }

    public void bindCall(CallViewHolder holder, int position) {

        LinphoneCall call = calls.get(position);

        // Display name
        holder.title.setText(CallManager.getDisplayName(context, call));

        // Set address
        String tmpAddress = call.getRemoteAddress().asStringUriOnly();
        // The subtitle defaults to the bare user name. The longer CallUtils.getDisplayAddress form
        // is used only when the remote domain matches neither the stored profile address nor the
        // backup host, and is not an IPv4 literal. Example: user 1001 on the profile's own domain
        // shows 1001, while the same user on another named host shows the display address.
        // getDomain() must be non-null, since equals is called on it.
        String extractedUsername = call.getRemoteAddress().getUserName();
        String setAddress = extractedUsername;
        if (!call.getRemoteAddress().getDomain().equals(ProfileStore.getAddress(context)) && !call.getRemoteAddress().getDomain().equals(ProfileStore.getBackupHost(context))
            && !AppUtils.isValidIpv4(call.getRemoteAddress().getDomain())) {

            setAddress = CallUtils.getDisplayAddress(call.getRemoteAddress());
        }
        holder.subtitle.setText(setAddress);

        // Set hold icon
        int holdIconId = CallManager.isCallPaused(core, call) ? R.drawable.ic_more_resume : R.drawable.ic_more_hold;
        // Paused calls show the resume icon and all others the hold icon; the same tap goes to
        // onHoldClick, which toggles based on the call's state.
        holder.holdIcon.setImageResource(holdIconId);

        // Timer
        updateTimer(holder.status, call);

        // Photo
        Uri imageUri = CallUtils.getContactPhotoUri(context, call.getRemoteAddress(), context.getContentResolver());
        // A ContactDatabase is created on every bind and looked up by the remote user name. The
        // returned row's imUser decides the avatar fallback below.
        ContactDatabase contactDb = new ContactDatabase(context);
        ContactDatabase contact = contactDb.findByImUser(call.getRemoteAddress().getUserName());

        // A contact photo URI takes precedence. The imUser avatar is used only when there is no
        // photo and the stored imUser is non-empty. When neither applies, the avatar view shows
        // the default image.
        if (imageUri != null)
            CallUtils.setContactPhoto(context, holder.avatar, Uri.parse(imageUri.toString()), R.drawable.unknown_small);
        else if (contact != null && contact.imUser != null && !contact.imUser.isEmpty()) {
            AvatarUtils.showAvatarWithSize(context, holder.avatar, contact.imUser, R.drawable.incoming_call_icon, false);
        } else {
            holder.avatar.setImageResource(R.drawable.unknown_small);
        }

        // These four steps each set every view they touch on both branches, so a recycled card
        // never keeps the previous row's buttons, transfer text, styling or merge state.
        // highlightCard runs after updateTransferState and writes the same values, so its result
        // is what stands.
        updateCallOptions(holder, call);
        updateTransferState(holder, call);
        highlightCard(holder.itemView, call);
        updateMergeButton(holder, call);
    }

    /**
     * Merge is disabled on the active call's card while CallUtils reports no conference calls. It
     * is also disabled on any call flagged by the check below. Both the enabled flag and the icon
     * tint are set on every path.
     */
    private void updateMergeButton(CallViewHolder holder, LinphoneCall call) {

        boolean shouldDisableMerge = false;
        if (call == activeCall && CallUtils.getConferenceCalls(core).size() == 0) {
            shouldDisableMerge = true;
        }
        // A flagged call is never mergeable, whatever its active or conference status.
        if (CallUtils.isDolbyCall(call)) {
            shouldDisableMerge = true;
        }

        if (shouldDisableMerge) {
            holder.mergeFrame.setEnabled(false);
            AppUtils.tintDrawable(holder.mergeIcon.getDrawable(), ContextCompat.getColor(context, R.color.text_button_disabled));
            // Returning here keeps the enabled tint below from overwriting the disabled one.
            return;
        }
        holder.mergeFrame.setEnabled(true);
        AppUtils.tintDrawable(holder.mergeIcon.getDrawable(), ContextCompat.getColor(context, android.R.color.black));
    }

    /**
     * The active call's card gets elevation 50 and a pale green background. Every other card gets 5
     * and white. Both branches set both values so recycled cards switch cleanly.
     */
    private void highlightCard(View view, LinphoneCall call) {

        if (call == activeCall) {
            ViewCompat.setElevation(view, 50.0F);
            ((CardView) view).setCardBackgroundColor(ContextCompat.getColor(context, R.color.pale_green));
        } else {
            ViewCompat.setElevation(view, 5.0F);
            ((CardView) view).setCardBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
        }
    }

    private void updateTransferState(CallViewHolder holder, LinphoneCall call) {

        // The call-log id is the key for every call-tracker lookup in this method.
        String callId = call.getCallLog().getCallId();

        // Transfer text and transferring
        if (CallManager.getCallTracker().hasPendingTransfer(callId)) {
            holder.transferText.setVisibility(View.VISIBLE);

            // A target containing from: picks the transferring_from text. Any other target picks
            // transferring_to after stripping to:. The rest of the string is looked up as an
            // address among the core's calls to get the other party's name. Example: from:abc
            // looks up abc and fills transferring_from with that call's display name.
            String receivedId = CallManager.getCallTracker().getTransferTarget(callId);
            if (receivedId.contains("from:")) {

                LinphoneCall otherCall = CallUtils.findCallByAddress(core, receivedId.replace("from:", ""));
                String transferString = context.getString(R.string.transferring_from, CallManager.getDisplayName(context, otherCall));
                holder.transferText.setText(transferString);
            } else {

                LinphoneCall otherCall = CallUtils.findCallByAddress(core, receivedId.replace("to:", ""));
                String transferString = context.getString(R.string.transferring_to, CallManager.getDisplayName(context, otherCall));
                holder.transferText.setText(transferString);
            }

        } else {
            holder.transferText.setVisibility(View.GONE);
        }

        // Transfer icon
        if (CallManager.getCallTracker().hasPendingTransfer(callId) || !CallManager.isCallConnected(call)) {
            // Transfer is blocked while one is already pending for this call or while the call is
            // not connected.
            holder.transferFrame.setEnabled(false);
            AppUtils.tintDrawable(holder.transferIcon.getDrawable(), ContextCompat.getColor(context, R.color.text_button_disabled));
        } else {
            holder.transferFrame.setEnabled(true);
            AppUtils.tintDrawable(holder.transferIcon.getDrawable(), ContextCompat.getColor(context, android.R.color.black));
        }

        // Call card
        if (call == activeCall) {
            // Same elevation and colour rule as highlightCard, which bindCall runs right after
            // this method.
            ViewCompat.setElevation(holder.itemView, 50.0F);
            ((CardView) holder.itemView).setCardBackgroundColor(ContextCompat.getColor(context, R.color.pale_green));
        } else {
            ViewCompat.setElevation(holder.itemView, 5.0F);
            ((CardView) holder.itemView).setCardBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
        }
    }

    private void updateCallOptions(CallViewHolder holder, LinphoneCall call) {

        // Show incoming options for answer/decline
        if (call.getState() == LinphoneCall.State.IncomingReceived) {
            // Only a call still in IncomingReceived gets the answer and decline buttons. Every
            // other state, outgoing ringing included, shows the regular call options.
            holder.incomingOptions.setVisibility(View.VISIBLE);
            holder.callOptions.setVisibility(View.GONE);
        } else {
            holder.incomingOptions.setVisibility(View.GONE);
            holder.callOptions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first matching state wins, checked in the order outgoing, incoming, registering,
     * connected, ended. A state that is not connected stops the chronometer and shows fixed text.
     * A connected call starts it from a back-dated base so it keeps counting. If no branch
     * matches, the chronometer keeps whatever it showed before, which on a recycled card is the
     * previous row's state.
     */
    private void updateTimer(Chronometer status, LinphoneCall call) {

        if (CallManager.isOutgoingCalling(call)) {
            status.stop();
            status.setText(R.string.calling);
        } else if (CallManager.isIncomingRinging(call)) {
            status.stop();
            status.setText(R.string.call_incoming_state);
        } else if (CallManager.isRegistering(call)) {
            status.stop();
            status.setText(R.string.notification_register_progress);
        } else if (CallManager.isCallConnected(call)) {

            int duration = call.getDuration();
            // The duration is treated as seconds and scaled to milliseconds to match
            // elapsedRealtime. Example: a 90 s call gives base = now - 90000, so the chronometer
            // reads 01:30 and counts on from there.
            status.setBase(SystemClock.elapsedRealtime() - (duration * 1000));
            status.start();
        } else if (CallManager.isCallEnded(call)) {
            status.stop();
            status.setText(R.string.call_ended);
        }
    }

    /**
     * Looks up every row view once and wires each control to the adapter's listener. Each tap
     * reports getAdapterPosition() at click time. That is RecyclerView.NO_POSITION (-1) when the
     * row is no longer bound to data, and the value is forwarded unchanged.
     */
    class CallViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subtitle;
        TextView transferText;
        LinearLayout callOptions;
        LinearLayout incomingOptions;
        FrameLayout holdFrame;
        FrameLayout transferFrame;
        FrameLayout mergeFrame;
        FrameLayout endCallFrame;
        Chronometer status;
        ImageView holdIcon;
        ImageView transferIcon;
        ImageView mergeIcon;
        ImageView avatar;
        Button answerButton;
        Button declineButton;

        CallViewHolder(View view) {
            super(view);

            // Top
            title = (TextView) view.findViewById(R.id.tvTitle);
            subtitle = (TextView) view.findViewById(R.id.tvSubTitle);
            transferText = (TextView) view.findViewById(R.id.tvTransfer);

            // Bottom
            callOptions = (LinearLayout) view.findViewById(R.id.llCallOptions);
            incomingOptions = (LinearLayout) view.findViewById(R.id.llIncomingCallOptions);
            holdFrame = (FrameLayout) view.findViewById(R.id.flHold);
            transferFrame = (FrameLayout) view.findViewById(R.id.flTransfer);
            mergeFrame = (FrameLayout) view.findViewById(R.id.flMerge);
            endCallFrame = (FrameLayout) view.findViewById(R.id.flEndCall);

            // Status and icons
            status = (Chronometer) view.findViewById(R.id.cStatus);
            holdIcon = (ImageView) view.findViewById(R.id.ivHold);
            transferIcon = (ImageView) view.findViewById(R.id.ivTransfer);
            mergeIcon = (ImageView) view.findViewById(R.id.ivMerge);
            avatar = (ImageView) view.findViewById(R.id.ivAvatar);

            // Incoming
            answerButton = (Button) view.findViewById(R.id.btnAnswer);
            declineButton = (Button) view.findViewById(R.id.btnDecline);

            // Apply onclick handlers
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the card body, outside the action controls, reports a plain call
                    // selection.
                    if (listener != null)
                        listener.onCallClick(getAdapterPosition());
                }
            });

            holdFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onHoldClick(getAdapterPosition());
                }
            });

            transferFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onTransferClick(getAdapterPosition());
                }
            });

            mergeFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onMergeClick(getAdapterPosition());
                }
            });

            endCallFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onEndClick(getAdapterPosition());
                }
            });

            // Incoming
            answerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onAnswerClick(getAdapterPosition());
                }
            });

            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onDeclineClick(getAdapterPosition());
                }
            });
        }
    }
}
