/*
 * Binds each call in a caller-supplied list to a contact row. The title gets the display name, the
 * subtitle the address, and the chronometer either a state label or a ticking duration. The list
 * is held by reference, so the count and rows follow whatever it contains when the view asks.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;

import java.util.List;

import org.linphone.core.LinphoneCall;

/**
 * List adapter for the active call picker.
 */

public class ActiveCallAdapter extends BaseContactAdapter {
    private List<LinphoneCall> calls;

    public ActiveCallAdapter(Context context, List<LinphoneCall> calls,
                             ContactPickerFragment.ContactClickListener listener) {
        super(context, listener);
        this.calls = calls;
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        LinphoneCall call = calls.get(position);
        holder.titleText.setText(CallUtils.getDisplayName(context, call));

        updateCallTimer(holder.subtitleChronometer, call);

        holder.statusText.setVisibility(View.GONE);
        holder.subtitleText.setText(CallUtils.getAddressText(context, call));
    }

    /**
     * Shows the call state, or the running call duration, in the chronometer.
     */
    private void updateCallTimer(Chronometer chronometer, LinphoneCall call) {
        // The checks run in order and stop at the first match. A call that matches none of them
        // leaves the chronometer untouched.
        if (CallUtils.isOutgoingInProgress(call)) {
            chronometer.setText(R.string.calling);
        } else if (CallUtils.isIncomingRinging(call)) {
            chronometer.setText(R.string.call_incoming_state);
        } else if (CallUtils.isConnecting(call)) {
            chronometer.setText(R.string.notification_register_progress);
        } else if (CallUtils.isRunning(call)) {
            int duration = call.getDuration();
            // Backdates the base so the display starts at the elapsed time: a call that has run
            // for 90 seconds gets a base 90000 ms before now and shows 01:30.
            chronometer.setBase(SystemClock.elapsedRealtime() - (duration * 1000));
            chronometer.start();
        } else if (CallUtils.isEnded(call)) {
            chronometer.stop();
            chronometer.setText(R.string.call_ended);
        }
    }

}
