/*
 * Binds each conference participant to a card showing its display name and address, using the same
 * subtitle rule as CallListAdapter. Cards read their data at bind time from a list fixed at
 * construction; ConferenceFragment swaps in a new adapter to show changes. Three controls report
 * to ConferenceFragment's listener. Tapping the card calls onMergeClicked with no position. The
 * merge frame calls onParticipantRemoved and the end frame onParticipantTerminated, both with the
 * row's adapter position.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import android.support.v4.view.ViewCompat;

public class ConferenceAdapter2 extends RecyclerView.Adapter {

    private static final String logTag = "vo";

    private Context context;
    /**
     * Overwritten by the constructor with the caller's list, which is held by reference, not
     * copied.
     */
    private List<LinphoneCall> calls = Collections.emptyList();
    private LinphoneCore core;
    private ConferenceFragment.ConferenceActionListener listener;
    private LayoutInflater inflater;

    public ConferenceAdapter2(Context context, List<LinphoneCall> calls, LinphoneCore core, ConferenceFragment.ConferenceActionListener listener) {

        this.context = context;
        this.inflater = LayoutInflater.from(this.context);

        this.calls = calls;
        this.core = core;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; all rows share one layout.
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCall((ConferenceViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    public ConferenceViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_more_conference, parent, false);
        ConferenceViewHolder holder = new ConferenceViewHolder(view);
        return holder;
    }

    public void bindCall(ConferenceViewHolder holder, int position) {

        LinphoneCall call = calls.get(position);

        // Display name
        holder.title.setText(CallManager.getDisplayName(context, call));

        // Set address
        String tmpAddress = call.getRemoteAddress().asStringUriOnly();
        String extractedUsername = call.getRemoteAddress().getUserName();
        String setAddress = extractedUsername;
        // The subtitle is the bare user name unless the remote domain is neither the stored
        // profile address nor the backup host, and is not an IPv4 literal. In that case
        // CallUtils.getDisplayAddress supplies it. getDomain() must be non-null for equals to be
        // called.
        if (!call.getRemoteAddress().getDomain().equals(ProfileStore.getAddress(context)) && !call.getRemoteAddress().getDomain().equals(ProfileStore.getBackupHost(context))
            && !AppUtils.isValidIpv4(call.getRemoteAddress().getDomain())) {

            setAddress = CallUtils.getDisplayAddress(call.getRemoteAddress());
        }
        holder.subtitle.setText(setAddress);

        // Card
        ViewCompat.setElevation(holder.itemView, 5.0F);
    }

    /**
     * Only the title, subtitle and two action frames are looked up. Each listener call is guarded,
     * so with no listener a tap does nothing.
     */
    class ConferenceViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subtitle;
        FrameLayout mergeFrame;
        FrameLayout endCallFrame;

        ConferenceViewHolder(View view) {
            super(view);

            // Top
            title = (TextView) view.findViewById(R.id.tvTitle);
            subtitle = (TextView) view.findViewById(R.id.tvSubTitle);

            // Actions
            mergeFrame = (FrameLayout) view.findViewById(R.id.flMerge);
            endCallFrame = (FrameLayout) view.findViewById(R.id.flEndCall);

            // Apply onclick handlers
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onMergeClicked();
                }
            });

            mergeFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time and can be RecyclerView.NO_POSITION (-1)
                    // for a row that is no longer bound. It is forwarded unchanged, and the
                    // presenter indexes its participant list with it.
                    if (listener != null)
                        listener.onParticipantRemoved(getAdapterPosition());
                }
            });

            endCallFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onParticipantTerminated(getAdapterPosition());
                }
            });
        }
    }
}
