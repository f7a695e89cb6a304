/*
 * Lets the user create or edit one time period inside the entry list of
 * PriorityListAdapter.selectedItem, as one of six kinds: once, daily, weekly, monthly by date,
 * monthly by appearance or yearly. onCreate binds every control and wires the type spinner so that
 * only the matching section is visible. onResume then fills the form from
 * TimeSlotEditor.selectedTimeSlot unless TimeSlotEditor.addingPeriod is set. saveSlot works out
 * the kind from which section is visible, validates it and builds a SearchRule. It then appends
 * that rule to the shared list or puts it in the original slot's place. Only items whose timezone
 * is the string "2" can be changed; every other item is shown read-only.
 */
package org.linphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.linphone.ui.NumberPicker;

import unnamed.AppResources3;
import unnamed.PrefixCriteria;
import unnamed.SearchRule;
import unnamed.ExtendedEntry;
import unnamed.SyncState;
import unnamed.IntArrayMatcher;
import unnamed.CaseInsensitiveMatcher;
import unnamed.PriorityListAdapter;

public class TimePeriodEditor extends Activity {
	/**
	 * Window heading that also holds the slot name: populateFromSlot writes the stored name into
	 * it and saveSlot reads the new name back from the same view.
	 */
	private TextView						headingView;
	private Spinner							typeSpinner;
	/**
	 * One all-day checkbox per section. Each listener hides that section's time pickers and forces
	 * them to 00:00 and 23:59. populateFromSlot ticks the box again when a stored period has
	 * exactly those bounds.
	 */
	private CheckBox						allDayWeeklyBox, allDayMonthlyBox, allDayYearlyBox, allDayOnceBox,
											allDayAppearanceBox, allDayDailyBox;
	/**
	 * Loaded once in onCreate and applied to each TextView on the screen and to every row the
	 * three spinner adapters build.
	 */
	private Typeface						typeface;
	private TextView						saveButton, discardButton, deleteSlotButton;
	private DatePicker						fromDatePicker, toDatePicker;
	/**
	 * Start and end time pickers, one pair per section, all switched to 24-hour display in
	 * onCreate, so hours are read and written as 0 to 23. monthlyStartTimePicker and
	 * monthlyEndTimePicker are bound to the same views as fromTimeMonthlyPicker and
	 * toTimeMonthlyPicker.
	 */
	private TimePicker						fromTimeOncePicker, toTimeOncePicker, fromTimeWeeklyPicker,
											toTimeWeeklyPicker, fromTimeYearlyPicker, toTimeYearlyPicker,
											fromTimeDailyPicker, toTimeDailyPicker, monthlyStartTimePicker,
											monthlyEndTimePicker, fromTimeAppearancePicker, toTimeAppearancePicker,
											fromTimeMonthlyPicker, toTimeMonthlyPicker;
	/**
	 * The two monthly date spinners share one 31-entry adapter, so spinner position p stands for
	 * day p + 1.
	 */
	private Spinner							monthFromDateSpinner, monthToDateSpinner, appearanceTypeSpinner;
	/**
	 * Looked up with the same ids as discardButton and deleteSlotButton, so each refers to the
	 * same view as its counterpart.
	 */
	private TextView						discardChangesView, deleteButton;
	/**
	 * Yearly month and day pickers. The month pickers run 1 to 12, and their listeners shrink the
	 * matching day picker to the length of the chosen month.
	 */
	private NumberPicker					fromMonthYearlyPicker, toMonthYearlyPicker, fromDayYearlyPicker,
											toDayYearlyPicker;

	/**
	 * Removes the entry at TimeSlotEditor.selectedPosition from the selected item's list, but only
	 * when the item's timezone is "2", the same test that allows saving. Any Throwable from the
	 * removal, such as an index outside the list, is caught and the method returns with the list
	 * unchanged.
	 */
	private void removeCurrentSlot() {
		if (PriorityListAdapter.selectedItem.timezone.equalsIgnoreCase("2")) {
			try {
				PriorityListAdapter.selectedItem.entries.remove(TimeSlotEditor.selectedPosition);
			} catch (Throwable th) {
				return;
			}
		}

	}

	/**
	 * Walks the view tree depth first. Each TextView child gets the screen typeface; buttons and
	 * checkboxes are included, since they extend TextView. Each nested ViewGroup is searched the
	 * same way, and views of any other kind are skipped.
	 */
	public void applyTypeface(ViewGroup viewParent) {
		// apply typeface to the text views of the screen
		int i = 0;
		int j = viewParent.getChildCount();
		View localView;
		while (i < j) {
			localView = viewParent.getChildAt(i);
			if ((localView instanceof TextView)) {
				((TextView) localView).setTypeface(typeface);
			} else if ((localView instanceof ViewGroup)) {
				applyTypeface((ViewGroup) localView);
			}
			i++;
		}
	}

