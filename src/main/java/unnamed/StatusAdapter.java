/*
 * Shows each StatusItem as a RecyclerView row whose title and subtitle describe its routing step,
 * and raises rows whose session is active now. onCreateViewHolder and onBindViewHolder only
 * delegate to inflateViewHolder and bindStatus. Every row shares the click listener given to the
 * constructor.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class StatusAdapter extends RecyclerView.Adapter {

    /**
     * Couples a step with its owning status and its priority for display; detail starts as null.
     */
    public static class StatusItem {

        private Program status;
        private Step step;
        private int priority;
        private Session detail;

        public StatusItem(Program status, Step step, int priority) {
            this.status = status;
            this.step = step;
            this.priority = priority;

            this.detail = null;
        }

        public Program getStatus() {
            return status;
        }

        public Step getStep() {
            return step;
        }

        public int getPriority() {
            return priority;
        }

        public Session getDetail() {
            return detail;
        }

    }

    private LayoutInflater inflater;
    /**
     * Starts as an empty list, which the constructor replaces with the caller's list by
     * assignment. Changes to that list show only after the adapter is notified.
     */
    private List<StatusItem> statusItems = Collections.emptyList();
    private Context context;
    private View.OnClickListener clickListener;

    public StatusAdapter(Context context, List<StatusItem> statusItems, View.OnClickListener clickListener) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.statusItems = statusItems;
        this.clickListener = clickListener;
    }

    public StatusItem getItem(int position) {
        return statusItems.get(position);
    }

    /**
     * Rows are inflated with attachToRoot false because RecyclerView attaches them itself.
     */
    public StatusViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(ResourceIds.LayoutIds.adapter_status, parent, false);

        StatusViewHolder myViewHolder = new StatusViewHolder(v);
        return myViewHolder;
    }

    /**
     * Every branch sets subtitle visibility because holders are reused; a row last used for a
     * hangup step would otherwise keep its subtitle hidden. A null step falls through to the last
     * branch.
     */
    public void bindStatus(StatusViewHolder holder, int position) {
        Step step = statusItems.get(position).getStep();
        if (step instanceof DialStep) {
            DialStep dialStep = (DialStep) step;
            holder.title.setText(dialStep.describeRingTime(context));
            holder.subtitle.setText(dialStep.describeDial(context));
            holder.subtitle.setVisibility(View.VISIBLE);
        } else if (step instanceof VoicemailStep) {
            VoicemailStep vmStep = (VoicemailStep) step;
            // The greeting value indexes this array directly, so the array needs an entry for
            // every value getGreeting can return; MyStatusLoader passes 0, 1 or 2 to
            // VoicemailStep.
            String[] arr = context.getResources().getStringArray(ResourceIds.ArrayIds.greetings);
            holder.title.setText(ResourceIds.StringIds.voice_mail);
            holder.subtitle.setText(arr[vmStep.getGreeting()]);
            holder.subtitle.setVisibility(View.VISIBLE);
        } else if (step instanceof HangupStep) {
            holder.title.setText(ResourceIds.StringIds.settings_disconnect_call);
            holder.subtitle.setVisibility(View.GONE);
        } else {
            holder.title.setText(ResourceIds.StringIds.settings_no_busy_step);
            holder.subtitle.setVisibility(View.GONE);
        }

        // A row whose session is active now gets elevation 30 to stand out. A null or inactive
        // session sets the resting value 2, which also undoes a raised state left on a reused
        // holder.
        Session session = statusItems.get(position).getDetail();
        if (session != null && session.isActiveNow()) {
            ViewUtils.setElevation(holder.itemView, 30f);
        } else {
            ViewUtils.setElevation(holder.itemView, 2f);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStatus((StatusViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return statusItems.size();
    }

    /**
     * Inner rather than static, so it can reach the adapter's clickListener when each holder is
     * created.
     */
    class StatusViewHolder extends RecyclerView.ViewHolder {

        /**
         * Refers to the same view as the inherited itemView field.
         */
        View itemView;
        TextView title;
        TextView subtitle;

        StatusViewHolder(View v) {
            super(v);

            itemView = v;
            title = (TextView) v.findViewById(ResourceIds.ViewIds.tvTitle);
            subtitle = (TextView) v.findViewById(ResourceIds.ViewIds.tvSubtitle);
            v.setOnClickListener(clickListener);
            ViewUtils.setElevation(v, 2f);
        }

    }

}
