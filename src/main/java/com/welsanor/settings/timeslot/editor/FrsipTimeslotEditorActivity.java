/*
 * Lets a user create, edit or delete a time slot: its name, description, optional program status
 * and a list of time periods. onCreate gets the shared ScheduleManager first, then setUpViews
 * loads the slot named by the intent extra and decides isNew and isEditable, and only then
 * setUpPeriodFragment seeds the period list from that slot. Period dialogs report back through the
 * PeriodListener methods at the end, which change the list held by periodAdapter. Saving builds a
 * TimeSlot from the fields and that list and hands it to ScheduleManager, closing the screen in
 * the success callback. Subclasses supply theme values, FAB colours and the period dialog.
 */
package com.welsanor.settings.timeslot.editor;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.welsanor.settings.activity.FrsipBaseEditorActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.Callbacks;
import android.support.v4.content.ContextCompat;
import unnamed.Dialogs;
import unnamed.EditTextValidator;
import android.support.v4.app.FragmentTransaction;
import unnamed.Program;
import unnamed.PeriodEditorPresenter;
import unnamed.R;
import unnamed.ScheduleManager2;
import unnamed.ScheduleManager;
import unnamed.TimePeriod;
import unnamed.TimePeriodEditorFragment;
import unnamed.TimePeriodFragment;
import unnamed.TimePeriodPresenter;
import unnamed.TimeSlot;

public abstract class FrsipTimeslotEditorActivity extends FrsipBaseEditorActivity implements TimePeriodPresenter.Listener, PeriodEditorPresenter.PeriodListener {