	@Override
	public void onResume() {
		// Runs after onCreate has bound all fields, so populateFromSlot can write into them. The
		// typeface is reapplied on every resume. When an existing slot is being edited, the form
		// is refilled from the stored slot; when a period is being added, the form keeps its
		// defaults.
		super.onResume();
		applyTypeface((ViewGroup) findViewById(AppResources3.IdRes.mainLayout));
		if (TimeSlotEditor.addingPeriod == false) {
			populateFromSlot();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources3.LayoutRes.activity_time_period_editor);
		// The font file must be present in the app's assets, because the typeface is built from it
		// before any view uses it.
		typeface = Typeface.createFromAsset(getResources().getAssets(), "arial.ttf");
		// Tablets are held in landscape and phones in portrait; either way the sensor can still
		// flip between the two directions of that orientation.
		if (getResources().getBoolean(AppResources3.BoolRes.isTablet)) {
			// On a tablet, landscape only
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			// On phones, portrait only is allowed
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		saveButton = (TextView) findViewById(AppResources3.IdRes.timeperiodSave);
		// Saving happens only for items with timezone "2"; for any other item this button just
		// closes the screen. saveSlot(false) skips the yes/no/cancel prompt, so an edited slot is
		// replaced at once.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PriorityListAdapter.selectedItem.timezone.equalsIgnoreCase("2")) {
					saveSlot(false);
				} else {
					finish();
				}
			}
		});
		discardButton = (TextView) findViewById(AppResources3.IdRes.timeperiodDiscardChanges);
		// Closes the screen without touching the entry list, so all edits on the form are dropped.
		discardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		deleteSlotButton = (TextView) findViewById(AppResources3.IdRes.timeperiodDelete);
		deleteSlotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					PriorityListAdapter.selectedItem.entries.remove(TimeSlotEditor.selectedPosition);
				} catch (Throwable th) {
				}

				finish();
			}
		});
		// Kept so that populateFromSlot can hide the discard control for read-only items.
		discardChangesView = (TextView) findViewById(AppResources3.IdRes.timeperiodDiscardChanges);

		deleteButton = (TextView) findViewById(AppResources3.IdRes.timeperiodDelete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCurrentSlot();
				finish();
			}
		});

		// Pickers for every section are bound up front; sections are only hidden, never removed,
		// so all of these lookups find their views.
		fromTimeWeeklyPicker = (TimePicker) findViewById(AppResources3.IdRes.fromTimeWeekly);
		toTimeWeeklyPicker = (TimePicker) findViewById(AppResources3.IdRes.toTimeWeekly);
		fromTimeYearlyPicker = (TimePicker) findViewById(AppResources3.IdRes.fromTimeYearly);
		toTimeYearlyPicker = (TimePicker) findViewById(AppResources3.IdRes.toTimeYearly);
		fromTimeOncePicker = (TimePicker) findViewById(AppResources3.IdRes.fromTimeOnce);
		toTimeOncePicker = (TimePicker) findViewById(AppResources3.IdRes.toTimeOnce);
		fromTimeDailyPicker = (TimePicker) findViewById(AppResources3.IdRes.fromTime);
		toTimeDailyPicker = (TimePicker) findViewById(AppResources3.IdRes.toTime);
		fromTimeAppearancePicker = (TimePicker) findViewById(AppResources3.IdRes.fromTimeMonthlyAppearence);
		toTimeAppearancePicker = (TimePicker) findViewById(AppResources3.IdRes.toTimeMonthlyAppearence);
		fromTimeMonthlyPicker = (TimePicker) findViewById(AppResources3.IdRes.fromTimeMonthly);
		toTimeMonthlyPicker = (TimePicker) findViewById(AppResources3.IdRes.toTimeMonthly);
		allDayDailyBox = (CheckBox) findViewById(AppResources3.IdRes.allDayDaily);
		// Ticking hides both daily time rows and sets the pickers to 00:00 and 23:59, so saveSlot
		// stores a whole-day period by reading the hidden pickers as usual. Unticking only shows
		// the rows again, and the pickers keep 00:00 and 23:59 until the user changes them.
		allDayDailyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton check, boolean isChecked) {
				if (isChecked) {
					((LinearLayout) findViewById(AppResources3.IdRes.fromTimeDailyLayout))
							.setVisibility(View.GONE);
					((TimePicker) findViewById(AppResources3.IdRes.fromTime)).setCurrentHour(0);
					((TimePicker) findViewById(AppResources3.IdRes.fromTime)).setCurrentMinute(0);

					((LinearLayout) findViewById(AppResources3.IdRes.toTimeDailyLayout))
							.setVisibility(View.GONE);
					((TimePicker) findViewById(AppResources3.IdRes.toTime)).setCurrentHour(23);
					((TimePicker) findViewById(AppResources3.IdRes.toTime)).setCurrentMinute(59);
				} else {
					((LinearLayout) findViewById(AppResources3.IdRes.fromTimeDailyLayout))
							.setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(AppResources3.IdRes.toTimeDailyLayout))
							.setVisibility(View.VISIBLE);
				}
			}
		});

		// With 24-hour display, getCurrentHour and setCurrentHour use 0 to 23 directly, which
		// matches the hh:mm strings this screen stores and parses.
		fromTimeWeeklyPicker.setIs24HourView(true);
		toTimeWeeklyPicker.setIs24HourView(true);
		fromTimeMonthlyPicker.setIs24HourView(true);
		toTimeMonthlyPicker.setIs24HourView(true);
		fromTimeAppearancePicker.setIs24HourView(true);
		toTimeAppearancePicker.setIs24HourView(true);
		fromTimeDailyPicker.setIs24HourView(true);
		toTimeDailyPicker.setIs24HourView(true);
		fromTimeYearlyPicker.setIs24HourView(true);
		toTimeYearlyPicker.setIs24HourView(true);
		fromTimeOncePicker.setIs24HourView(true);
		toTimeOncePicker.setIs24HourView(true);
		fromDayYearlyPicker = (NumberPicker) findViewById(AppResources3.IdRes.fromDateOfMonthYearly);
		fromMonthYearlyPicker = (NumberPicker) findViewById(AppResources3.IdRes.fromMonthYearly);
		toDayYearlyPicker = (NumberPicker) findViewById(AppResources3.IdRes.toDateOfMonthYearly);
		toMonthYearlyPicker = (NumberPicker) findViewById(AppResources3.IdRes.toMonthYearly);
		String[] months = { getString(AppResources3.StringRes.january), getString(AppResources3.StringRes.february),
				getString(AppResources3.StringRes.march), getString(AppResources3.StringRes.april),
				getString(AppResources3.StringRes.may), getString(AppResources3.StringRes.june),
				getString(AppResources3.StringRes.july), getString(AppResources3.StringRes.august),
				getString(AppResources3.StringRes.september), getString(AppResources3.StringRes.october),
				getString(AppResources3.StringRes.november), getString(AppResources3.StringRes.december) };
		// Both day pickers start at 1 to 31 with the thirty_one_days labels, and the month pickers
		// at 1 to 12 labelled with month names. getCurrent therefore returns the plain number;
		// March, for example, reads as 3.
		fromDayYearlyPicker.setRange(1, 31, getResources().getStringArray(AppResources3.ArrayRes.thirty_one_days));
		toDayYearlyPicker.setRange(1, 31, getResources().getStringArray(AppResources3.ArrayRes.thirty_one_days));
		fromMonthYearlyPicker.setRange(1, 12, months);
		toMonthYearlyPicker.setRange(1, 12, months);
		// Keeps the start day picker within the chosen month. February (2) gives 1 to 28 with no
		// leap day, April, June, September and November give 1 to 30, and any other month gives 1
		// to 31. Switching from 1 to 4, for example, limits the days to 30.
		fromMonthYearlyPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {
			@Override
			public void onChange(NumberPicker picker, int oldVal, int newVal) {
				if (newVal == 2) {
					fromDayYearlyPicker.setRange(1, 28,
							getResources().getStringArray(AppResources3.ArrayRes.twenty_eight_days));
				} else if (newVal == 4 || newVal == 6 || newVal == 9 || newVal == 11) {
					fromDayYearlyPicker.setRange(1, 30,
							getResources().getStringArray(AppResources3.ArrayRes.thirty_days));
				} else {
					fromDayYearlyPicker.setRange(1, 31,
							getResources().getStringArray(AppResources3.ArrayRes.thirty_one_days));
				}
			}
		});
		// Same month-length rule as the start side, applied to the end day picker.
		toMonthYearlyPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {

			@Override
			public void onChange(NumberPicker picker, int oldVal, int newVal) {
				if (newVal == 2) {
					toDayYearlyPicker.setRange(1, 28,
							getResources().getStringArray(AppResources3.ArrayRes.twenty_eight_days));
				} else if (newVal == 4 || newVal == 6 || newVal == 9 || newVal == 11) {
					toDayYearlyPicker.setRange(1, 30, getResources().getStringArray(AppResources3.ArrayRes.thirty_days));
				} else {
					toDayYearlyPicker.setRange(1, 31,
							getResources().getStringArray(AppResources3.ArrayRes.thirty_one_days));
				}
			}
		});

		// Same ids as fromTimeMonthlyPicker and toTimeMonthlyPicker, so the all-day listener for
		// monthly-by-date and populateFromSlot act on the same pickers through these fields.
		monthlyStartTimePicker = (TimePicker) findViewById(AppResources3.IdRes.fromTimeMonthly);

		monthlyEndTimePicker = (TimePicker) findViewById(AppResources3.IdRes.toTimeMonthly);

		monthlyStartTimePicker.setIs24HourView(true);
		monthlyEndTimePicker.setIs24HourView(true);

		// Final so that the anonymous adapter below can hold it; its 31 labels give the day
		// spinners positions 0 to 30.
		final String days[] = getResources().getStringArray(AppResources3.ArrayRes.thirty_one_days);

		// Sets the typeface on both the closed spinner view and each drop-down row. The drop-down
		// rows are built by the adapter inside a popup that applyTypeface never walks.
		ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(this, AppResources3.LayoutRes.date_style_selected,
				AppResources3.IdRes.textView1, days) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				if (v instanceof TextView)
					((TextView) v).setTypeface(typeface);
				return v;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				if (v instanceof TextView)
					((TextView) v).setTypeface(typeface);
				return v;
			}
		};
		// The open list uses the date_style layout, while the closed spinner uses
		// date_style_selected from the constructor.
		monthAdapter.setDropDownViewResource(AppResources3.LayoutRes.date_style);

		// set adapter
		monthFromDateSpinner = (Spinner) findViewById(AppResources3.IdRes.monthfromDate);
		monthFromDateSpinner.setAdapter(monthAdapter);

		monthToDateSpinner = (Spinner) findViewById(AppResources3.IdRes.monthToDate);
		monthToDateSpinner.setAdapter(monthAdapter);

		headingView = (TextView) findViewById(AppResources3.IdRes.windowHeading);
		// When adding, the heading shows the add-period text, and saveSlot takes the slot name
		// from this view, so that text is the name unless the user changes it. When editing,
		// populateFromSlot replaces it with the stored name.
		if (TimeSlotEditor.addingPeriod == true) {
			((TextView) findViewById(AppResources3.IdRes.windowHeading))
					.setText(getString(AppResources3.StringRes.add_timeperiod));
		} else {
			((TextView) findViewById(AppResources3.IdRes.windowHeading))
					.setText(getString(AppResources3.StringRes.edit_timeperiod));
		}

		// Position 0 is a blank entry meaning no type. Positions 1 to 6 are once, daily, weekly,
		// monthly by date, monthly by appearance and yearly; populateFromSlot selects by these
		// same numbers.
		final String timeperiodTypes[] = { "", getString(AppResources3.StringRes.once),
				getString(AppResources3.StringRes.daily), getString(AppResources3.StringRes.weekly),
				getString(AppResources3.StringRes.monthly_by_date),
				getString(AppResources3.StringRes.monthly_by_appearance),
				getString(AppResources3.StringRes.yearly) };
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, AppResources3.LayoutRes.simple_spinner_item3,
				timeperiodTypes) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				if (v instanceof TextView)
					((TextView) v).setTypeface(typeface);
				return v;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				if (v instanceof TextView)
					((TextView) v).setTypeface(typeface);
				return v;
			}
		};
		// set adapter
		typeSpinner = (Spinner) findViewById(AppResources3.IdRes.timeperiodType);

		typeSpinner.setAdapter(typeAdapter);

		// Shows one section per type and hides the rest. saveSlot picks the kind to save purely
		// from which section is visible, so this listener is what links the spinner to the saved
		// period. Positions 4 and 5 share the monthly section and switch between its by-date and
		// by-appearance parts. Position 0 hides every section, which makes saveSlot report an
		// invalid type.
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (pos == 0) {
					findViewById(AppResources3.IdRes.yearly).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.monthly).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.weekly).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.daily).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.once).setVisibility(View.GONE);
				} else if (pos == 1) {
					findViewById(AppResources3.IdRes.yearly).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.monthly).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.weekly).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.daily).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.once).setVisibility(View.VISIBLE);
				} else if (pos == 2) {
					findViewById(AppResources3.IdRes.yearly).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.monthly).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.weekly).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.daily).setVisibility(View.VISIBLE);
					findViewById(AppResources3.IdRes.once).setVisibility(View.GONE);
				} else if (pos == 3) {
					findViewById(AppResources3.IdRes.yearly).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.monthly).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.weekly).setVisibility(View.VISIBLE);
					findViewById(AppResources3.IdRes.daily).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.once).setVisibility(View.GONE);
				} else if (pos == 4) {
					findViewById(AppResources3.IdRes.yearly).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.monthly).setVisibility(View.VISIBLE);
					findViewById(AppResources3.IdRes.weekly).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.daily).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.once).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.monthByDate).setVisibility(View.VISIBLE);
					findViewById(AppResources3.IdRes.monthByAppearance).setVisibility(View.GONE);

				} else if (pos == 5) {
					findViewById(AppResources3.IdRes.yearly).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.monthly).setVisibility(View.VISIBLE);
					findViewById(AppResources3.IdRes.weekly).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.daily).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.once).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.monthByDate).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.monthByAppearance).setVisibility(View.VISIBLE);
				} else if (pos == 6) {
					findViewById(AppResources3.IdRes.yearly).setVisibility(View.VISIBLE);
					findViewById(AppResources3.IdRes.monthly).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.weekly).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.daily).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.once).setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Setting click actions on days of week, not just on checkbox but on text as well 
		((TextView) findViewById(AppResources3.IdRes.sunText)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox sundayCheckBox = (CheckBox) findViewById(AppResources3.IdRes.weeklySunday);
				sundayCheckBox.setChecked(!sundayCheckBox.isChecked());
			}
		});

		((TextView) findViewById(AppResources3.IdRes.monText)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox mondayCheckBox = (CheckBox) findViewById(AppResources3.IdRes.weeklyMonday);
				mondayCheckBox.setChecked(!mondayCheckBox.isChecked());
			}
		});

		((TextView) findViewById(AppResources3.IdRes.tueText)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox tuesdayCheckBox = (CheckBox) findViewById(AppResources3.IdRes.weeklyTuesday);
				tuesdayCheckBox.setChecked(!tuesdayCheckBox.isChecked());
			}
		});

		((TextView) findViewById(AppResources3.IdRes.wedText)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox wednesdayCheckBox = (CheckBox) findViewById(AppResources3.IdRes.weeklyWednesday);
				wednesdayCheckBox.setChecked(!wednesdayCheckBox.isChecked());
			}
		});

		((TextView) findViewById(AppResources3.IdRes.thuText)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox thursdayCheckBox = (CheckBox) findViewById(AppResources3.IdRes.weeklyThursday);
				thursdayCheckBox.setChecked(!thursdayCheckBox.isChecked());
			}
		});

		((TextView) findViewById(AppResources3.IdRes.friText)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox fridayCheckBox = (CheckBox) findViewById(AppResources3.IdRes.weeklyFriday);
				fridayCheckBox.setChecked(!fridayCheckBox.isChecked());
			}
		});

		((TextView) findViewById(AppResources3.IdRes.satText)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox saturdayCheckBox = (CheckBox) findViewById(AppResources3.IdRes.weeklySaturday);
				saturdayCheckBox.setChecked(!saturdayCheckBox.isChecked());
			}
		});

		// Position 0 is blank and is refused by saveSlot. Positions 1 to 5 are the first to fifth
		// appearance, and saveSlot stores the position itself as the last entry of the monthly
		// days array.
		appearanceTypeSpinner = (Spinner) findViewById(AppResources3.IdRes.monthAppearanceType);
		final String appearances[] = { "", getString(AppResources3.StringRes.first_appearance),
				getString(AppResources3.StringRes.second_appearance),
				getString(AppResources3.StringRes.third_appearance),
				getString(AppResources3.StringRes.fourth_appearance),
				getString(AppResources3.StringRes.fifth_appearance) };
		ArrayAdapter<String> monthAppearanceAdapter = new ArrayAdapter<String>(this,
				AppResources3.LayoutRes.simple_spinner_item3, appearances) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				if (v instanceof TextView)
					((TextView) v).setTypeface(typeface);
				return v;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				if (v instanceof TextView)
					((TextView) v).setTypeface(typeface);
				return v;
			}
		};
		appearanceTypeSpinner.setAdapter(monthAppearanceAdapter);
		allDayAppearanceBox = (CheckBox) findViewById(AppResources3.IdRes.allDayByAppearance);
		// Same all-day rule for monthly by appearance: ticking hides its time rows and forces
		// 00:00 to 23:59, and unticking only shows the rows again.
		allDayAppearanceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton check, boolean isChecked) {
				if (isChecked) {
					((LinearLayout) findViewById(AppResources3.IdRes.fromTimeByAppearanceLayout))
							.setVisibility(View.GONE);
					((TimePicker) findViewById(AppResources3.IdRes.fromTimeMonthlyAppearence)).setCurrentHour(0);
					((TimePicker) findViewById(AppResources3.IdRes.fromTimeMonthlyAppearence)).setCurrentMinute(0);

					((LinearLayout) findViewById(AppResources3.IdRes.toTimeByAppearanceLayout))
							.setVisibility(View.GONE);
					((TimePicker) findViewById(AppResources3.IdRes.toTimeMonthlyAppearence)).setCurrentHour(23);
					((TimePicker) findViewById(AppResources3.IdRes.toTimeMonthlyAppearence)).setCurrentMinute(59);
				} else {
					((LinearLayout) findViewById(AppResources3.IdRes.fromTimeByAppearanceLayout))
							.setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(AppResources3.IdRes.toTimeByAppearanceLayout))
							.setVisibility(View.VISIBLE);
				}
			}
		});
		allDayWeeklyBox = (CheckBox) findViewById(AppResources3.IdRes.allDayWeekly);
		// Same all-day rule for the weekly section, so a whole-day weekly period is saved as 00:00
		// to 23:59 on each ticked day.
		allDayWeeklyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton check, boolean isChecked) {
				if (isChecked) {
					((LinearLayout) findViewById(AppResources3.IdRes.fromTimeWeeklyLayout))
							.setVisibility(View.GONE);
					((TimePicker) findViewById(AppResources3.IdRes.fromTimeWeekly)).setCurrentHour(0);
					((TimePicker) findViewById(AppResources3.IdRes.fromTimeWeekly)).setCurrentMinute(0);

					((LinearLayout) findViewById(AppResources3.IdRes.toTimeWeeklyLayout))
							.setVisibility(View.GONE);
					((TimePicker) findViewById(AppResources3.IdRes.toTimeWeekly)).setCurrentHour(23);
					((TimePicker) findViewById(AppResources3.IdRes.toTimeWeekly)).setCurrentMinute(59);
				} else {
					((LinearLayout) findViewById(AppResources3.IdRes.fromTimeWeeklyLayout))
							.setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(AppResources3.IdRes.toTimeWeeklyLayout))
							.setVisibility(View.VISIBLE);
				}
			}
		});

		allDayYearlyBox = (CheckBox) findViewById(AppResources3.IdRes.allDayYearly);
		// Same all-day rule for the yearly section; the month and day pickers stay visible and are
		// saved as chosen.
		allDayYearlyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton check, boolean isChecked) {
				if (isChecked) {
					((LinearLayout) findViewById(AppResources3.IdRes.fromTimeYearlyLayout))
							.setVisibility(View.GONE);
					((TimePicker) findViewById(AppResources3.IdRes.fromTimeYearly)).setCurrentHour(0);
					((TimePicker) findViewById(AppResources3.IdRes.fromTimeYearly)).setCurrentMinute(0);

					((LinearLayout) findViewById(AppResources3.IdRes.toTimeYearlyLayout))
							.setVisibility(View.GONE);
					((TimePicker) findViewById(AppResources3.IdRes.toTimeYearly)).setCurrentHour(23);
					((TimePicker) findViewById(AppResources3.IdRes.toTimeYearly)).setCurrentMinute(59);
				} else {
					((LinearLayout) findViewById(AppResources3.IdRes.fromTimeYearlyLayout))
							.setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(AppResources3.IdRes.toTimeYearlyLayout))
							.setVisibility(View.VISIBLE);
				}
			}
		});

		allDayMonthlyBox = (CheckBox) findViewById(AppResources3.IdRes.allDay);
		// Unlike the other sections, this one hides the two time pickers themselves rather than
		// their layouts. The times are forced to 00:00 and 23:59 before they are hidden, so
		// saveSlot still reads a whole day.
		allDayMonthlyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton check, boolean isChecked) {
				if (isChecked) {
					monthlyStartTimePicker.setVisibility(View.GONE);

					((TimePicker) findViewById(AppResources3.IdRes.fromTimeMonthly)).setCurrentHour(0);
					((TimePicker) findViewById(AppResources3.IdRes.fromTimeMonthly)).setCurrentMinute(0);

					((TimePicker) findViewById(AppResources3.IdRes.toTimeMonthly)).setCurrentHour(23);
					((TimePicker) findViewById(AppResources3.IdRes.toTimeMonthly)).setCurrentMinute(59);
					monthlyEndTimePicker.setVisibility(View.GONE);
				} else {
					monthlyStartTimePicker.setVisibility(View.VISIBLE);
					monthlyEndTimePicker.setVisibility(View.VISIBLE);
				}
			}
		});
		allDayOnceBox = (CheckBox) findViewById(AppResources3.IdRes.allDayOnce);
		// For one-off periods the box affects only the times. The start and end dates stay visible
		// and saveSlot still validates them.
		allDayOnceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton check, boolean isChecked) {
				if (isChecked) {
					findViewById(AppResources3.IdRes.fromTimeOnceLayout).setVisibility(View.GONE);
					findViewById(AppResources3.IdRes.toTimeOnceLayout).setVisibility(View.GONE);
					((TimePicker) findViewById(AppResources3.IdRes.fromTimeOnce)).setCurrentHour(0);
					((TimePicker) findViewById(AppResources3.IdRes.fromTimeOnce)).setCurrentMinute(0);
					((TimePicker) findViewById(AppResources3.IdRes.toTimeOnce)).setCurrentHour(23);
					((TimePicker) findViewById(AppResources3.IdRes.toTimeOnce)).setCurrentMinute(59);
				} else {
					findViewById(AppResources3.IdRes.fromTimeOnceLayout).setVisibility(View.VISIBLE);
					findViewById(AppResources3.IdRes.toTimeOnceLayout).setVisibility(View.VISIBLE);
				}
			}
		});

		// Bound here so that populateFromSlot can load a stored one-off period into them; saveSlot
		// looks the same views up again by id.
		fromDatePicker = (DatePicker) findViewById(AppResources3.IdRes.fromDateOnce);
		toDatePicker = (DatePicker) findViewById(AppResources3.IdRes.toDateOnce);

	}

	/**
	 * Fills the section that matches the runtime class of TimeSlotEditor.selectedTimeSlot.period
	 * and selects the matching type position. instanceof also matches subclasses, so the order of
	 * these tests decides the branch for a class that extends another tested class. A period of
	 * none of these classes leaves the type blank. For items whose timezone is not "2", the filled
	 * section's controls are disabled.
	 */
	public void populateFromSlot() {
		headingView.setText(TimeSlotEditor.selectedTimeSlot.name);
		// The name and type of a read-only item can't be changed; the controls of each section are
		// disabled further down.
		if (PriorityListAdapter.selectedItem.timezone.compareTo("2") != 0) {
			typeSpinner.setEnabled(false);
			headingView.setEnabled(false);
		}

		if (TimeSlotEditor.selectedTimeSlot.period instanceof SyncState) {
			typeSpinner.setSelection(1);
			SyncState sc = (SyncState) TimeSlotEditor.selectedTimeSlot.period;
			String date = sc.startDate;
			// startDate is read as year-month-day, split at the first two hyphens. DatePicker
			// months count from 0, hence month - 1, so a value ending in -03-07 sets month index 2
			// and day 7. endDate below is parsed the same way.
			int year = Integer.parseInt(date.substring(0, date.indexOf("-")));
			date = date.substring(date.indexOf("-") + 1);
			int month = Integer.parseInt(date.substring(0, date.indexOf("-")));
			date = date.substring(date.indexOf("-") + 1);
			int day = Integer.parseInt(date);
			fromDatePicker.updateDate(year, month - 1, day);

			date = sc.endDate;
			year = Integer.parseInt(date.substring(0, date.indexOf("-")));
			date = date.substring(date.indexOf("-") + 1);
			month = Integer.parseInt(date.substring(0, date.indexOf("-")));
			date = date.substring(date.indexOf("-") + 1);
			day = Integer.parseInt(date);
			toDatePicker.updateDate(year, month - 1, day);

			String time = sc.startTime;
			// Splits on ':' after trimming, so "09:30" gives hour 9 and minute 30; any part after
			// a second colon is not read.
			String[] timestamp = time.trim().split(":");
			int hour = Integer.parseInt(timestamp[0]);
			int minute = Integer.parseInt(timestamp[1]);
			fromTimeOncePicker.setCurrentHour(hour);
			fromTimeOncePicker.setCurrentMinute(minute);

			time = sc.endTime;
			timestamp = time.trim().split(":");
			hour = Integer.parseInt(timestamp[0]);
			minute = Integer.parseInt(timestamp[1]);
			toTimeOncePicker.setCurrentHour(hour);
			toTimeOncePicker.setCurrentMinute(minute);

			// Uses startsWith rather than equals, so a stored time with extra characters after
			// hh:mm still counts as all day. Ticking the box fires its listener, which hides the
			// time rows and writes the same 00:00 and 23:59 again.
			if ((sc.startTime.startsWith("00:00") && sc.endTime.startsWith("23:59"))) {
				allDayOnceBox.setChecked(true);
			}
			// A read-only one-off period keeps its values on screen but none of its dates, times
			// or its all-day box can be changed.
			if (PriorityListAdapter.selectedItem.timezone.compareTo("2") != 0) {
				fromDatePicker.setEnabled(false);
				toDatePicker.setEnabled(false);
				fromTimeOncePicker.setEnabled(false);
				toTimeOncePicker.setEnabled(false);
				allDayOnceBox.setEnabled(false);
			}
		} else if (TimeSlotEditor.selectedTimeSlot.period instanceof CaseInsensitiveMatcher) {
			typeSpinner.setSelection(6);
			CaseInsensitiveMatcher yearly = (CaseInsensitiveMatcher) TimeSlotEditor.selectedTimeSlot.period;
			// dates are stored as "month-day"
			String date = yearly.startDate;
			// For "3-7" this gives month 3 and day 7. The start day is set before the start month,
			// and the end side below follows the same order.
			int fromMonth = Integer.parseInt(date.substring(0, date.indexOf("-")));
			int fromDay = Integer.parseInt(date.substring(date.indexOf("-") + 1));
			fromDayYearlyPicker.setCurrent(fromDay);
			fromMonthYearlyPicker.setCurrent(fromMonth);

			date = yearly.endDate;
			int toMonth = Integer.parseInt(date.substring(0, date.indexOf("-")));
			int toDay = Integer.parseInt(date.substring(date.indexOf("-") + 1));
			toDayYearlyPicker.setCurrent(toDay);
			toMonthYearlyPicker.setCurrent(toMonth);
			// Only the end day picker is narrowed here, using setRange without a label array;
			// toMonth 2, for example, gives 1 to 28. Months of 31 days keep the range set in
			// onCreate.
			if (toMonth == 2) {
				toDayYearlyPicker.setRange(1, 28);
			} else if (toMonth == 4 || toMonth == 6 || toMonth == 9 || toMonth == 11) {
				toDayYearlyPicker.setRange(1, 30);
			}

			String time = yearly.startTime;
			// Yearly times are split at the first colon and both halves are parsed as numbers, so
			// "18:45" gives hour 18 and minute 45.
			int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
			int minute = Integer.parseInt(time.substring(time.indexOf(":") + 1));
			fromTimeYearlyPicker.setCurrentHour(hour);
			fromTimeYearlyPicker.setCurrentMinute(minute);

			time = yearly.endTime;
			hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
			minute = Integer.parseInt(time.substring(time.indexOf(":") + 1));
			toTimeYearlyPicker.setCurrentHour(hour);
			toTimeYearlyPicker.setCurrentMinute(minute);

			// Unlike the one-off branch, the all-day match here needs the exact strings "00:00"
			// and "23:59".
			if (yearly.startTime.equals("00:00") && yearly.endTime.equals("23:59")) {
				allDayYearlyBox.setChecked(true);
			}
			if (PriorityListAdapter.selectedItem.timezone.compareTo("2") != 0) {
				fromDayYearlyPicker.setEnabled(false);
				fromMonthYearlyPicker.setEnabled(false);
				toDayYearlyPicker.setEnabled(false);
				toMonthYearlyPicker.setEnabled(false);
				fromTimeYearlyPicker.setEnabled(false);
				toTimeYearlyPicker.setEnabled(false);
				allDayYearlyBox.setEnabled(false);
			}
		} else if (TimeSlotEditor.selectedTimeSlot.period instanceof ExtendedEntry) {
			typeSpinner.setSelection(4);
			ExtendedEntry monthly = (ExtendedEntry) TimeSlotEditor.selectedTimeSlot.period;
			// Priority 1 means by date: days[0] and days[1] are days of the month counted from 1,
			// so subtracting 1 gives the spinner position. Day 5, for example, selects position 4.
			if (monthly.priority == 1) {
				monthFromDateSpinner.setSelection(monthly.days[0] - 1);
				monthToDateSpinner.setSelection(monthly.days[1] - 1);

				String time = monthly.startTime;
				int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
				int minute = Integer.parseInt(time.substring(time.indexOf(":") + 1));
				monthlyStartTimePicker.setCurrentHour(hour);
				monthlyStartTimePicker.setCurrentMinute(minute);

				time = ((IntArrayMatcher) TimeSlotEditor.selectedTimeSlot.period).endTime;
				hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
				minute = Integer.parseInt(time.substring(time.indexOf(":") + 1));
				monthlyEndTimePicker.setCurrentHour(hour);
				monthlyEndTimePicker.setCurrentMinute(minute);

				if (monthly.startTime.equals("00:00") && monthly.endTime.equals("23:59")) {
					allDayMonthlyBox.setChecked(true);
				}
				if (PriorityListAdapter.selectedItem.timezone.compareTo("2") != 0) {
					monthFromDateSpinner.setEnabled(false);
					monthToDateSpinner.setEnabled(false);
					monthlyStartTimePicker.setEnabled(false);
					monthlyEndTimePicker.setEnabled(false);
					allDayMonthlyBox.setEnabled(false);
				}
			} else {
				// the last entry holds the appearance type, the others are weekdays
				appearanceTypeSpinner.setSelection(monthly.days[monthly.days.length - 1]);
				// Weekday codes run from 0 for Sunday to 6 for Saturday; any other value ticks
				// nothing.
				for (int i = 0; i < monthly.days.length - 1; i++) {
					CheckBox box;
					if (monthly.days[i] == 0) {
						box = (CheckBox) findViewById(AppResources3.IdRes.monthlySunday);
					} else if (monthly.days[i] == 1) {
						box = (CheckBox) findViewById(AppResources3.IdRes.monthlyMonday);
					} else if (monthly.days[i] == 2) {
						box = (CheckBox) findViewById(AppResources3.IdRes.monthlyTuesday);
					} else if (monthly.days[i] == 3) {
						box = (CheckBox) findViewById(AppResources3.IdRes.monthlyWednesday);
					} else if (monthly.days[i] == 4) {
						box = (CheckBox) findViewById(AppResources3.IdRes.monthlyThursday);
					} else if (monthly.days[i] == 5) {
						box = (CheckBox) findViewById(AppResources3.IdRes.monthlyFriday);
					} else if (monthly.days[i] == 6) {
						box = (CheckBox) findViewById(AppResources3.IdRes.monthlySaturday);
					} else {
						box = null;
					}
					if (box != null) {
						box.setChecked(true);
					}
				}

				// Hours stored as 0 to 23 are shown as-is because the picker is in 24-hour mode.
				fromTimeAppearancePicker.setIs24HourView(true);
				int hour = Integer.parseInt(monthly.startTime.substring(0, monthly.startTime.indexOf(":")));
				int minute = Integer.parseInt(monthly.startTime.substring(monthly.startTime.indexOf(":") + 1));
				fromTimeAppearancePicker.setCurrentHour(hour);
				fromTimeAppearancePicker.setCurrentMinute(minute);

				toTimeAppearancePicker.setIs24HourView(true);
				hour = Integer.parseInt(monthly.endTime.substring(0, monthly.endTime.indexOf(":")));
				minute = Integer.parseInt(monthly.endTime.substring(monthly.endTime.indexOf(":") + 1));
				toTimeAppearancePicker.setCurrentHour(hour);
				toTimeAppearancePicker.setCurrentMinute(minute);

				if (monthly.startTime.equals("00:00") && monthly.endTime.equals("23:59")) {
					allDayAppearanceBox.setChecked(true);
				}
				// A read-only by-appearance period has all seven weekday boxes, the appearance
				// spinner, both times and the all-day box disabled.
				if (PriorityListAdapter.selectedItem.timezone.compareTo("2") != 0) {
					((CheckBox) findViewById(AppResources3.IdRes.monthlySunday)).setEnabled(false);
					((CheckBox) findViewById(AppResources3.IdRes.monthlyMonday)).setEnabled(false);
					((CheckBox) findViewById(AppResources3.IdRes.monthlyTuesday)).setEnabled(false);
					((CheckBox) findViewById(AppResources3.IdRes.monthlyWednesday)).setEnabled(false);
					((CheckBox) findViewById(AppResources3.IdRes.monthlyThursday)).setEnabled(false);
					((CheckBox) findViewById(AppResources3.IdRes.monthlyFriday)).setEnabled(false);
					((CheckBox) findViewById(AppResources3.IdRes.monthlySaturday)).setEnabled(false);
					appearanceTypeSpinner.setEnabled(false);
					fromTimeAppearancePicker.setEnabled(false);
					toTimeAppearancePicker.setEnabled(false);
					allDayAppearanceBox.setEnabled(false);
				}
			}
		} else if (TimeSlotEditor.selectedTimeSlot.period instanceof IntArrayMatcher) {
			// Position 3 makes the type listener show the weekly section, which saveSlot later
			// relies on.
			typeSpinner.setSelection(3);
			IntArrayMatcher weekly = (IntArrayMatcher) TimeSlotEditor.selectedTimeSlot.period;
			// Each stored weekday code ticks its checkbox. The time, all-day and disabling steps
			// sit inside this loop, so they repeat once per stored day with the same result, and
			// they are skipped when days is empty.
			for (int i = 0; i < weekly.days.length; i++) {
				CheckBox box;
				if (weekly.days[i] == 0) {
					box = (CheckBox) findViewById(AppResources3.IdRes.weeklySunday);
				} else if (weekly.days[i] == 1) {
					box = (CheckBox) findViewById(AppResources3.IdRes.weeklyMonday);
				} else if (weekly.days[i] == 2) {
					box = (CheckBox) findViewById(AppResources3.IdRes.weeklyTuesday);
				} else if (weekly.days[i] == 3) {
					box = (CheckBox) findViewById(AppResources3.IdRes.weeklyWednesday);
				} else if (weekly.days[i] == 4) {
					box = (CheckBox) findViewById(AppResources3.IdRes.weeklyThursday);
				} else if (weekly.days[i] == 5) {
					box = (CheckBox) findViewById(AppResources3.IdRes.weeklyFriday);
				} else if (weekly.days[i] == 6) {
					box = (CheckBox) findViewById(AppResources3.IdRes.weeklySaturday);
				} else {
					box = null;
				}
				if (box != null) {
					box.setChecked(true);
				}

				String fromTime = ((IntArrayMatcher) TimeSlotEditor.selectedTimeSlot.period).startTime;
				int hour = Integer.parseInt(fromTime.substring(0, fromTime.indexOf(":")));
				int minute = Integer.parseInt(fromTime.substring(fromTime.indexOf(":") + 1));
				fromTimeWeeklyPicker.setIs24HourView(true);
				fromTimeWeeklyPicker.setCurrentHour(hour);
				fromTimeWeeklyPicker.setCurrentMinute(minute);

				String toTime = ((IntArrayMatcher) TimeSlotEditor.selectedTimeSlot.period).endTime;
				hour = Integer.parseInt(toTime.substring(0, toTime.indexOf(":")));
				minute = Integer.parseInt(toTime.substring(toTime.indexOf(":") + 1));
				toTimeWeeklyPicker.setIs24HourView(true);
				toTimeWeeklyPicker.setCurrentHour(hour);
				toTimeWeeklyPicker.setCurrentMinute(minute);

				// Weekly times are compared ignoring case; for digit-only hh:mm strings this is
				// the same as an exact match.
				if (fromTime.equalsIgnoreCase("00:00") && toTime.equalsIgnoreCase("23:59")) {
					allDayWeeklyBox.setChecked(true);
				}
				if (PriorityListAdapter.selectedItem.timezone.compareTo("2") != 0) {
					((CheckBox) findViewById(AppResources3.IdRes.weeklySunday)).setEnabled(false);
					((CheckBox) findViewById(AppResources3.IdRes.weeklyMonday)).setEnabled(false);
					((CheckBox) findViewById(AppResources3.IdRes.weeklyTuesday)).setEnabled(false);
					((CheckBox) findViewById(AppResources3.IdRes.weeklyWednesday)).setEnabled(false);
					((CheckBox) findViewById(AppResources3.IdRes.weeklyThursday)).setEnabled(false);
					((CheckBox) findViewById(AppResources3.IdRes.weeklyFriday)).setEnabled(false);
					((CheckBox) findViewById(AppResources3.IdRes.weeklySaturday)).setEnabled(false);
					appearanceTypeSpinner.setEnabled(false);
					fromTimeWeeklyPicker.setEnabled(false);
					toTimeWeeklyPicker.setEnabled(false);
					allDayWeeklyBox.setEnabled(false);
				}
			}
		} else if (TimeSlotEditor.selectedTimeSlot.period instanceof PrefixCriteria) {
			// Daily periods carry only a start and end time, so only the two daily pickers and the
			// all-day box are filled.
			typeSpinner.setSelection(2);
			String fromTime = ((PrefixCriteria) TimeSlotEditor.selectedTimeSlot.period).startTime;
			int hour = Integer.parseInt(fromTime.substring(0, fromTime.indexOf(":")));
			int minute = Integer.parseInt(fromTime.substring(fromTime.indexOf(":") + 1));
			fromTimeDailyPicker.setIs24HourView(true);
			fromTimeDailyPicker.setCurrentHour(hour);
			fromTimeDailyPicker.setCurrentMinute(minute);

			String toTime = ((PrefixCriteria) TimeSlotEditor.selectedTimeSlot.period).endTime;
			hour = Integer.parseInt(toTime.substring(0, toTime.indexOf(":")));
			minute = Integer.parseInt(toTime.substring(toTime.indexOf(":") + 1));
			toTimeDailyPicker.setIs24HourView(true);
			toTimeDailyPicker.setCurrentHour(hour);
			toTimeDailyPicker.setCurrentMinute(minute);

			if (fromTime.equalsIgnoreCase("00:00") && toTime.equalsIgnoreCase("23:59")) {
				allDayDailyBox.setChecked(true);
			}
			if (PriorityListAdapter.selectedItem.timezone.compareTo("2") != 0) {
				fromTimeDailyPicker.setEnabled(false);
				toTimeDailyPicker.setEnabled(false);
				allDayDailyBox.setEnabled(false);
			}
		} else {
			// Position 0 makes the type listener hide every section.
			typeSpinner.setSelection(0);
		}

		// Read-only items lose save and delete, the discard control (the same view as
		// discardButton) is hidden, and the undeitableTimeSlot notice is shown. Editable items get
		// the reverse.
		if (PriorityListAdapter.selectedItem.timezone.compareTo("2") != 0) {
			deleteButton.setEnabled(false);
			saveButton.setEnabled(false);
			discardChangesView.setVisibility(View.GONE);
			findViewById(AppResources3.IdRes.undeitableTimeSlot).setVisibility(View.VISIBLE);
		} else {
			deleteButton.setEnabled(true);
			saveButton.setEnabled(true);
			discardChangesView.setVisibility(View.VISIBLE);
			findViewById(AppResources3.IdRes.undeitableTimeSlot).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed either way. For editable items, saveSlot(true) validates the form and,
		// when an existing slot has changed, asks whether to save; a new slot is added without
		// asking. A failed check shows a dialog and the screen stays open. Read-only items just
		// close.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (PriorityListAdapter.selectedItem.timezone.equalsIgnoreCase("2")) {
				saveSlot(true);
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void saveSlot(boolean askConfirmation) {
		// Builds a new SearchRule from the visible section only, and returns at the first failed
		// check with a dialog, leaving the entry list unchanged. On success it either appends the
		// rule or replaces TimeSlotEditor.selectedTimeSlot in place, then closes the screen.
		final SearchRule slot = new SearchRule();
		TextView nameView = (TextView) findViewById(AppResources3.IdRes.windowHeading);
		// A name of only spaces is refused; an accepted name is stored untrimmed, exactly as
		// typed.
		if (nameView.getText().toString().trim().length() < 1) {
			new AlertDialog.Builder(this).setTitle(getString(AppResources3.StringRes.enter_a_valid_timeperiod_name))
					.setPositiveButton(getString(AppResources3.StringRes.confirm_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			return;
		}
		slot.name = nameView.getText().toString();

		// For one-off periods the checks run in this order: the start date must not be before
		// today, the start must not be after the end, and on a single day the start time must come
		// before the end time.
		if (findViewById(AppResources3.IdRes.once).getVisibility() == View.VISIBLE) {
			SyncState once = new SyncState();
			DatePicker fromDate = (DatePicker) findViewById(AppResources3.IdRes.fromDateOnce);
			DatePicker toDate = (DatePicker) findViewById(AppResources3.IdRes.toDateOnce);
			TimePicker fromTime = (TimePicker) findViewById(AppResources3.IdRes.fromTimeOnce);
			TimePicker toTime = (TimePicker) findViewById(AppResources3.IdRes.toTimeOnce);
			// Time objects serve only for the hour and minute comparison below; their other fields
			// keep their defaults.
			Time startTime = new Time();
			startTime.hour = fromTime.getCurrentHour();
			startTime.minute = fromTime.getCurrentMinute();
			Time endTime = new Time();
			endTime.hour = toTime.getCurrentHour();
			endTime.minute = toTime.getCurrentMinute();
			// java.util.Date takes the year minus 1900 and a month counted from 0, which matches
			// DatePicker. Each date is midnight local time, so the comparisons ignore the time of
			// day.
			Date startDate = new Date(fromDate.getYear() - 1900, fromDate.getMonth(), fromDate.getDayOfMonth());
			Date endDate = new Date(toDate.getYear() - 1900, toDate.getMonth(), toDate.getDayOfMonth());
			Calendar now = Calendar.getInstance();
			// today is built the same way, so a start date of today passes and only earlier days
			// are refused.
			Date today = new Date(now.get(Calendar.YEAR) - 1900, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
			if (startDate.compareTo(today) < 0) {
				new AlertDialog.Builder(this).setTitle(getString(AppResources3.StringRes.select_a_valid_start_date))
						.setPositiveButton(getString(AppResources3.StringRes.confirm_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				return;
			}
			// A start date after the end date is refused; equal dates go on to the time check.
			if (startDate.compareTo(endDate) > 0) {
				new AlertDialog.Builder(this).setTitle(getString(AppResources3.StringRes.select_start_date_less_than_end_date))
						.setPositiveButton(getString(AppResources3.StringRes.confirm_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				return;
			}
			// On a single day the start time must be strictly before the end time, so equal times
			// are refused. Across different dates any times are accepted, for example 22:00 on one
			// day to 02:00 the next.
			if (startDate.compareTo(endDate) == 0 && Time.compare(startTime, endTime) >= 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				View dialogView = getLayoutInflater().inflate(AppResources3.LayoutRes.alert_dialog_layout, null);
				builder.setView(dialogView);
				builder.setPositiveButton(getString(AppResources3.StringRes.confirm_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// The message is set on the inflated view after show(); the dialog displays that
				// same view instance, so the text still appears.
				builder.show();
				((TextView) dialogView.findViewById(AppResources3.IdRes.tvAlertDialogMessage))
						.setText(AppResources3.StringRes.select_start_time_less_than_end_time);
				return;
			}

			// The month is stored counting from 1 and padded to two digits: month index 2 becomes
			// "03" and day 7 becomes "07". This produces year-03-07, the layout populateFromSlot
			// parses.
			String month = "" + (fromDate.getMonth() + 1);
			month = month.length() < 2 ? "0" + month : month;
			String day = "" + fromDate.getDayOfMonth();
			day = day.length() < 2 ? "0" + day : day;
			once.startDate = fromDate.getYear() + "-" + month + "-" + day;

			month = "" + (toDate.getMonth() + 1);
			month = month.length() < 2 ? "0" + month : month;
			day = "" + toDate.getDayOfMonth();
			day = day.length() < 2 ? "0" + day : day;
			once.endDate = toDate.getYear() + "-" + month + "-" + day;

			// Hours and minutes are padded to two digits, so 9 and 5 give "09:05"; the same
			// formatting is used for every section below.
			String hour = "" + startTime.hour;
			hour = hour.length() < 2 ? "0" + hour : hour;
			String minute = "" + startTime.minute;
			once.startTime = hour + ":" + (minute.length() < 2 ? "0" + minute : minute);

			hour = "" + endTime.hour;
			hour = hour.length() < 2 ? "0" + hour : hour;
			minute = "" + endTime.minute;
			once.endTime = hour + ":" + (minute.length() < 2 ? "0" + minute : minute);
			slot.period = once;
		} else if (findViewById(AppResources3.IdRes.daily).getVisibility() == View.VISIBLE) {
			TimePicker fromTime = (TimePicker) findViewById(AppResources3.IdRes.fromTime);
			TimePicker toTime = (TimePicker) findViewById(AppResources3.IdRes.toTime);
			PrefixCriteria daily = new PrefixCriteria();
			String hour = "" + fromTime.getCurrentHour();
			hour = hour.length() < 2 ? "0" + hour : hour;
			String minute = "" + fromTime.getCurrentMinute();
			daily.startTime = hour + ":" + (minute.length() < 2 ? "0" + minute : minute);
			hour = "" + toTime.getCurrentHour();
			hour = hour.length() < 2 ? "0" + hour : hour;
			minute = "" + toTime.getCurrentMinute();
			daily.endTime = hour + ":" + (minute.length() < 2 ? "0" + minute : minute);
			slot.period = daily;
		} else if (findViewById(AppResources3.IdRes.weekly).getVisibility() == View.VISIBLE) {
			// Codes are collected in order from Sunday to Saturday, 0 to 6, so days is always
			// sorted ascending; Monday and Friday, for example, give {1, 5}.
			IntArrayMatcher weekly = new IntArrayMatcher();
			CheckBox sundayBox = (CheckBox) findViewById(AppResources3.IdRes.weeklySunday);
			CheckBox mondayBox = (CheckBox) findViewById(AppResources3.IdRes.weeklyMonday);
			CheckBox tuesdayBox = (CheckBox) findViewById(AppResources3.IdRes.weeklyTuesday);
			CheckBox wednesdayBox = (CheckBox) findViewById(AppResources3.IdRes.weeklyWednesday);
			CheckBox thursdayBox = (CheckBox) findViewById(AppResources3.IdRes.weeklyThursday);
			CheckBox fridayBox = (CheckBox) findViewById(AppResources3.IdRes.weeklyFriday);
			CheckBox saturdayBox = (CheckBox) findViewById(AppResources3.IdRes.weeklySaturday);
			ArrayList<Integer> selectedDays = new ArrayList<>();
			if (sundayBox.isChecked()) {
				selectedDays.add(0);
			}
			if (mondayBox.isChecked()) {
				selectedDays.add(1);
			}
			if (tuesdayBox.isChecked()) {
				selectedDays.add(2);
			}
			if (wednesdayBox.isChecked()) {
				selectedDays.add(3);
			}
			if (thursdayBox.isChecked()) {
				selectedDays.add(4);
			}
			if (fridayBox.isChecked()) {
				selectedDays.add(5);
			}
			if (saturdayBox.isChecked()) {
				selectedDays.add(6);
			}
			// A weekly period must have at least one weekday ticked.
			if (selectedDays.size() < 1) {
				new AlertDialog.Builder(this).setTitle(getString(AppResources3.StringRes.timeslot_atleast_one_weekday))
						.setPositiveButton(getString(AppResources3.StringRes.confirm_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				return;
			}
			// Copies the list into the int array the period object holds, keeping the ascending
			// order.
			weekly.days = new int[selectedDays.size()];
			for (int i = 0; i < selectedDays.size(); i++) {
				weekly.days[i] = selectedDays.get(i);
			}
			TimePicker fromTime = (TimePicker) findViewById(AppResources3.IdRes.fromTimeWeekly);
			TimePicker toTime = (TimePicker) findViewById(AppResources3.IdRes.toTimeWeekly);
			String hour = "" + fromTime.getCurrentHour();
			hour = hour.length() < 2 ? "0" + hour : hour;
			String minute = "" + fromTime.getCurrentMinute();
			weekly.startTime = hour + ":" + (minute.length() < 2 ? "0" + minute : minute);
			hour = "" + toTime.getCurrentHour();
			hour = hour.length() < 2 ? "0" + hour : hour;
			minute = "" + toTime.getCurrentMinute();
			weekly.endTime = hour + ":" + (minute.length() < 2 ? "0" + minute : minute);
			slot.period = weekly;
		} else if (findViewById(AppResources3.IdRes.monthly).getVisibility() == View.VISIBLE) {
			// priority 1 stores two day-of-month spinner positions in days. Type 2 stores the
			// chosen weekdays followed by the appearance position. populateFromSlot decodes the
			// same two layouts.
			ExtendedEntry monthly = new ExtendedEntry();
			// Refuses the case where the monthly section is visible but neither its by-date nor
			// its by-appearance part is shown.
			if (findViewById(AppResources3.IdRes.monthByDate).getVisibility() != View.VISIBLE
					&& findViewById(AppResources3.IdRes.monthByAppearance).getVisibility() != View.VISIBLE) {
				new AlertDialog.Builder(this).setTitle(getString(AppResources3.StringRes.select_a_valid_appearance_type))
						.setPositiveButton(getString(AppResources3.StringRes.confirm_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				return;
			}
			// The by-date part being visible selects priority 1; otherwise the by-appearance part
			// is visible and priority 2 is used.
			monthly.priority = findViewById(AppResources3.IdRes.monthByDate).getVisibility() == View.VISIBLE ? 1 : 2;
			if (monthly.priority == 1) {
				Spinner fromDateSpinner = (Spinner) findViewById(AppResources3.IdRes.monthfromDate);
				Spinner toDateSpinner = (Spinner) findViewById(AppResources3.IdRes.monthToDate);
				monthly.days = new int[2];
				// A spinner with no selection counts as no date chosen and is refused.
				if (fromDateSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
					new AlertDialog.Builder(this).setTitle(getString(AppResources3.StringRes.select_a_valid_start_date))
							.setPositiveButton(getString(AppResources3.StringRes.confirm_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
					return;
				}
				if (toDateSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
					new AlertDialog.Builder(this).setTitle(getString(AppResources3.StringRes.select_a_valid_end_date))
							.setPositiveButton(getString(AppResources3.StringRes.confirm_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
					return;
				}
				// Stores the day of the month: position 0 is day 1.
				monthly.days[0] = fromDateSpinner.getSelectedItemPosition() + 1;
				// Position 14, for example, is stored as day 15, and populateFromSlot subtracts 1
				// to select position 14 again.
				monthly.days[1] = toDateSpinner.getSelectedItemPosition() + 1;
				TimePicker fromTime = (TimePicker) findViewById(AppResources3.IdRes.fromTimeMonthly);
				TimePicker toTime = (TimePicker) findViewById(AppResources3.IdRes.toTimeMonthly);
				String hour = "" + fromTime.getCurrentHour();
				hour = hour.length() < 2 ? "0" + hour : hour;
				String minute = "" + fromTime.getCurrentMinute();
				monthly.startTime = hour + ":" + (minute.length() < 2 ? "0" + minute : minute);
				hour = "" + toTime.getCurrentHour();
				hour = hour.length() < 2 ? "0" + hour : hour;
				minute = "" + toTime.getCurrentMinute();
				monthly.endTime = hour + ":" + (minute.length() < 2 ? "0" + minute : minute);
			} else {
				CheckBox sundayBox = (CheckBox) findViewById(AppResources3.IdRes.monthlySunday);
				CheckBox mondayBox = (CheckBox) findViewById(AppResources3.IdRes.monthlyMonday);
				CheckBox tuesdayBox = (CheckBox) findViewById(AppResources3.IdRes.monthlyTuesday);
				CheckBox wednesdayBox = (CheckBox) findViewById(AppResources3.IdRes.monthlyWednesday);
				CheckBox thursdayBox = (CheckBox) findViewById(AppResources3.IdRes.monthlyThursday);
				CheckBox fridayBox = (CheckBox) findViewById(AppResources3.IdRes.monthlyFriday);
				CheckBox saturdayBox = (CheckBox) findViewById(AppResources3.IdRes.monthlySaturday);
				Spinner appearanceSpinner = (Spinner) findViewById(AppResources3.IdRes.monthAppearanceType);
				// Position 0 is the blank entry, so an appearance must be chosen before saving.
				if (appearanceSpinner.getSelectedItemPosition() == 0) {
					new AlertDialog.Builder(this).setTitle(getString(AppResources3.StringRes.select_a_valid_appearance_type))
							.setPositiveButton(getString(AppResources3.StringRes.confirm_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
					return;
				}
				// The weekday list may be empty here; days then holds only the appearance
				// position, for example {3}.
				ArrayList<Integer> selectedDays = new ArrayList<>();
				if (sundayBox.isChecked()) {
					selectedDays.add(0);
				}
				if (mondayBox.isChecked()) {
					selectedDays.add(1);
				}
				if (tuesdayBox.isChecked()) {
					selectedDays.add(2);
				}
				if (wednesdayBox.isChecked()) {
					selectedDays.add(3);
				}
				if (thursdayBox.isChecked()) {
					selectedDays.add(4);
				}
				if (fridayBox.isChecked()) {
					selectedDays.add(5);
				}
				if (saturdayBox.isChecked()) {
					selectedDays.add(6);
				}
				// weekdays followed by the appearance type
				monthly.days = new int[selectedDays.size() + 1];
				for (int i = 0; i < selectedDays.size(); i++) {
					monthly.days[i] = selectedDays.get(i);
				}
				// Tuesday ticked with the third appearance (position 3), for example, gives {2,
				// 3}.
				monthly.days[selectedDays.size()] = appearanceSpinner.getSelectedItemPosition();
				TimePicker fromTime = (TimePicker) findViewById(AppResources3.IdRes.fromTimeMonthlyAppearence);
				TimePicker toTime = (TimePicker) findViewById(AppResources3.IdRes.toTimeMonthlyAppearence);
				String hour = "" + fromTime.getCurrentHour();
				hour = hour.length() < 2 ? "0" + hour : hour;
				String minute = "" + fromTime.getCurrentMinute();
				monthly.startTime = hour + ":" + (minute.length() < 2 ? "0" + minute : minute);
				hour = "" + toTime.getCurrentHour();
				hour = hour.length() < 2 ? "0" + hour : hour;
				minute = "" + toTime.getCurrentMinute();
				monthly.endTime = hour + ":" + (minute.length() < 2 ? "0" + minute : minute);
			}
			slot.period = monthly;
		} else {
			// Reaching here means none of the once, daily, weekly or monthly sections is visible.
			// Unless the yearly section is, no type was chosen.
			if (findViewById(AppResources3.IdRes.yearly).getVisibility() != View.VISIBLE) {
				new AlertDialog.Builder(this).setTitle(getString(AppResources3.StringRes.enter_a_valid_timeperiod_type))
						.setPositiveButton(getString(AppResources3.StringRes.confirm_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				return;
			}
			CaseInsensitiveMatcher yearly = new CaseInsensitiveMatcher();
			// Yearly dates are stored as month-day without padding, so month 3 and day 7 give
			// "3-7", which populateFromSlot parses back with parseInt.
			yearly.startDate = "" + ((NumberPicker) findViewById(AppResources3.IdRes.fromMonthYearly)).getCurrent();
			NumberPicker fromDay = (NumberPicker) findViewById(AppResources3.IdRes.fromDateOfMonthYearly);
			yearly.startDate = yearly.startDate + "-" + fromDay.getCurrent();
			yearly.endDate = "" + ((NumberPicker) findViewById(AppResources3.IdRes.toMonthYearly)).getCurrent();
			NumberPicker toDay = (NumberPicker) findViewById(AppResources3.IdRes.toDateOfMonthYearly);
			yearly.endDate = yearly.endDate + "-" + toDay.getCurrent();
			TimePicker fromTime = (TimePicker) findViewById(AppResources3.IdRes.fromTimeYearly);
			TimePicker toTime = (TimePicker) findViewById(AppResources3.IdRes.toTimeYearly);
			// Yearly times use the same two-digit padding as the other sections, for example
			// "00:00" to "23:59" for an all-day period.
			String hour = "" + fromTime.getCurrentHour();
			hour = hour.length() < 2 ? "0" + hour : hour;
			String minute = "" + fromTime.getCurrentMinute();
			yearly.startTime = hour + ":" + (minute.length() < 2 ? "0" + minute : minute);
			hour = "" + toTime.getCurrentHour();
			hour = hour.length() < 2 ? "0" + hour : hour;
			minute = "" + toTime.getCurrentMinute();
			yearly.endTime = hour + ":" + (minute.length() < 2 ? "0" + minute : minute);
			slot.period = yearly;
		}

		// When editing, nothing is written until the new rule differs from the original slot and,
		// for the back key, the user confirms.
		if (!TimeSlotEditor.addingPeriod) {
			// An unchanged slot closes the screen with no prompt and no write; what counts as
			// unchanged is decided by SearchRule.sameAs.
			if (slot.sameAs(TimeSlotEditor.selectedTimeSlot)) {
				finish();
				return;
			}
			if (askConfirmation) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(AppResources3.StringRes.save_confirm));
				// Yes replaces the original entry at the index indexOf finds when the button is
				// clicked, so the slot keeps its place in the list.
				builder.setPositiveButton(getString(AppResources3.StringRes.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int index = PriorityListAdapter.selectedItem.entries.indexOf(TimeSlotEditor.selectedTimeSlot);
						PriorityListAdapter.selectedItem.entries.set(index, slot);
						finish();
					}
				});
				// No discards the edits and closes the screen, leaving the original entry in the
				// list.
				builder.setNeutralButton(getString(AppResources3.StringRes.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				// Cancel only closes the dialog, so the user stays on the form with the edits
				// intact.
				builder.setNegativeButton(getString(AppResources3.StringRes.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			} else {
				// The save button path replaces the entry at once with no prompt, at the index the
				// original slot holds.
				int index = PriorityListAdapter.selectedItem.entries.indexOf(TimeSlotEditor.selectedTimeSlot);
				PriorityListAdapter.selectedItem.entries.set(index, slot);
				finish();
			}
		} else {
			// A new slot is appended to the end of the entry list without a prompt, whatever
			// askConfirmation is.
			PriorityListAdapter.selectedItem.entries.add(slot);
			finish();
		}
	}
}
