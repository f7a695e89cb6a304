/*
 * Shows a platform time picker preset to the hour and minute that newInstance keeps in the
 * fragment arguments, and hands the chosen time to the listener set on the fragment.
 */
package unnamed;

import android.support.v4.app.DialogFragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {
    public static final String TAG = "xp";

    private TimePickerDialog.OnTimeSetListener listener;

    /**
     * Callers must create the fragment here, because onCreateDialog reads getArguments, which a
     * plain constructor leaves null.
     */
    public static TimePickerFragment newInstance(int hour, int min) {
        TimePickerFragment frag = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt("com.welsanor.linphonelibrary.fragments.TimePickerFragment.BASE_HOUR", hour);
        args.putInt("com.welsanor.linphonelibrary.fragments.TimePickerFragment.BASE_MIN", min);
        frag.setArguments(args);
        return frag;
    }

    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        final int hour = getArguments().getInt("com.welsanor.linphonelibrary.fragments.TimePickerFragment.BASE_HOUR");
        final int min = getArguments().getInt("com.welsanor.linphonelibrary.fragments.TimePickerFragment.BASE_MIN");

        // The clock format follows the device's 12- or 24-hour setting, while hour is always given
        // as 0 to 23.
        return new TimePickerDialog(
                getActivity(), listener, hour, min, DateFormat.is24HourFormat(getActivity())
        );
    }
}