	/**
	 * Holds the working list of periods; the fields read from it when saving, and the period
	 * dialogs change it through the listener callbacks.
	 */
	private TimePeriodPresenter periodAdapter;
	private FloatingActionButton fabAddTimePeriod;
	private AppCompatEditText statusEdit;
	private EditTextValidator nameField;
	private EditTextValidator descriptionField;
	/**
	 * Program picked in the status dialog; null means none. It starts as the loaded slot's
	 * program, so saving without touching the picker keeps it.
	 */
	private Program status;
	private TimeSlot timeslot;
	/**
	 * Stays true when there is no id extra or no stored slot matches it. It chooses the add or
	 * editor menu and whether a new TimeSlot gets an id.
	 */
	private boolean isNew = true;
	private String timeslotId = "";
	/**
	 * False when the loaded slot reports isOwned. The text fields are then locked and deleting
	 * shows an error instead of calling the manager.
	 */
	private boolean isEditable = true;
	private boolean canShowDialog = true;
	private TimeSlot pendingTimeslot;
	private ScheduleManager presenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timeslot_editor);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Must run before setUpViews, which calls getLesson on this manager to load the slot being
		// edited.
		presenter = ScheduleManager.getInstance(this, ScheduleManager2.CREATOR.create(this, isDarkTheme(), getThemeColor()));
		setUpViews();
		setUpPeriodFragment();
	}

	protected abstract boolean isDarkTheme();

	protected abstract int getThemeColor();

	private void setUpViews() {
		nameField = new EditTextValidator(findViewById(R.id.edtName), (TextInputLayout) findViewById(R.id.tilName),
				getString(R.string.please_input_name), true);
		descriptionField = new EditTextValidator(findViewById(R.id.edtDescription),
				(TextInputLayout) findViewById(R.id.tilDescription));
		statusEdit = findViewById(R.id.edtStatus);

		// A missing or empty extra skips loading entirely, so the screen opens as a new slot with
		// the title left unchanged.
		timeslotId = getIntent().getStringExtra("com.welsanor.settings.timeslot.editor.FrsipTimeslotEditorActivity.TIMESLOT_ID");
		if (timeslotId != null && !timeslotId.isEmpty()) {
			timeslot = presenter.getLesson(timeslotId);
			// An id with no stored slot falls back to add mode rather than failing.
			if (timeslot == null) {
				isNew = true;
				getSupportActionBar().setTitle(R.string.add_new_timeslot);
			} else {
				isNew = false;
				isEditable = !timeslot.isOwned();
				if (isEditable) {
					getSupportActionBar().setTitle(R.string.edit_timeslot);
				} else {
					getSupportActionBar().setTitle(R.string.global_timeslot);
				}

				status = timeslot.getMatchingProgram();
				nameField.setText(timeslot.getName());
				descriptionField.setText(timeslot.getDescription());
				if (timeslot.getMatchingProgram() != null) {
					statusEdit.setText(timeslot.getMatchingProgram().getName());
				}
				// Records the loaded values as the baseline that getUnsavedChanges compares
				// against when the toolbar back arrow is pressed.
				nameField.setExpected(timeslot.getName(), this);
				descriptionField.setExpected(timeslot.getDescription(), this);
				nameField.setEditable(isEditable);
				descriptionField.setEditable(isEditable);
			}
		}

		// The status field is hidden only for a new slot while the source is ready; every edited
		// slot shows it.
		if (presenter.isSourceReady() && isNew) {
			statusEdit.setVisibility(View.GONE);
		} else {
			statusEdit.setVisibility(View.VISIBLE);
		}

		fabAddTimePeriod = findViewById(R.id.fabAddTimePeriod);
		// A filter resource of 0 from the subclass means none was given, so black is used instead.
		int filterColor = (getFilterColorRes() == 0) ? (android.R.color.black) : (getFilterColorRes());
		fabAddTimePeriod.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, getBackgroundTintRes())));
		fabAddTimePeriod.setRippleColor(ContextCompat.getColor(this, getRippleColorRes()));
		fabAddTimePeriod.setColorFilter(ContextCompat.getColor(this, filterColor));
		fabAddTimePeriod.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddPeriodDialog();
			}
		});

		statusEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStatusPicker();
			}
		});
	}

	public abstract int getBackgroundTintRes();

	public abstract int getRippleColorRes();

	public abstract int getFilterColorRes();

	/**
	 * While canShowDialog is false, showAddPeriodDialog and onPeriodChanged return early, so quick
	 * repeated taps cannot stack period dialogs.
	 */
	private void disableDialogsTemporarily() {
		// Blocks opening another dialog for one second.
		canShowDialog = false;
		// A Handler created with no arguments posts to the current thread's looper, so the flag is
		// reset on the UI thread that reads it.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				canShowDialog = true;
			}
		}, 1000);
	}

	private void setUpPeriodFragment() {
		TimePeriodFragment view = TimePeriodFragment.newInstance();
		// A new slot starts with an empty period list; an existing one starts from its rules. This
		// relies on setUpViews having already set timeslot.
		periodAdapter = new TimePeriodPresenter(this, view, this, timeslot == null ? new ArrayList<>() : timeslot.getRules());
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, view);
		transaction.commit();
	}

	private void showStatusPicker() {
		presenter.loadStatuses(new Callbacks.ProgramMapCallback() {
			@Override
			public void onPrograms(Map<String, Program> programStatusMap) {
				final List<Program> statuses = new ArrayList<>();
				final List<String> names = new ArrayList<>();
				// The null entry at index 0 is the "none" choice, so names and statuses stay
				// index-aligned. With two programs A and B, the items are [none, A, B], and
				// picking index 2 sets the text to B and status to B's Program.
				statuses.add(null);
				names.add(getString(R.string.none));
				for (Map.Entry<String, Program> entry : programStatusMap.entrySet()) {
					statuses.add(entry.getValue());
					names.add(entry.getValue().getName());
				}
				String[] items = names.toArray(new String[names.size()]);
				new Dialogs.DialogBuilder(FrsipTimeslotEditorActivity.this)
						.setTitle(R.string.assign_status)
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Choosing none clears the text rather than showing the "none"
								// label.
								if (which == 0) {
									statusEdit.setText("");
								} else {
									statusEdit.setText(names.get(which));
								}
								status = statuses.get(which);
								dialog.dismiss();
							}
						}).create().show();
			}

			@Override
			public void onResult(boolean error, String priority) {
				if (error) {
					Toast.makeText(FrsipTimeslotEditorActivity.this, R.string.numbering_plan_no_permission_message,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Takes the current periods and field texts. When editing, the stored id is kept so the
	 * manager replaces that slot; a new slot is built without an id.
	 */
	private void buildPendingTimeslot() {
		List<TimePeriod> timePeriods = periodAdapter.getTimePeriods();
		if (!isNew) {
			pendingTimeslot = new TimeSlot(timeslotId, nameField.getText(), descriptionField.getText(), timePeriods, status);
		} else {
			pendingTimeslot = new TimeSlot(nameField.getText(), descriptionField.getText(), timePeriods, status);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// New slots get the add menu; existing ones get the editor menu, which carries the delete
		// action handled below.
		if (isNew) {
			getMenuInflater().inflate(R.menu.menu_timeslot_add, menu);
		} else {
			getMenuInflater().inflate(R.menu.menu_timeslot_editor, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) { // Back button in toolbar pressed.
			// With unsaved changes, the save dialog appears and confirming runs updateTimeslot.
			// Without changes, the screen simply closes.
			if (getUnsavedChanges()) {
				showSaveDialog(new OnSaveConfirmedListener() {
					@Override
					public void onSaveConfirmed() {
						updateTimeslot();
					}
				});
			} else {
				onBackPressed();
			}
		} else if (item.getItemId() == R.id.action_save) {
			// For an owned slot whose program has not changed, there is nothing to send, so save
			// just closes the screen.
			if (timeslot != null && timeslot.isOwned() && timeslot.getMatchingProgram() == status) {
				onBackPressed();
				return super.onOptionsItemSelected(item);
			}
			if (! nameField.validate()) {
				if (isNew) {
					createTimeslot();
					return super.onOptionsItemSelected(item);
				}
				updateTimeslot();
			}
		} else if (item.getItemId() == R.id.action_delete) {
			deleteTimeslot();
		}
		return super.onOptionsItemSelected(item);
	}

	private void showGlobalDeleteError() {
		Snackbar.make(findViewById(R.id.clParent), R.string.global_time_slot_cannot_be_deleted, Snackbar.LENGTH_LONG).show();
	}

	private void updateTimeslot() {
		// Decided from the slot's program before this edit, not the newly picked status.
		boolean shouldNotifyManager = timeslot.getMatchingProgram() != null;
		TimeSlot slot;
		// An owned slot is copied unchanged except for its program, so edits to the locked fields
		// or periods are never sent. Other slots are rebuilt from the form.
		if (timeslot.isOwned()) {
			slot = new TimeSlot(timeslot);
			slot.setMatchingProgram(status);
		} else {
			buildPendingTimeslot();
			slot = pendingTimeslot;
		}
		// The screen closes only from onToggled; an error result shows a toast and leaves the
		// editor open.
		presenter.updateLesson(slot, shouldNotifyManager, new Callbacks.ToggleCallback() {
			@Override
			public void onToggled(boolean enable) {
				onBackPressed();
			}

			@Override
			public void onResult(boolean error, String priority) {
				if (error)
					Toast.makeText(FrsipTimeslotEditorActivity.this, R.string.numbering_plan_no_permission_message,
							Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void createTimeslot() {
		buildPendingTimeslot();
		// Closes the screen from onComplete; on an error result a toast is shown and the user
		// stays on the form.
		presenter.addLesson(pendingTimeslot, new Callbacks.LoadCallback() {
			@Override
			public void onComplete() {
				onBackPressed();
			}

			@Override
			public void onResult(boolean error, String priority) {
				if (error)
					Toast.makeText(FrsipTimeslotEditorActivity.this, R.string.numbering_plan_no_permission_message,
							Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void deleteTimeslot() {
		// Slots where isEditable is false are never passed to deleteLesson; only a snackbar is
		// shown.
		if (!isEditable) {
			showGlobalDeleteError();
			return;
		}
		presenter.deleteLesson(timeslot, new Callbacks.RefreshCallback() {
			@Override
			public void onComplete() {
				onBackPressed();
			}

			@Override
			public void onResult(boolean error, String priority) {
				Toast.makeText(FrsipTimeslotEditorActivity.this, R.string.numbering_plan_no_permission_message,
						Toast.LENGTH_SHORT).show();
			}
		});

	}

	private void showAddPeriodDialog() {
		// Owned slots cannot gain periods, so the button does nothing for them.
		if (timeslot != null && timeslot.isOwned()) return;
		if (! canShowDialog) return;
		TimePeriodEditorFragment fragment = createPeriodDialog(true);
		// The presenter is built for its side effect of wiring the dialog to this activity as its
		// PeriodListener; no reference is kept.
		new PeriodEditorPresenter(this, fragment, this);
		fragment.show(getSupportFragmentManager(), TimePeriodEditorFragment.TAG);
		disableDialogsTemporarily();
	}

	protected abstract TimePeriodEditorFragment createPeriodDialog(boolean addPeriod);

	@Override
	public int getLayoutResId() {
		return 0;
	}

	@Override
	public void onPeriodChanged(int position, TimePeriod timePeriod) {
		if (! canShowDialog) return;
		TimePeriodEditorFragment fragment = createPeriodDialog(false);
		new PeriodEditorPresenter(this, fragment, this, position,
				timePeriod, timeslot != null && timeslot.isOwned());
		fragment.show(getSupportFragmentManager(), TimePeriodEditorFragment.TAG);
		disableDialogsTemporarily();
	}

	@Override
	public void onSelected(int position) {
		// The dialog's removal callback, deleting the period at the given list position.
		periodAdapter.removePeriod(position);
	}

	@Override
	public void onUpdated(int position, TimePeriod timePeriod) {
		periodAdapter.setPeriod(position, timePeriod);
	}

	@Override
	public void onCreated(TimePeriod newPeriod) {
		periodAdapter.addPeriod(newPeriod);
	}
}
