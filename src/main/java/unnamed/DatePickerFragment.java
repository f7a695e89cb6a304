/*
 * Shows a platform date picker preset to the year, month and day passed to newInstance.
 * newInstance stores them in the fragment arguments so they survive recreation, and onCreateDialog
 * reads them back. The picked date goes to the listener set beforehand.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DatePickerFragment extends DialogFragment {
    public static final String TAG = TimePickerFragment.class.getSimpleName();

    private DatePickerDialog.OnDateSetListener listener;

    /**
     * Use this factory rather than the constructor: onCreateDialog calls getArguments, which stays
     * null without setArguments.
     */
    public static DatePickerFragment newInstance(int year, int month, int day) {
        DatePickerFragment frag = new DatePickerFragment();
        Bundle args = new Bundle();
        // The same keys must be used in onCreateDialog, or getInt returns 0.
        args.putInt("com.welsanor.linphonelibrary.fragments.DatePickerFragment.BASE_YEAR", year);
        args.putInt("com.welsanor.linphonelibrary.fragments.DatePickerFragment.BASE_MONTH", month);
        args.putInt("com.welsanor.linphonelibrary.fragments.DatePickerFragment.BASE_DAY", day);
        frag.setArguments(args);
        return frag;
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int year = getArguments().getInt("com.welsanor.linphonelibrary.fragments.DatePickerFragment.BASE_YEAR");
        // month goes to DatePickerDialog unchanged, so callers pass it zero-based, as the platform
        // dialog expects.
        final int month = getArguments().getInt("com.welsanor.linphonelibrary.fragments.DatePickerFragment.BASE_MONTH");
        final int day = getArguments().getInt("com.welsanor.linphonelibrary.fragments.DatePickerFragment.BASE_DAY");
        return new DatePickerDialog(getActivity(), listener, year, month, day);
    }
}
