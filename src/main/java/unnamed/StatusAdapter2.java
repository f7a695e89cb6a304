/*
 * RecyclerView adapter with one row per StatusItem: the row's title and subtitle come from the
 * runtime type of its Step, and its elevation marks rows whose session is active now. Each row
 * uses one layout and gets the click listener given at construction, which may be null. StatusItem
 * pairs a Program and Step with the step's position and its Session.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class StatusAdapter2 extends RecyclerView.Adapter<StatusAdapter2.StatusViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Replaced by the constructor's list, which is kept by reference, so changes to it appear only
     * after the adapter is notified.
     */
    private List<StatusItem> items = Collections.emptyList();
    private View.OnClickListener clickListener;

    public StatusAdapter2(Context context, List<StatusItem> items, View.OnClickListener clickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIds.LayoutIds.adapter_status, parent, false);
        return new StatusViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StatusViewHolder holder, int position) {
        Step entry = items.get(position).getEntry();

        // Rows are recycled, so every branch sets the subtitle's visibility as well as its text.
        if (entry instanceof DialStep) {
            DialStep dialStep = ((DialStep) entry);

            holder.titleView.setText(dialStep.describeRingTime(context));
            holder.subtitleView.setText(dialStep.describeDial(context));
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else if (entry instanceof VoicemailStep) {
            VoicemailStep ivrStep = ((VoicemailStep) entry);
            // getGreeting indexes the greetings array, so it must be within that array's length.
            String[] voicemailGreetings = context.getResources().getStringArray(ResourceIds.ArrayIds.greetings);

            holder.titleView.setText(ResourceIds.StringIds.voice_mail);
            holder.subtitleView.setText(voicemailGreetings[ivrStep.getGreeting()]);
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else if (entry instanceof HangupStep) {
            holder.titleView.setText(ResourceIds.StringIds.settings_disconnect_call);
            holder.subtitleView.setVisibility(View.GONE);
        } else {
            // Any other Step type, including the plain Step placeholder DefaultStatusPresenter
            // adds, shows the no-step text.
            holder.titleView.setText(ResourceIds.StringIds.settings_no_busy_step);
            holder.subtitleView.setVisibility(View.GONE);
        }

        Session period = items.get(position).getPeriod();

        // Elevation is set on every bind, 10 for a session active now and 1 otherwise, so a
        // recycled row never keeps an old highlight; a row with no session counts as inactive.
        if (period != null && period.isActiveNow()) {
            ViewCompat.setElevation(holder.rootView, 10);
        } else {
            ViewCompat.setElevation(holder.rootView, 1);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class StatusViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView titleView;
        TextView subtitleView;

        StatusViewHolder(View rootView) {
            super(rootView);

            this.rootView = rootView;
            titleView = (TextView) rootView.findViewById(ResourceIds.ViewIds.tvTitle);
            subtitleView = (TextView) rootView.findViewById(ResourceIds.ViewIds.tvSubtitle);

            // Set once per holder, not per bind, so every row shares the same listener.
            rootView.setOnClickListener(clickListener);
            ViewCompat.setElevation(rootView, 1);
        }
    }

    public static class StatusItem {
        private Program group;
        private Step entry;
        /**
         * Position of entry in its program's steps; 0 for the placeholder row.
         */
        private int index;
        private Session period;

        public StatusItem(Program group, Step entry, int index, Session period) {
            this.group = group;
            this.entry = entry;
            this.index = index;
            this.period = period;
        }

        public Step getEntry() {
            return entry;
        }

        public Session getPeriod() {
            return period;
        }
    }
}
