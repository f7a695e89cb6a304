/*
 * Builds the dialog that adds or edits one time period: a name field in a custom title, a repeat
 * row, and six schedule panels (daily, weekly, monthly by date, monthly by appearance, yearly,
 * once), of which the presenter shows one at a time. onCreateDialog inflates the views, stores
 * them in fields and wires every click, switch and text change to the presenter field. The
 * presenter drives the screen back through the overridden setters: it fills texts, sets switches
 * and selected weekdays, picks the visible panel and can make everything read-only. setPresenter
 * must run before onStart and before any user input, because those paths call the presenter. The
 * setters read fields that onCreateDialog assigns, so they must not be called before it has run.
 * Subclasses supply the colours used for the button text and the repeat and appearance icons.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class TimePeriodEditorFragment extends BaseFragment
    implements PriorityContract.PriorityPresenter {

  public static final String TAG = "amo";

  /**
   * Receives every user action from this dialog (button presses, name edits, row clicks, switch
   * changes). It is null until setPresenter is called, and every listener here dereferences it
   * without a check.
   */
  private PriorityContract.PriorityView presenter;

  private RelativeLayout repeatLayout;
  private ImageView repeatIcon;
  private TextView repeatText;

  private LinearLayout dailyPanel;
  private LinearLayout weeklyPanel;
  private LinearLayout monthlyByDatePanel;
  private LinearLayout monthlyByAppearancePanel;
  private LinearLayout yearlyPanel;
  private LinearLayout oncePanel;

  private RelativeLayout dailyFromLayout;
  private RelativeLayout dailyToLayout;
  private TextView dailyFromText;
  private TextView dailyToText;
  private SwitchCompat dailyAllDaySwitch;
  /**
   * Kept in a field so that the switch and pickTime get the same listener instance; pickTime is
   * always handed the switch together with its listener.
   */
  private OnCheckedChangeListener dailyAllDayListener;

  private RelativeLayout weeklyFromLayout;
  private RelativeLayout weeklyToLayout;
  private TextView weeklyFromText;
  private TextView weeklyToText;
  private SwitchCompat weeklyAllDaySwitch;
  /**
   * Seven day views, indexed from 0 for Sunday to 6 for Saturday. The same index goes to
   * setTextColorFor and is read back in setCheckedItems.
   */
  private TextView[] weekdayViews;
  private OnCheckedChangeListener weeklyAllDayListener;

  private RelativeLayout monthlyByDateFromTimeLayout;
  private RelativeLayout monthlyByDateToTimeLayout;
  private RelativeLayout monthlyByDateFromDayLayout;
  private RelativeLayout monthlyByDateToDayLayout;
  private TextView monthlyByDateFromTimeText;
  private TextView monthlyByDateToTimeText;
  private TextView monthlyByDateFromDayText;
  private TextView monthlyByDateToDayText;

  private RelativeLayout monthlyByAppearanceFromLayout;
  private RelativeLayout monthlyByAppearanceToLayout;
  private TextView monthlyByAppearanceFromText;
  private TextView monthlyByAppearanceToText;
  private SwitchCompat monthlyByAppearanceAllDaySwitch;
  /**
   * A separate seven-view array for the monthly-by-appearance panel. It uses the same Sunday=0 to
   * Saturday=6 indexing as weekdayViews, but setSelectedItems fills it instead of setCheckedItems.
   */
  private TextView[] monthlyByAppearanceDayViews;
  private OnCheckedChangeListener monthlyByAppearanceAllDayListener;
  private RelativeLayout appearanceLayout;
  private TextView appearanceText;

  private RelativeLayout yearlyFromTimeLayout;
  private RelativeLayout yearlyToTimeLayout;
  private RelativeLayout yearlyFromDateLayout;
  private RelativeLayout yearlyToDateLayout;
  private TextView yearlyFromTimeText;
  private TextView yearlyToTimeText;
  private TextView yearlyFromDateText;
  private TextView yearlyToDateText;

  private RelativeLayout onceFromTimeLayout;
  private RelativeLayout onceToTimeLayout;
  private RelativeLayout onceFromDateLayout;
  private RelativeLayout onceToDateLayout;
  private TextView onceFromTimeText;
  private TextView onceToTimeText;
  private TextView onceFromDateText;
  private TextView onceToDateText;
  private SwitchCompat onceAllDaySwitch;
  private OnCheckedChangeListener onceAllDayListener;

  /**
   * Lives in the custom title view, not in the content view, so it is looked up from
   * dialogTitleView.
   */
  private AppCompatEditText timePeriodEditText;

  /**
   * dialog.
   */
  private AlertDialog dialog;

  /**
   * Builds the dialog in a fixed order: inflate both layouts, read the add/edit flag, create the
   * buttons, look up views, colour the icons, run the six panel initialisers, then attach the name
   * and repeat listeners. Each panel initialiser assigns the fields that the matching setters use.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater layoutInflater = LayoutInflater.from(getHostActivity());
    View dialogTitleView = layoutInflater.inflate(ResourceIds.LayoutIds.dialog_title_time_period
        ,null);
    View dialogContentView = layoutInflater
        .inflate(ResourceIds.LayoutIds.fragment_time_period_editor, null);

    // True selects add mode, so Done calls addTimePeriod. False selects edit mode, so Done calls
    // updateTimePeriod and a Delete button is added. Bundle.getBoolean returns false when the key
    // is absent, so a missing argument opens the dialog in edit mode.
    final boolean addOrEdit = getArguments().getBoolean(
        "com.welsanor.settings.timelot.timeperiod.FrsipTimePeriodEditorFragment.ADD_OR_EDIT");

    AlertDialog.Builder dialogBuilder = new AlertDialog
        .Builder(getHostActivity())
        .setCustomTitle(dialogTitleView)
        .setView(dialogContentView)
        .setPositiveButton(ResourceIds.StringIds.done, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // The flag is final and captured by the listener, so the mode chosen at creation holds
            // for the whole life of this dialog.
            if (addOrEdit) {
              presenter.addTimePeriod();
            } else {
              presenter.updateTimePeriod();
            }
            dialogInterface.dismiss();
          }
        })
        .setNegativeButton(ResourceIds.StringIds.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
          }
        });

    // Only edit mode gets the neutral Delete button; an item that has not been added yet has
    // nothing to delete.
    if (!addOrEdit) {
      dialogBuilder
          .setNeutralButton(ResourceIds.StringIds.delete,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface,
                                    int i) {
                  presenter.deleteTimePeriod();
                  dialogInterface.dismiss();
                }
              });
    }

    // Stored in a field so the show listener below can reach the buttons. AlertDialog buttons can
    // only be fetched once the dialog is shown, which is why the colouring waits for onShow.
    dialog = dialogBuilder.create();

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        // Zero means no colour was supplied, so the black resource is used. Any other value is
        // passed to ContextCompat.getColor the same way, as a colour resource id.
        int color = (getButtonColor() == 0)
            ? android.R.color.black
            : getButtonColor();
        // All three buttons get the same colour. For example, if getButtonColor returns 0, each
        // button text is resolved from android.R.color.black.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getHostActivity(), color));
        dialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getHostActivity(), color));
        dialog.getButton(Dialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(getHostActivity(), color));
        dialog.getWindow().clearFlags(
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams
                .FLAG_NOT_FOCUSABLE); // allows user to input text
      }
    });

    repeatLayout = (RelativeLayout) dialogContentView.findViewById(ResourceIds.ViewIds.rlRepeat);
    repeatIcon = (ImageView) dialogContentView.findViewById(ResourceIds.ViewIds.ivRepeat);
    repeatText = (TextView) dialogContentView.findViewById(ResourceIds.ViewIds.tvRepeat);
    dailyPanel = (LinearLayout) dialogContentView.findViewById(ResourceIds.ViewIds.llDaily);
    weeklyPanel = (LinearLayout) dialogContentView.findViewById(ResourceIds.ViewIds.llWeekly);
    monthlyByDatePanel = (LinearLayout) dialogContentView.findViewById(ResourceIds.ViewIds
        .llMonthlyByDate);
    monthlyByAppearancePanel = (LinearLayout) dialogContentView.findViewById(ResourceIds.ViewIds
        .llMonthlyByAppearance);
    yearlyPanel = (LinearLayout) dialogContentView.findViewById(ResourceIds.ViewIds.llYearly);
    oncePanel = (LinearLayout) dialogContentView.findViewById(ResourceIds.ViewIds.llOnce);
    timePeriodEditText =
        (AppCompatEditText) dialogTitleView.findViewById(ResourceIds.ViewIds.edtTimePeriod);
    // Same rule as the button colour: 0 falls back to the black resource, and any other value is
    // treated as a colour resource id. It is applied to both the repeat icon and the appearance
    // icon. getAppearanceColor is called a second time when the value is non-zero, so the subclass
    // should return the same value on each call.
    int color = (getAppearanceColor() == 0)
        ? android.R.color.black
        : getAppearanceColor();
    repeatIcon.setColorFilter(ContextCompat.getColor(getHostActivity(), color));
    ((ImageView) dialogContentView.findViewById(ResourceIds.ViewIds.ivAppearance))
        .setColorFilter(ContextCompat.getColor(getHostActivity(), color));

    // These must run before the presenter starts, because every setter and panel switch it calls
    // reads the fields assigned here.
    initDailyViews(dialogContentView);
    initWeeklyViews(dialogContentView);
    initMonthlyByDateViews(dialogContentView);
    initMonthlyByAppearanceViews(dialogContentView);
    initYearlyViews(dialogContentView);
    initOnceViews(dialogContentView);

    // A TextWatcher also fires on programmatic setText, so the text written by setTimePeriodText
    // is pushed back to the presenter as a name as well.
    timePeriodEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // do nothing
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // do nothing
      }

      @Override
      public void afterTextChanged(Editable editable) {
        // Sends the whole current text as a plain string, not just the changed range. Any styling
        // from Html.fromHtml is lost here.
        presenter.setTimePeriodName(editable.toString());
      }
    });

    repeatLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The repeat row does not open anything itself; it only calls showProgress, and the
        // presenter handles the rest.
        presenter.showProgress();
      }
    });

    // With this off, back presses and touches outside do not close the dialog; only the Done,
    // Cancel and Delete buttons dismiss it.
    setCancelable(false);

    return dialog;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Called after super.onStart so the dialog and its views already exist when the presenter
    // starts pushing values into them.
    presenter.start();
  }

  /**
   * Wires the daily panel: both time rows open the time picker, and the all-day switch reports to
   * onAllDayChanged.
   */
  private void initDailyViews(View view) {
    dailyFromLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds.rlDailyFrom);
    dailyToLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds.rlDailyTo);
    dailyFromText = (TextView) view.findViewById(ResourceIds.ViewIds.tvDailyFrom);
    dailyToText = (TextView) view.findViewById(ResourceIds.ViewIds.tvDailyTo);
    dailyAllDaySwitch = (SwitchCompat) view.findViewById(ResourceIds.ViewIds.scDailyAllDay);
    dailyAllDayListener = new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Gets the new checked state together with both daily text views, so the presenter can
        // change them without knowing which panel they belong to.
        presenter.onAllDayChanged(b, dailyFromText, dailyToText);
      }
    };

    dailyFromLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The From and To rows make the same call with both text views; only the last argument
        // differs, true for From and false for To.
        presenter.pickTime(getFragmentManager(), dailyFromText, dailyToText,
            dailyAllDaySwitch, dailyAllDayListener,
            true);
      }
    });

    dailyToLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.pickTime(getFragmentManager(), dailyFromText, dailyToText,
            dailyAllDaySwitch, dailyAllDayListener,
            false);
      }
    });

    // The listener is attached last, after the switch field is assigned. It keeps firing when the
    // presenter later calls setDailyAllDay with a changed value.
    dailyAllDaySwitch.setOnCheckedChangeListener(dailyAllDayListener);
  }

  @Override
  public void setDailyFromText(String text) {
    dailyFromText.setText(text);
  }

  @Override
  public void setDailyToText(String text) {
    dailyToText.setText(text);
  }

  @Override
  public void setDailyAllDay(boolean isChecked) {
    // CompoundButton.setChecked calls the attached listener only when the state actually changes.
    // Setting true on an unchecked switch therefore calls onAllDayChanged(true, ...) back on the
    // presenter; setting the same value again does not.
    dailyAllDaySwitch.setChecked(isChecked);
  }

  /**
   * Builds the weekly panel in the same way as the daily one, and adds a click handler for each of
   * the seven day views.
   */
  private void initWeeklyViews(View view) {
    weeklyFromLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds.rlWeeklyFrom);
    weeklyToLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds.rlWeeklyTo);
    weeklyFromText = (TextView) view.findViewById(ResourceIds.ViewIds.tvWeeklyFrom);
    weeklyToText = (TextView) view.findViewById(ResourceIds.ViewIds.tvWeeklyTo);
    weeklyAllDaySwitch = (SwitchCompat) view.findViewById(ResourceIds.ViewIds.scWeeklyAllDay);
    weekdayViews = new TextView[7];
    weekdayViews[0] = (TextView) view.findViewById(ResourceIds.ViewIds.tvSundayWeekly);
    weekdayViews[1] = (TextView) view.findViewById(ResourceIds.ViewIds.tvMondayWeekly);
    weekdayViews[2] = (TextView) view.findViewById(ResourceIds.ViewIds.tvTuesdayWeekly);
    weekdayViews[3] = (TextView) view.findViewById(ResourceIds.ViewIds.tvWednesdayWeekly);
    weekdayViews[4] = (TextView) view.findViewById(ResourceIds.ViewIds.tvThursdayWeekly);
    weekdayViews[5] = (TextView) view.findViewById(ResourceIds.ViewIds.tvFridayWeekly);
    weekdayViews[6] = (TextView) view.findViewById(ResourceIds.ViewIds.tvSaturdayWeekly);
    weeklyAllDayListener = new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        presenter.onAllDayChanged(b, weeklyFromText, weeklyToText);
      }
    };

    weeklyFromLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.pickTime(getFragmentManager(), weeklyFromText, weeklyToText,
            weeklyAllDaySwitch, weeklyAllDayListener,
            true);
      }
    });

    weeklyToLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.pickTime(getFragmentManager(), weeklyFromText, weeklyToText,
            weeklyAllDaySwitch, weeklyAllDayListener,
            false);
      }
    });

    weeklyAllDaySwitch.setOnCheckedChangeListener(weeklyAllDayListener);

    for (int i=0; i<7; i++) {
      // A final copy of the loop counter is needed because the anonymous listener cannot capture
      // the changing loop variable. Each listener keeps its own index, from 0 for Sunday to 6 for
      // Saturday.
      final int dayIndex = i;
      weekdayViews[i].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The cast holds because this listener is only attached to the TextViews in
          // weekdayViews. The presenter gets the day index and the view it should restyle.
          presenter.setTextColorFor(dayIndex, (TextView) view);
        }
      });
    }
  }

  @Override
  public void setWeeklyFromText(String text) {
    weeklyFromText.setText(text);
  }

  @Override
  public void setWeeklyToText(String text) {
    weeklyToText.setText(text);
  }

  @Override
  public void setWeeklyAllDay(boolean isChecked) {
    weeklyAllDaySwitch.setChecked(isChecked);
  }

  /**
   * Goes through all seven indices and sets each one, so days left out of the map are deselected.
   * SparseBooleanArray.get returns false for a missing key. For example, a map holding only 1=true
   * and 3=true selects Monday and Wednesday and clears the other five; keys outside 0 to 6 are
   * ignored.
   */
  @Override
  public void setCheckedItems(SparseBooleanArray selectedItemsMap) {
    for (int i=0; i<7; i++) {
      weekdayViews[i].setSelected(selectedItemsMap.get(i));
    }
  }

  /**
   * This panel has no all-day switch. Its time rows pass null for both the switch and the
   * listener, and its day rows use pickDayOfMonth instead of a fragment-manager picker.
   */
  private void initMonthlyByDateViews(View view) {
    monthlyByDateFromTimeLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds
        .rlMonthlyByDateFromTime);
    monthlyByDateToTimeLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds
        .rlMonthlyByDateToTime);
    monthlyByDateFromDayLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds
        .rlMonthlyByDateFromDay);
    monthlyByDateToDayLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds
        .rlMonthlyByDateToDay);
    monthlyByDateFromTimeText = (TextView) view.findViewById(ResourceIds.ViewIds
        .tvMonthlyByDateFromTime);
    monthlyByDateToTimeText = (TextView) view.findViewById(ResourceIds.ViewIds
        .tvMonthlyByDateToTime);
    monthlyByDateFromDayText = (TextView) view.findViewById(ResourceIds.ViewIds
        .tvMonthlyByDateFromDay);
    monthlyByDateToDayText = (TextView) view.findViewById(ResourceIds.ViewIds
        .tvMonthlyByDateToDay);

    monthlyByDateFromTimeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.pickTime(getFragmentManager(), monthlyByDateFromTimeText,
            monthlyByDateToTimeText, null, null,
            true);
      }
    });

    monthlyByDateToTimeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.pickTime(getFragmentManager(), monthlyByDateFromTimeText,
            monthlyByDateToTimeText, null, null,
            false);
      }
    });

    monthlyByDateFromDayLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // True for the first day, false for the last day, matching the From/To convention of
        // pickTime.
        presenter.pickDayOfMonth(true);
      }
    });

    monthlyByDateToDayLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.pickDayOfMonth(false);
      }
    });
  }

  @Override
  public void setMonthlyByDateFromTime(String text) {
    monthlyByDateFromTimeText.setText(text);
  }

  @Override
  public void setMonthlyByDateToTime(String text) {
    monthlyByDateToTimeText.setText(text);
  }

  @Override
  public void setMonthlyByDateFromDay(String text) {
    monthlyByDateFromDayText.setText(text);
  }

  @Override
  public void setMonthlyByDateToDay(String text) {
    monthlyByDateToDayText.setText(text);
  }

  /**
   * Like the weekly panel, with its own day views and all-day switch, plus the appearance row that
   * calls pickAppearance.
   */
  private void initMonthlyByAppearanceViews(View view) {
    monthlyByAppearanceFromLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds
        .rlMonthlyByAppearanceFrom);
    monthlyByAppearanceToLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds
        .rlMonthlyByAppearanceTo);
    appearanceLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds
        .rlAppearance);
    monthlyByAppearanceFromText = (TextView) view.findViewById(ResourceIds.ViewIds
        .tvMonthlyByAppearanceFrom);
    monthlyByAppearanceToText = (TextView) view.findViewById(ResourceIds.ViewIds
        .tvMonthlyByAppearanceTo);
    appearanceText = (TextView) view.findViewById(ResourceIds.ViewIds
        .tvAppearance);
    monthlyByAppearanceAllDaySwitch = (SwitchCompat) view.findViewById(ResourceIds.ViewIds
        .scMonthlyByAppearanceAllDay);
    monthlyByAppearanceDayViews = new TextView[7];
    monthlyByAppearanceDayViews[0] = (TextView) view.findViewById(ResourceIds.ViewIds
        .tvSundayMonthly);
    monthlyByAppearanceDayViews[1] = (TextView) view.findViewById(ResourceIds.ViewIds
        .tvMondayMonthly);
    monthlyByAppearanceDayViews[2] = (TextView) view.findViewById(ResourceIds.ViewIds
        .tvTuesdayMonthly);
    monthlyByAppearanceDayViews[3] = (TextView) view.findViewById(ResourceIds.ViewIds
        .tvWednesdayMonthly);
    monthlyByAppearanceDayViews[4] = (TextView) view.findViewById(ResourceIds.ViewIds
        .tvThursdayMonthly);
    monthlyByAppearanceDayViews[5] = (TextView) view.findViewById(ResourceIds.ViewIds
        .tvFridayMonthly);
    monthlyByAppearanceDayViews[6] = (TextView) view.findViewById(ResourceIds.ViewIds
        .tvSaturdayMonthly);
    monthlyByAppearanceAllDayListener = new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Passes this panel's own From and To views, so an all-day change here leaves the weekly
        // and daily texts untouched.
        presenter.onAllDayChanged(b, monthlyByAppearanceFromText, monthlyByAppearanceToText);
      }
    };

    monthlyByAppearanceFromLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.pickTime(getFragmentManager(), monthlyByAppearanceFromText,
            monthlyByAppearanceToText, monthlyByAppearanceAllDaySwitch,
            monthlyByAppearanceAllDayListener, true);
      }
    });

    monthlyByAppearanceToLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.pickTime(getFragmentManager(), monthlyByAppearanceFromText,
            monthlyByAppearanceToText, monthlyByAppearanceAllDaySwitch,
            monthlyByAppearanceAllDayListener, false);
      }
    });

    appearanceLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        presenter.pickAppearance();
      }
    });

    monthlyByAppearanceAllDaySwitch.setOnCheckedChangeListener(monthlyByAppearanceAllDayListener);

    for (int i=0; i<7; i++) {
      final int dayIndex = i;
      monthlyByAppearanceDayViews[i].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          presenter.setTextColorFor(dayIndex, (TextView) view);
        }
      });
    }
  }

  @Override
  public void setMonthlyByAppearanceFrom(String text) {
    monthlyByAppearanceFromText.setText(text);
  }

  @Override
  public void setMonthlyByAppearanceTo(String text) {
    monthlyByAppearanceToText.setText(text);
  }

  @Override
  public void setMonthlyByAppearanceAllDay(boolean isChecked) {
    monthlyByAppearanceAllDaySwitch.setChecked(isChecked);
  }

  /**
   * Applies the same full seven-index rule as setCheckedItems, but to the monthly-by-appearance
   * day views. A day missing from the map ends up deselected.
   */
  @Override
  public void setSelectedItems(SparseBooleanArray selectedItemsMap) {
    for(int i=0; i<7; i++){
      monthlyByAppearanceDayViews[i].setSelected(selectedItemsMap.get(i));
    }
  }

  @Override
  public void setAppearanceText(String text) {
    appearanceText.setText(text);
  }

  /**
   * Yearly has no all-day switch, so the time rows pass nulls. The date rows call pickDate with
   * false as the last argument, while the once panel passes true; that is the only difference
   * between the two panels' date calls.
   */
  private void initYearlyViews(View view) {
    yearlyFromTimeLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds.rlYearlyFromTime);
    yearlyToTimeLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds.rlYearlyToTime);
    yearlyFromDateLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds.rlYearlyFromDate);
    yearlyToDateLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds.rlYearlyToDate);
    yearlyFromTimeText = (TextView) view.findViewById(ResourceIds.ViewIds.tvYearlyFromTime);
    yearlyToTimeText = (TextView) view.findViewById(ResourceIds.ViewIds.tvYearlyToTime);
    yearlyFromDateText = (TextView) view.findViewById(ResourceIds.ViewIds.tvYearlyFromDate);
    yearlyToDateText = (TextView) view.findViewById(ResourceIds.ViewIds.tvYearlyToDate);

    yearlyFromTimeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.pickTime(getFragmentManager(), yearlyFromTimeText, yearlyToTimeText,
            null, null, true);
      }
    });

    yearlyToTimeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.pickTime(getFragmentManager(), yearlyFromTimeText, yearlyToTimeText,
            null, null, false);
      }
    });

    yearlyFromDateLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The fourth argument marks which end was tapped: true for the From date, false for the To
        // date.
        presenter.pickDate(getFragmentManager(), yearlyFromDateText, yearlyToDateText,
            true, false);
      }
    });

    yearlyToDateLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.pickDate(getFragmentManager(), yearlyFromDateText, yearlyToDateText,
            false, false);
      }
    });
  }

  @Override
  public void setYearlyFromTime(String text) {
    yearlyFromTimeText.setText(text);
  }

  @Override
  public void setYearlyToTime(String text) {
    yearlyToTimeText.setText(text);
  }

  @Override
  public void setYearlyFromDate(String text) {
    yearlyFromDateText.setText(text);
  }

  @Override
  public void setYearlyToDate(String text) {
    yearlyToDateText.setText(text);
  }

  /**
   * Wires the once panel: time rows with an all-day switch, like the daily panel, and date rows,
   * like the yearly panel.
   */
  private void initOnceViews(View view) {
    onceFromTimeLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds.rlOnceFromTime);
    onceToTimeLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds.rlOnceToTime);
    onceFromDateLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds.rlOnceFromDate);
    onceToDateLayout = (RelativeLayout) view.findViewById(ResourceIds.ViewIds.rlOnceToDate);
    onceFromTimeText = (TextView) view.findViewById(ResourceIds.ViewIds.tvOnceFromTime);
    onceToTimeText = (TextView) view.findViewById(ResourceIds.ViewIds.tvOnceToTime);
    onceFromDateText = (TextView) view.findViewById(ResourceIds.ViewIds.tvOnceFromDate);
    onceToDateText = (TextView) view.findViewById(ResourceIds.ViewIds.tvOnceToDate);
    onceAllDaySwitch = (SwitchCompat) view.findViewById(ResourceIds.ViewIds.scOnceAllDay);
    onceAllDayListener = new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only the two time views are passed, never the date views, so the all-day switch can
        // affect the times while the dates stay as set.
        presenter.onAllDayChanged(b, onceFromTimeText, onceToTimeText);
      }
    };

    onceFromTimeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.pickTime(getFragmentManager(), onceFromTimeText, onceToTimeText,
            onceAllDaySwitch, onceAllDayListener,
            true);
      }
    });

    onceToTimeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.pickTime(getFragmentManager(), onceFromTimeText, onceToTimeText,
            onceAllDaySwitch, onceAllDayListener,
            false);
      }
    });

    onceFromDateLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.pickDate(getFragmentManager(), onceFromDateText, onceToDateText,
            true, true);
      }
    });

    onceToDateLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.pickDate(getFragmentManager(), onceFromDateText, onceToDateText,
            false, true);
      }
    });

    onceAllDaySwitch.setOnCheckedChangeListener(onceAllDayListener);
  }

  @Override
  public void setOnceFromTime(String text) {
    onceFromTimeText.setText(text);
  }

  @Override
  public void setOnceToTime(String text) {
    onceToTimeText.setText(text);
  }

  @Override
  public void setOnceFromDate(String text) {
    onceFromDateText.setText(text);
  }

  @Override
  public void setOnceToDate(String text) {
    onceToDateText.setText(text);
  }

  @Override
  public void setOnceAllDay(boolean isChecked) {
    onceAllDaySwitch.setChecked(isChecked);
  }

  @Override
  public void setTimePeriodText(String text) {
    // The text is parsed as HTML, so markup shows as styling and entities are decoded. For
    // example, "<b>Work</b>" shows a bold "Work". Because the watcher fires on setText, the
    // presenter then gets the plain string "Work" back through setTimePeriodName.
    timePeriodEditText.setText(Html.fromHtml(text));
  }

  @Override
  public void setRepeatText(String text) {
    repeatText.setText(text);
  }

  /**
   * Each show method makes exactly one panel VISIBLE and sets the other five to GONE, which also
   * takes them out of the layout so they leave no empty space.
   */
  @Override
  public void showDailyPanel() {
    dailyPanel.setVisibility(View.VISIBLE);
    weeklyPanel.setVisibility(View.GONE);
    monthlyByDatePanel.setVisibility(View.GONE);
    monthlyByAppearancePanel.setVisibility(View.GONE);
    yearlyPanel.setVisibility(View.GONE);
    oncePanel.setVisibility(View.GONE);
  }

  @Override
  public void showWeeklyPanel() {
    dailyPanel.setVisibility(View.GONE);
    weeklyPanel.setVisibility(View.VISIBLE);
    monthlyByDatePanel.setVisibility(View.GONE);
    monthlyByAppearancePanel.setVisibility(View.GONE);
    yearlyPanel.setVisibility(View.GONE);
    oncePanel.setVisibility(View.GONE);
  }

  @Override
  public void showMonthlyByDatePanel() {
    dailyPanel.setVisibility(View.GONE);
    weeklyPanel.setVisibility(View.GONE);
    monthlyByDatePanel.setVisibility(View.VISIBLE);
    monthlyByAppearancePanel.setVisibility(View.GONE);
    yearlyPanel.setVisibility(View.GONE);
    oncePanel.setVisibility(View.GONE);
  }

  @Override
  public void showMonthlyByAppearancePanel() {
    dailyPanel.setVisibility(View.GONE);
    weeklyPanel.setVisibility(View.GONE);
    monthlyByDatePanel.setVisibility(View.GONE);
    monthlyByAppearancePanel.setVisibility(View.VISIBLE);
    yearlyPanel.setVisibility(View.GONE);
    oncePanel.setVisibility(View.GONE);
  }

  @Override
  public void showYearlyPanel() {
    dailyPanel.setVisibility(View.GONE);
    weeklyPanel.setVisibility(View.GONE);
    monthlyByDatePanel.setVisibility(View.GONE);
    monthlyByAppearancePanel.setVisibility(View.GONE);
    yearlyPanel.setVisibility(View.VISIBLE);
    oncePanel.setVisibility(View.GONE);
  }

  @Override
  public void showOncePanel() {
    // The statements come in a different order from the other show methods, but the result is the
    // same: only oncePanel stays visible.
    weeklyPanel.setVisibility(View.GONE);
    dailyPanel.setVisibility(View.GONE);
    monthlyByDatePanel.setVisibility(View.GONE);
    monthlyByAppearancePanel.setVisibility(View.GONE);
    yearlyPanel.setVisibility(View.GONE);
    oncePanel.setVisibility(View.VISIBLE);
  }

  /**
   * Makes the whole editor read-only: the name field can no longer take focus and every row,
   * switch and day view stops taking clicks. The dialog buttons are not touched, so Done, Cancel
   * and Delete keep working.
   */
  @Override
  public void disableClicks() {
    // Both focus flags are cleared: the first blocks keyboard and trackball focus, and the second
    // blocks focus from touch.
    timePeriodEditText.setFocusable(false);
    timePeriodEditText.setFocusableInTouchMode(false);

    repeatLayout.setClickable(false);

    // View.setOnClickListener makes a view clickable again, so attaching a click listener after
    // this call brings that row back.
    dailyFromLayout.setClickable(false);
    dailyToLayout.setClickable(false);
    // This only blocks taps. setDailyAllDay and the other setters can still change the switch, and
    // its listener still fires.
    dailyAllDaySwitch.setClickable(false);

    weeklyFromLayout.setClickable(false);
    weeklyToLayout.setClickable(false);
    weeklyAllDaySwitch.setClickable(false);
    for (TextView item : weekdayViews) {
      item.setClickable(false);
    }

    // The monthly-by-date panel has no all-day switch, so only its four rows are disabled.
    monthlyByDateFromTimeLayout.setClickable(false);
    monthlyByDateToTimeLayout.setClickable(false);
    monthlyByDateFromDayLayout.setClickable(false);
    monthlyByDateToDayLayout.setClickable(false);

    monthlyByAppearanceFromLayout.setClickable(false);
    monthlyByAppearanceToLayout.setClickable(false);
    monthlyByAppearanceAllDaySwitch.setClickable(false);
    appearanceLayout.setClickable(false);
    for (TextView item : monthlyByAppearanceDayViews) {
      item.setClickable(false);
    }

    yearlyFromTimeLayout.setClickable(false);
    yearlyToTimeLayout.setClickable(false);
    yearlyFromDateLayout.setClickable(false);
    yearlyToDateLayout.setClickable(false);

    onceFromTimeLayout.setClickable(false);
    onceToTimeLayout.setClickable(false);
    onceFromDateLayout.setClickable(false);
    onceToDateLayout.setClickable(false);
    onceAllDaySwitch.setClickable(false);
  }

  /**
   * Must be called before onStart and before the user can tap anything, since both paths call the
   * stored object without a null check.
   */
  @Override
  public void setPresenter(PriorityContract.PriorityView presenter) {
    this.presenter = presenter;
  }

  /**
   * Returns a colour resource id for the repeat and appearance icons, or 0 to use the black
   * resource. Since it is called up to twice, it should return the same value on each call.
   */
  protected abstract int getAppearanceColor();
  /**
   * Returns a colour resource id for the text of all three dialog buttons, or 0 to use the black
   * resource. It is read each time the dialog is shown.
   */
  protected abstract int getButtonColor();
}
