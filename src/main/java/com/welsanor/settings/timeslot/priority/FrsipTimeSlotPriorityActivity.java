/*
 * Lets the user reorder time slot priorities and save them. onCreate gets the shared
 * ScheduleManager from the subclass's theme values, then showFragment places the subclass's list
 * fragment and binds it to a TimeSlotPresenterImpl that uses the same manager. The save menu
 * action hands the presenter's current list to the manager and closes the screen when it
 * completes.
 */
package com.welsanor.settings.timeslot.priority;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;

import unnamed.Callbacks;
import android.support.v4.app.FragmentTransaction;
import unnamed.R;
import unnamed.ScheduleManager2;
import unnamed.ScheduleManager;
import unnamed.TimeSlotContract;
import unnamed.TimeSlotFragment;
import unnamed.TimeSlotPresenterImpl;

public abstract class FrsipTimeSlotPriorityActivity extends FrsipBaseActivity {

	private static final String TAG = "FrsipTimeSlotPriorityActivity";
	private TimeSlotContract.TimeSlotPresenter adapter;
	private ScheduleManager presenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timeslot_priority);
		setSupportActionBar( (Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Must be set before showFragment, which passes this manager to the list presenter.
		presenter = ScheduleManager.getInstance(this, ScheduleManager2.CREATOR.create(this, isDarkTheme(), getThemeColor()));
		showFragment();
	}

	private void showFragment() {
		TimeSlotFragment view = createFragment();
		// The presenter owns the ordered slot list shown in the fragment; savePriority later reads
		// it back from here.
		adapter = new TimeSlotPresenterImpl(this, view, presenter);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, view);
		transaction.commit();
	}

	protected abstract boolean isDarkTheme();

	protected abstract int getThemeColor();

	protected abstract TimeSlotFragment createFragment();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_timeslot_priority, menu);
		return true;
	}

	@Override
	public int getLayoutResId() {
		return 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.action_save) {
			savePriority();
		}
		return super.onOptionsItemSelected(item);
	}

	private void savePriority() {
		// Sends the whole list in its current order, not just the slots that moved; the screen
		// closes in onComplete.
		presenter.saveLessons(adapter.getTimeSlots(), new Callbacks.DeleteCallback() {
			@Override
			public void onComplete() {
				onBackPressed();
			}

			@Override
			public void onResult(boolean error, String priority) {
				Toast.makeText(FrsipTimeSlotPriorityActivity.this, R.string.numbering_plan_no_permission_message,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
