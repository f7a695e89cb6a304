/*
 * Lists a schedule's time slots and lets the user open, add and reorder them and edit their time
 * periods. onCreate builds a ScheduleManager, then a TimeSlotPresenter that ties the list fragment
 * to it and reports back through the Listener methods. Choosing a slot or period opens a period
 * editor dialog and records that slot in currentPlan. The PeriodListener callbacks then change
 * that slot's rules and save through the manager, and a successful save restarts the presenter to
 * reload the list.
 */
package com.welsanor.settings.timeslot;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;
import com.welsanor.settings.number.status.editor.FrsipStatusEditorActivity;
import com.welsanor.settings.timeslot.editor.FrsipTimeslotEditorActivity;
import com.welsanor.settings.timeslot.priority.FrsipTimeSlotPriorityActivity;

import java.util.List;

import unnamed.Callbacks;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.FragmentTransaction;
import unnamed.PeriodEditorPresenter;
import unnamed.ResourceIds;
import unnamed.ScheduleManager;
import unnamed.ScheduleManager2;
import unnamed.TimePeriod;
import unnamed.TimePeriodEditorFragment;
import unnamed.TimeSlot;
import unnamed.TimeSlotPresenter;
import unnamed.TimeslotsFragment;

public abstract class FrsipTimeslotActivity extends FrsipBaseActivity
    implements TimeSlotPresenter.Listener, PeriodEditorPresenter.PeriodListener {
  /**
   * Created in setupListFragment and started again after each successful save.
   */
  private TimeSlotPresenter presenter;
  private FloatingActionButton fab;
  /**
   * Built in onCreate from isEditMode and getEditTargetId, before the list is set up, because the
   * presenter is given it.
   */
  private ScheduleManager planManager;
  /**
   * The slot whose periods the open dialog edits. It is set just before each dialog is shown, and
   * the period callbacks ignore events while it is null.
   */
  private TimeSlot currentPlan;

  @Override
  public int getLayoutResId() {
    // Returns 0; onCreate sets the layout itself with setContentView.
    return 0;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ResourceIds.LayoutRes.activity_timeslot);

    Toolbar toolbar = (Toolbar) findViewById(ResourceIds.IdRes.toolbar);
    setSupportActionBar(toolbar);
    // getSupportActionBar is non-null here because setSupportActionBar was just called with the
    // toolbar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    planManager = ScheduleManager.getInstance(this,
        ScheduleManager2.CREATOR.create(this, isEditMode(),
            getEditTargetId()));
    fab = (FloatingActionButton) findViewById(ResourceIds.IdRes.fabAddTimeSlot);
    // A background colour of 0 falls back to black. The ripple and icon colour ids get no fallback
    // and must name real colour resources, or ContextCompat.getColor throws.
    int colorBackground = getBackgroundColorRes() == 0 ? android.R
        .color.black : getBackgroundColorRes();
    fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat
        .getColor(this, colorBackground)));
    fab.setRippleColor(ContextCompat.getColor(this, getRippleColorRes()));
    fab.setColorFilter(ContextCompat.getColor(this, getIconColorRes()));
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A null id starts the editor with no timeslot extra.
        startEditor(null);
      }
    });

    // Called last, once planManager exists, since the presenter needs it.
    setupListFragment();
  }

  private void startEditor(String lessonId) {
    Intent intent = new Intent(FrsipTimeslotActivity.this,
        getEditorActivityClass());
    // Null and empty ids both leave the extra out. The key is a literal string, so the editor must
    // read exactly this text.
    if (lessonId != null && !lessonId.isEmpty()) {
      intent.putExtra(
          "com.welsanor.settings.timeslot.editor.FrsipTimeslotEditorActivity.TIMESLOT_ID", lessonId);
    }
    startActivity(intent);
  }

  public abstract int getBackgroundColorRes();

  public abstract int getRippleColorRes();

  public abstract int getIconColorRes();

  private void setupListFragment() {
    TimeslotsFragment listFragment = createListFragment();
    // The presenter links the list fragment with the plan manager and reports to this activity as
    // its listener.
    presenter = new TimeSlotPresenter(this,
        listFragment, planManager, this);
    FragmentTransaction transaction = getSupportFragmentManager()
        .beginTransaction();
    transaction.replace(ResourceIds.IdRes.container, listFragment);
    // commit is asynchronous, so the fragment is attached on a later main-thread pass, not before
    // this method returns.
    transaction.commit();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(ResourceIds.MenuRes
        .menu_timeslot, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else if (item.getItemId() == ResourceIds.IdRes.action_priority){
      openPriorityScreen();
    }
    // Both handled items still fall through to the parent, and the parent's result is what gets
    // returned.
    return super.onOptionsItemSelected(item);
  }

  private void openPriorityScreen(){
    startActivity(new Intent(this, getPriorityActivityClass()));
  }

  protected abstract boolean isEditMode();

  protected abstract int getEditTargetId();

  protected abstract Class<? extends FrsipTimeSlotPriorityActivity> getPriorityActivityClass();

  protected abstract TimeslotsFragment createListFragment();

  @Override
  public void onTimeslotSelected(String timeSlotId) {
    startEditor(timeSlotId);
  }

  @Override
  public void onTimeZoneChanged(String statusId) {
    Intent intent = new Intent(FrsipTimeslotActivity.this,
        getStatusEditorActivityClass());
    // The id is added only when it is non-empty. The literal key must match the text the status
    // editor reads.
    if (statusId != null && !statusId.isEmpty()) {
      intent.putExtra("com.welsanor.settings.number.stastus.editor.FrsipStatusEditorActivity.STATUS_ID", statusId);
    }
    startActivity(intent);
  }

  protected abstract Class<? extends FrsipTimeslotEditorActivity> getEditorActivityClass();

  protected abstract Class<? extends FrsipStatusEditorActivity> getStatusEditorActivityClass();

  private void savePlan(TimeSlot timeSlot) {
    // The save outcome drives the screen. Success reloads the list through presenter.start(),
    // while onResult shows the no-permission toast whatever its arguments are.
    planManager.updateLesson(timeSlot, true, new Callbacks.ToggleCallback() {
      @Override
      public void onToggled(boolean enabled) {
        presenter.start();
      }

      @Override
      public void onResult(boolean enabled, String error) {
        Toast.makeText(FrsipTimeslotActivity.this, ResourceIds.StringRes
            .numbering_plan_no_permission_message, Toast.LENGTH_SHORT).show();
      }
    });
  }

  @Override
  public void onTimeslotEdit(TimeSlot plan) {
    currentPlan = plan;
    // true marks a whole-slot edit; onPeriodSelected passes false.
    TimePeriodEditorFragment fragment = createPlanFragment(true);
    // The presenter is not kept in a field; it is built with the fragment and with this activity
    // as period listener.
    new PeriodEditorPresenter(this, fragment, this);
    fragment.show(getSupportFragmentManager(), TimePeriodEditorFragment.TAG);
  }

  @Override
  public void onPeriodSelected(TimeSlot plan, TimePeriod timePeriod,
      int index) {
    currentPlan = plan;
    TimePeriodEditorFragment fragment = createPlanFragment(false);
    // This presenter also gets the chosen period, its position and whether the slot is owned.
    new PeriodEditorPresenter(this, fragment, this,
        index, timePeriod, plan.isOwned());
    fragment.show(getSupportFragmentManager(), TimePeriodEditorFragment.TAG);
  }

  @Override
  public void onSelected(int index) {
    if (currentPlan != null) {
      // remove(int) removes by position, so index must be in range or IndexOutOfBoundsException is
      // thrown. The list is changed in place and then saved.
      currentPlan.getRules().remove(index);
      savePlan(currentPlan);
    }
  }

  @Override
  public void onUpdated(int index, TimePeriod updated) {
    if (currentPlan != null) {
      // Replaces the period at index in place, with the same range rule as removal.
      currentPlan.getRules().set(index, updated);
      savePlan(currentPlan);
    }
  }

  @Override
  public void onCreated(TimePeriod rule) {
    if (currentPlan != null) {
      List<TimePeriod> rules = currentPlan.getRules();
      // Both branches leave the new rule last. With [A, B], the add gives [A, B, B] and the set
      // then gives [A, B, rule]; an empty list simply gets the rule.
      if (rules.size() == 0) {
        rules.add(rule);
      } else {
        rules.add(rules.size() - 1, rules
            .get(rules.size() - 1));
        rules.set(rules.size() - 1, rule);
      }
      savePlan(currentPlan);
    }
  }

  protected abstract TimePeriodEditorFragment createPlanFragment(
      boolean isEditing);
}
