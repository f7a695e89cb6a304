/*
 * Binds a list of steps to rows with a numbered label, a title and an optional subtitle. The texts
 * are chosen by the step's concrete type. One click listener, passed in by the caller, is shared
 * by every row.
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

public class StepsAdapter extends RecyclerView.Adapter<StepsAdapter.StepViewHolder> {

    private Context context;
    private LayoutInflater inflater;

    /**
     * The empty default is replaced by the constructor's list.
     */
    private List<Step> steps = Collections.emptyList();

    private View.OnClickListener clickListener;

    public StepsAdapter(Context context, List<Step> steps, View.OnClickListener clickListener) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.steps = steps;
        this.clickListener = clickListener;
    }

    @Override
    public StepViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        view = inflater.inflate(ResourceIds.LayoutIds.adapter_steps, parent, false);
        return new StepViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StepViewHolder holder, int position) {
        Step step = steps.get(position);

        if (step instanceof DialStep) {
            // Labels are numbered from 1, so position 0 shows "1"; dial steps use their own label
            // string.
            holder.numberView.setText(context.getResources().getString(
                    ResourceIds.StringIds.dial_step_label, "" + (position + 1)));
            DialStep dialStep = (DialStep) step;
            holder.titleView.setText(dialStep.describeRingTime(context));
            holder.subtitleView.setText(dialStep.describeDial(context));
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else if (step instanceof VoicemailStep) {
            holder.numberView.setText(context.getResources().getString(
                    ResourceIds.StringIds.step, "" + (position + 1)));
            VoicemailStep voicemailStep = (VoicemailStep) step;
            String[] greetings = context.getResources().getStringArray(
                    ResourceIds.ArrayIds.greetings);
            // setText with an int resolves a string resource.
            holder.titleView.setText(ResourceIds.StringIds.voice_mail);
            // The greeting value is used as an index into the greetings array, so it must fall
            // within that array.
            holder.subtitleView.setText(greetings[voicemailStep.getGreeting()]);
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else if (step instanceof HangupStep) {
            holder.numberView.setText(context.getResources().getString(
                    ResourceIds.StringIds.step, "" + (position + 1)));
            holder.titleView.setText(ResourceIds.StringIds.settings_disconnect_call);
            holder.subtitleView.setVisibility(View.GONE);
        } else {
            holder.numberView.setText(context.getResources().getString(
                    ResourceIds.StringIds.step, "" + (position + 1)));
            holder.titleView.setText(ResourceIds.StringIds.add_step);
            holder.subtitleView.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount() {
        return steps.size();
    }

    class StepViewHolder extends RecyclerView.ViewHolder {
        TextView numberView;
        TextView titleView;
        TextView subtitleView;

        StepViewHolder(View itemView) {
            super(itemView);
            numberView = (TextView) itemView.findViewById(ResourceIds.ViewIds.tvStep);
            titleView = (TextView) itemView.findViewById(ResourceIds.ViewIds.tvTitle);
            subtitleView = (TextView) itemView.findViewById(ResourceIds.ViewIds.tvSubtitle);

            // Set once when the holder is created; the fragment finds the clicked row through
            // getChildAdapterPosition.
            itemView.setOnClickListener(clickListener);
            ViewUtils.setElevation(itemView, 2.0F);
        }
    }
}
