/*
 * Builds a dialog whose layout holds a status row, a switch between a regular until date/time and
 * an advanced from/to range, and a time-zone error banner. Every tap is forwarded to the
 * presenter. The presenter must be set through bind or setPresenter before the dialog is created
 * or resumed, because the listeners and onResume call it without a null check. Its start() then
 * fills the fields back through the View2 setters, which assume onCreateDialog has already
 * assigned the widget fields. Subclasses supply the button, icon and status color resources, and 0
 * means use a default.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

abstract public class OverrideFragment extends BaseFragment implements OverrideContract.View2 {

    public static final String TAG = "amx";
    private TextView statusText;
    private ImageView statusIcon;
    private SwitchCompat advanceSwitch;
    private LinearLayout advanceOptionContainer;
    private LinearLayout regularOptionLayout;
    private OverrideContract.Presenter presenter;
    /**
     * Kept so that the show listener can recolor its buttons and dismissDialog can close it.
     */
    private Dialogs dialog;
    private RelativeLayout statusLayout;
    private RelativeLayout advanceOptionLayout;
    private TextView untilDateText;
    private TextView fromDateText;
    private TextView toDateText;
    private TextView untilTimeText;
    private TextView fromTimeText;
    private TextView toTimeText;
    private RelativeLayout untilDateLayout;
    private RelativeLayout fromDateLayout;
    private RelativeLayout toDateLayout;
    private RelativeLayout untilTimeLayout;
    private RelativeLayout fromTimeLayout;
    private RelativeLayout toTimeLayout;
    private TextView timeZoneErrorText;
    private RelativeLayout timeZoneErrorLayout;

    @Override
    public Activity getHostActivity() {
        return super.getHostActivity();
    }

    @Override
    public void bind(Object presenter) {
        // The cast is unchecked, so any object other than an OverrideContract.Presenter throws
        // ClassCastException here.
        setPresenter((OverrideContract.Presenter) presenter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        // No parent is passed at inflation; the view is handed to the dialog builder below.
        View contentView = inflater.inflate(R.layout.fragment_override, null);

        dialog = new Dialogs.DialogBuilder(getHostActivity())
                .setTitle(R.string.override)
                .setView(contentView)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Done only delegates to submit. The presenter closes the dialog through
                        // dismissDialog after the save completes.
                        presenter.submit();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Runs each time the dialog is shown and gives both buttons one color; a 0 from
                // getButtonColorRes falls back to black.
                int buttonColor = getButtonColorRes() == 0 ?
                        android.R.color.black : getButtonColorRes();

                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(getHostActivity(), buttonColor));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(getHostActivity(), buttonColor));
            }
        });

        statusLayout = (RelativeLayout) contentView.findViewById(R.id.rlStatus);
        statusText = (TextView) contentView.findViewById(R.id.tvStatus);
        statusIcon = (ImageView) contentView.findViewById(R.id.ivStatus);

        advanceOptionLayout = (RelativeLayout) contentView.findViewById(R.id.rlAdvanceOption);
        advanceSwitch = (SwitchCompat) contentView.findViewById(R.id.scAdvanceOption);
        advanceOptionContainer = (LinearLayout) contentView.findViewById(R.id.llAdvanceOption);
        regularOptionLayout = (LinearLayout) contentView.findViewById(R.id.llRegularOption);

        untilDateLayout = (RelativeLayout) contentView.findViewById(R.id.rlUntilDate);
        untilTimeLayout = (RelativeLayout) contentView.findViewById(R.id.rlUntilTime);
        fromDateLayout = (RelativeLayout) contentView.findViewById(R.id.rlFromDate);
        fromTimeLayout = (RelativeLayout) contentView.findViewById(R.id.rlFromTime);
        toDateLayout = (RelativeLayout) contentView.findViewById(R.id.rlToDate);
        toTimeLayout = (RelativeLayout) contentView.findViewById(R.id.rlToTime);
        untilDateText = (TextView) contentView.findViewById(R.id.tvUntilDate);
        untilTimeText = (TextView) contentView.findViewById(R.id.tvUntilTime);
        fromDateText = (TextView) contentView.findViewById(R.id.tvFromDate);
        fromTimeText = (TextView) contentView.findViewById(R.id.tvFromTime);
        toDateText = (TextView) contentView.findViewById(R.id.tvToDate);
        toTimeText = (TextView) contentView.findViewById(R.id.tvToTime);

        // When a subclass returns 0, the status text falls back to R.color.status through
        // getStatusColor and the icon tint falls back to black.
        int defaultStatusColor = getStatusColor() == 0 ?
                android.R.color.black : getStatusColor();
        int defaultIconColor = getIconColorRes() == 0 ?
                android.R.color.black : getIconColorRes();

        statusText.setTextColor(ContextCompat.getColor(getHostActivity(), defaultStatusColor));
        statusIcon.setColorFilter(ContextCompat.getColor(getHostActivity(), defaultIconColor));

        timeZoneErrorLayout = (RelativeLayout) contentView.findViewById(R.id.rlTimeZoneError);
        timeZoneErrorText = (TextView) contentView.findViewById(R.id.tvTimeZoneError);

        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.pickStatus();
            }
        });

        advanceOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the row toggles the switch, which fires the checked-change listener
                // below, so both paths end in presenter.setAdvance.
                advanceSwitch.toggle();
            }
        });

        advanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                presenter.setAdvance(b);
            }
        });

        untilDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The until pickers pass a null start view and isStart false, so the presenter
                // writes only the end value and never compares it with the start.
                presenter.showDatePicker(getFragmentManager(), null, untilDateText, false);
            }
        });

        fromDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The from and to pickers pass both views, so the presenter can rewrite the end
                // view when it copies the start into the end. isStart tells it which end is being
                // edited.
                presenter.showDatePicker(getFragmentManager(), fromDateText, toDateText, true);
            }
        });

        toDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.showDatePicker(getFragmentManager(), fromDateText, toDateText, false);
            }
        });

        untilTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.showTimePicker(getFragmentManager(), null, untilTimeText, false);
            }
        });

        fromTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.showTimePicker(getFragmentManager(), fromTimeText, toTimeText, true);
            }
        });

        toTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.showTimePicker(getFragmentManager(), fromTimeText, toTimeText, false);
            }
        });

        // Back presses and outside touches do not close the dialog; only its buttons and
        // dismissDialog do.
        setCancelable(false);
        return dialog;
    }

    protected abstract int getButtonColorRes();

    protected abstract int getIconColorRes();

    protected abstract int getStatusColorRes();

    /**
     * Maps a 0 from the subclass to R.color.status.
     */
    private int getStatusColor() {
        return getStatusColorRes() == 0 ?
                R.color.status : getStatusColorRes();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the dialog resets every date and time to now and
        // fetches the statuses again.
        presenter.start();
    }

    @Override
    public void showTimeZoneError(String message) {
        timeZoneErrorLayout.setVisibility(View.VISIBLE);
        timeZoneErrorText.setText(message);
    }

    @Override
    public void hideTimeZoneError() {
        timeZoneErrorLayout.setVisibility(View.GONE);
    }

    @Override
    public void setStatus(String status) {
        statusText.setText(status);
    }

    @Override
    public void showAdvanceOptions() {
        // The regular and advanced layouts are toggled as a pair, so one is visible and the other
        // GONE.
        regularOptionLayout.setVisibility(View.GONE);
        advanceOptionContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void showRegularOptions() {
        regularOptionLayout.setVisibility(View.VISIBLE);
        advanceOptionContainer.setVisibility(View.GONE);
    }

    @Override
    public void setUntilDate(String date) {
        untilDateText.setText(date);
    }

    @Override
    public void setUntilTime(String time) {
        untilTimeText.setText(time);
    }

    @Override
    public void setFromDate(String date) {
        fromDateText.setText(date);
    }

    @Override
    public void setFromTime(String time) {
        fromTimeText.setText(time);
    }

    @Override
    public void setToDate(String date) {
        toDateText.setText(date);
    }

    @Override
    public void setToTime(String time) {
        toTimeText.setText(time);
    }

    @Override
    public void dismissDialog() {
        // Depends on onCreateDialog having run; before that the dialog field is null.
        dialog.dismiss();
    }

    public void setPresenter(OverrideContract.Presenter presenter) {
        this.presenter = presenter;
    }
}
