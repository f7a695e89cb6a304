/*
 * Edits one status, made of a name, a description and two step lists shown on two tabs. bindViews
 * reads the status id from the intent; when the manager knows that id, the fields are filled and
 * tracked for unsaved changes. The pager then seeds each tab's StepsPresenter from that status, or
 * from an empty list. Step editor dialogs report back through the save callbacks, which change
 * only the presenters' lists in memory. Saving builds a new Program from the fields and both lists
 * and adds or updates it through the ScheduleManager, and delete removes the loaded status. Each
 * of these finishes the activity on completion.
 */
package com.welsanor.settings.number.status.editor;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welsanor.settings.activity.FrsipBaseEditorActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseFragment2;
import unnamed.BaseStepEditorFragment;
import unnamed.Callbacks;
import android.support.v4.content.ContextCompat;
import unnamed.EditTextValidator;
import unnamed.Program;
import unnamed.ResourceIds;
import unnamed.ScheduleManager;
import unnamed.ScheduleManager2;
import unnamed.Step;
import unnamed.StepEditorPresenter;
import unnamed.StepsFragment;
import unnamed.StepsPresenter;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class FrsipStatusEditorActivity extends FrsipBaseEditorActivity implements StepsPresenter.Listener, StepEditorPresenter.StepEditorNavigator {

    private static final String TAG = "FrsipStatusEditorActivity";

    private EditTextValidator nameValidator;
    private EditTextValidator descriptionValidator;

    private ViewPager viewPager;

    /**
     * Becomes false only when the intent id matches a stored status. It chooses the title, the
     * menu, and whether save adds or updates.
     */
    private boolean isNewStatus = true;

    /**
     * The id taken from the intent, reused when building an updated Program so the manager
     * replaces that entry.
     */
    private String statusId = "";

    /**
     * The status loaded in bindViews, or null. It seeds both step lists and is what deleteStatus
     * passes to the manager.
     */
    private Program existingStatus;
    /**
     * Rebuilt by buildStatusGroup just before each add or update.
     */
    private Program statusGroup;

    private ScheduleManager statusManager;

    private StatusEditorPagerAdapter pagerAdapter;

    /**
     * Presenters for tab 0 and tab 1. buildStatusGroup reads steps from both, so both pages must
     * have been instantiated first.
     */
    private StepsPresenter firstListFragment;
    private StepsPresenter secondListFragment;

    /**
     * Cleared for one second after a step editor opens, so repeated taps during that time are
     * ignored.
     */
    private boolean clickEnabled = true;

    @Override
    public int getLayoutResId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.activity_status_editor);
        Toolbar toolbar = (Toolbar) findViewById(ResourceIds.ViewIds.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This must run before bindViews, which looks up the intent's status through this manager.
        statusManager = ScheduleManager.getInstance(this, ScheduleManager2.CREATOR
                .create(this, isSipEnabled(), getAccountId()));

        // This must come before the title check and setupViewPager, because it sets isNewStatus
        // and existingStatus, which both of them read.
        bindViews();

        if (isNewStatus) {
            getSupportActionBar().setTitle(ResourceIds.StringIds.add_new_status);
        } else {
            getSupportActionBar().setTitle(ResourceIds.StringIds.edit_status);
        }

        setupViewPager();
    }

    private void bindViews() {
        nameValidator = new EditTextValidator(
                (AppCompatEditText) findViewById(ResourceIds.ViewIds.edtName),
                (TextInputLayout) findViewById(ResourceIds.ViewIds.tilName),
                getString(ResourceIds.StringIds.please_input_name), true);
        descriptionValidator = new EditTextValidator(
                (AppCompatEditText) findViewById(ResourceIds.ViewIds.edtDescription),
                (TextInputLayout) findViewById(ResourceIds.ViewIds.tilDescription));

        // The same key FrsipStatusActivity uses. A missing or empty id leaves isNewStatus true and
        // the fields empty.
        statusId = getIntent().getStringExtra("com.welsanor.settings.number.stastus.editor.FrsipStatusEditorActivity.STATUS_ID");
        if (statusId != null && !statusId.isEmpty()) {
            existingStatus = statusManager.getStatus(statusId);
            if (existingStatus == null) {
                // An id the manager does not know is treated as a new status.
                isNewStatus = true;
            } else {
                isNewStatus = false;
                nameValidator.setText(existingStatus.getName());
                descriptionValidator.setText(existingStatus.getDescription());
                // Only this branch gives the validators this activity as their listener, so here
                // only an existing status feeds the unsaved-changes count.
                nameValidator.setExpected(existingStatus.getName(), this);
                descriptionValidator.setExpected(existingStatus.getDescription(), this);
            }
        }
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(ResourceIds.ViewIds.vpAddUpdateStatus);
        pagerAdapter = new StatusEditorPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(ResourceIds.ViewIds.tlAddUpdateStatus);
        // A tab background of 0 falls back to black; the text, selected-text and indicator colors
        // are used as given.
        int tabBackgroundColorId = getTabBackgroundColor() == 0 ? android.R.color.black : getTabBackgroundColor();
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, tabBackgroundColorId));
        tabLayout.setTabTextColors(ContextCompat.getColor(this, getTabTextColor()), ContextCompat.getColor(this, getTabSelectedTextColor()));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, getTabIndicatorColor()));
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is cleared in onPause, so it is set back here so that the tabs are
        // instantiated again on return.
        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(pagerAdapter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewPager.setAdapter(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (isNewStatus)
            getMenuInflater().inflate(ResourceIds.MenuIds.menu_status_add, menu);
        else
            getMenuInflater().inflate(ResourceIds.MenuIds.menu_status_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // With pending edits, the home arrow asks first, and choosing Save stores the status
            // as an update. Without them it leaves directly.
            if (getUnsavedChanges()) {
                showSaveDialog(new OnSaveConfirmedListener() {
                    @Override
                    public void onSaveConfirmed() {
                        saveStatus();
                    }
                });
            } else {
                onBackPressed();
            }
        } else if (item.getItemId() == ResourceIds.ViewIds.action_save) {
            // Storing goes ahead only when nameValidator.validate() returns false. A new status is
            // then added and an existing one updated.
            if (!nameValidator.validate()) {
                if (isNewStatus) {
                    addStatus();
                } else {
                    saveStatus();
                }
            }
        } else if (item.getItemId() == ResourceIds.ViewIds.action_delete) {
            deleteStatus();
        }

        // Every item still falls through to super after being handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds either a new status group with the input name
     * or an updated one depending on the {@link #isNewStatus}
     * field.
     */
    private void buildStatusGroup() {
        // The tab 0 list is passed before the tab 1 list in both Program constructors.
        List<Step> greenSteps = firstListFragment.getSteps();
        List<Step> redSteps = secondListFragment.getSteps();
        if (!isNewStatus) {
            // The existing id is kept so the manager updates that status. A new status uses the
            // constructor without an id.
            statusGroup = new Program(statusId, nameValidator.getText(),
                    descriptionValidator.getText(), greenSteps, redSteps);
        } else {
            statusGroup = new Program(nameValidator.getText(),
                    descriptionValidator.getText(), greenSteps, redSteps);
        }
    }

    /**
     * Builds the status group and saves it as an update through {@link ScheduleManager},
     * closing the editor when done.
     */
    private void saveStatus() {
        buildStatusGroup();
        // The activity is closed when the manager reports completion; onResult only shows a toast
        // when success is true.
        statusManager.updateStatus(statusGroup, new Callbacks.CancelCallback() {
            @Override
            public void onComplete() {
                finish();
            }

            @Override
            public void onResult(boolean success, String errorMessage) {
                if (success) {
                    Toast.makeText(FrsipStatusEditorActivity.this,
                            ResourceIds.StringIds.numbering_plan_no_permission_message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds the status group and adds it as a new status through {@link ScheduleManager},
     * closing the editor when done.
     */
    private void addStatus() {
        buildStatusGroup();
        // It follows the same pattern as saveStatus, but uses addStatus and an UpdateCallback.
        statusManager.addStatus(statusGroup, new Callbacks.UpdateCallback() {
            @Override
            public void onComplete() {
                finish();
            }

            @Override
            public void onResult(boolean success, String errorMessage) {
                if (success) {
                    Toast.makeText(FrsipStatusEditorActivity.this,
                            ResourceIds.StringIds.numbering_plan_no_permission_message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Called from {@link #onOptionsItemSelected(MenuItem)} when the delete item is selected;
     * deletes the existing status through {@link ScheduleManager}.
     */
    private void deleteStatus() {
        // The status passed here is the one loaded in bindViews, not one rebuilt from the current
        // fields.
        statusManager.deleteStatus(existingStatus, new Callbacks.SyncCallback() {
            @Override
            public void onComplete() {
                finish();
            }

            @Override
            public void onResult(boolean success, String errorMessage) {
                if (success) {
                    Toast.makeText(FrsipStatusEditorActivity.this,
                            ResourceIds.StringIds.numbering_plan_no_permission_message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Disable clicks ,and renable them after 1 seconds
     */
    private void disableClicksTemporarily() {
        clickEnabled = false;
        // The Handler posts to the looper of the thread that builds it, here the main thread, so
        // the flag is reset on that thread after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Renable clicks
                clickEnabled = true;
            }
        }, 1000L);
    }

    /**
     * Called from the step lists to open the step editor for a new step.
     */
    @Override
    public void openSteps(int fragmentPosition, int stepCount) {
        // Let's avoid any accidental double click from user
        if (clickEnabled) {
            // true marks a new step; stepCount is the tab's current list size as reported by its
            // presenter.
            BaseStepEditorFragment fragment = createEditDialog(true);
            new StepEditorPresenter(this, fragment, fragmentPosition, this,
                    stepCount, statusManager);
            fragment.show(getSupportFragmentManager(), BaseStepEditorFragment.TAG);
            disableClicksTemporarily();
        }
    }

    @Override
    public void openStep(int fragmentPosition, int stepIndex, Step step) {
        // Let's avoid any accidental double click from user
        if (clickEnabled) {
            // false marks an edit of the existing step at stepIndex in that tab.
            BaseStepEditorFragment fragment = createEditDialog(false);
            new StepEditorPresenter(this, fragment, fragmentPosition, stepIndex, step, this, statusManager);
            fragment.show(getSupportFragmentManager(), BaseStepEditorFragment.TAG);
            disableClicksTemporarily();
        }
    }

    @Override
    public void onRingMeSaved(int fragmentPosition, int position) {
        // Each callback picks the presenter by tab: 0 uses the first, any other value the second.
        // The changes stay in memory until the status is saved.
        if (fragmentPosition == 0) {
            // The step at that position is removed from the tab's list.
            firstListFragment.removeStep(position);
        } else {
            secondListFragment.removeStep(position);
        }
    }

    @Override
    public void onVoiceMailSaved(int fragmentPosition, int stepIndex, Step step) {
        if (fragmentPosition == 0) {
            firstListFragment.updateStep(stepIndex, step);
        } else {
            secondListFragment.updateStep(stepIndex, step);
        }
    }

    @Override
    public void onDisconnectSaved(int fragmentPosition, Step step) {
        if (fragmentPosition == 0) {
            // The step is added through the presenter.
            firstListFragment.addStep(step);
        } else {
            secondListFragment.addStep(step);
        }
    }

    class StatusEditorPagerAdapter extends FragmentPagerAdapter {

        StatusEditorPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public BaseFragment2 getItem(int position) {
            // createListFragment must return a StepsFragment for the cast below. Each page starts
            // from the existing status's list for that tab, or from a new empty list.
            BaseFragment2 fragment = createListFragment(position);
            StepsPresenter stepsPresenter = new StepsPresenter(
                    FrsipStatusEditorActivity.this,
                    (StepsFragment) fragment,
                    FrsipStatusEditorActivity.this,
                    existingStatus == null ? new ArrayList<Step>() :
                            existingStatus.stepsFor(position),
                    position);
            if (position == 0) {
                firstListFragment = stepsPresenter;
            } else {
                secondListFragment = stepsPresenter;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Restored fragments are reused without getItem, so give them a presenter here.
            Object item = super.instantiateItem(container, position);
            // A new presenter is made only when none is recorded for that position, so one set up
            // by getItem is not replaced.
            if ((position == 0 ? firstListFragment : secondListFragment) == null) {
                StepsPresenter stepsPresenter = new StepsPresenter(
                        FrsipStatusEditorActivity.this,
                        (StepsFragment) item,
                        FrsipStatusEditorActivity.this,
                        existingStatus == null ? new ArrayList<Step>() :
                                existingStatus.stepsFor(position),
                        position);
                if (position == 0) {
                    firstListFragment = stepsPresenter;
                } else {
                    secondListFragment = stepsPresenter;
                }
            }
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The same titles array as the list screen, indexed by tab position.
            String[] titles = getResources().getStringArray(ResourceIds.ArrayIds.all_status_type);
            return titles[position];
        }

        @Override
        public int getCount() {
            // Two tabs, matching the two step lists a Program is built from.
            return 2;
        }
    }

    /**
     * Passed with getAccountId to ScheduleManager2.CREATOR when the manager is built in onCreate.
     */
    public abstract boolean isSipEnabled();

    public abstract int getAccountId();

    public abstract int getTabBackgroundColor();

    public abstract int getTabIndicatorColor();

    public abstract int getTabTextColor();

    public abstract int getTabSelectedTextColor();

    /**
     * Called once per tab position; the result must be a StepsFragment.
     */
    public abstract BaseFragment2 createListFragment(int position);

    /**
     * true for the dialog that adds a step, false for the one that edits an existing step.
     */
    public abstract BaseStepEditorFragment createEditDialog(boolean isNewStep);
}
