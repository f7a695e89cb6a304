/*
 * Lists statuses on two tabs, each page backed by a StatusPresenter, and opens the editor activity
 * for a new status from the floating button or for an existing one by id. Tapping a status or one
 * of its steps opens a step editor dialog. Its save callbacks change the step list of the
 * remembered statusGroup, store it through the ScheduleManager, and restart both presenters once
 * that completes. statusGroup is shared state: openStatus or openStep must set it before any save
 * callback can change anything. Subclasses supply the colors, the editor class and the fragments.
 */
package com.welsanor.settings.number.status;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;
import com.welsanor.settings.number.status.editor.FrsipStatusEditorActivity;

import java.util.List;

import unnamed.BaseFragment2;
import unnamed.BaseStepEditorFragment;
import unnamed.Callbacks;
import android.support.v4.content.ContextCompat;
import unnamed.DialStep;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import unnamed.HangupStep;
import unnamed.Program;
import unnamed.ResourceIds;
import unnamed.ScheduleManager;
import unnamed.ScheduleManager2;
import unnamed.Step;
import unnamed.StatusFragment;
import unnamed.StatusPresenter;
import unnamed.StepEditorPresenter;
import unnamed.VoicemailStep;

public abstract class FrsipStatusActivity extends FrsipBaseActivity implements StatusPresenter.Listener, StepEditorPresenter.StepEditorNavigator {

    private ViewPager viewPager;
    private FloatingActionButton addStatusButton;
    /**
     * Built in onCreate from the subclass's SIP flag and account id, and shared with every
     * presenter this screen creates.
     */
    private ScheduleManager statusManager;

    /**
     * Presenters for tab 0 and tab 1, filled in by the pager adapter and restarted after each
     * successful store.
     */
    private StatusPresenter firstFragment;
    private StatusPresenter secondFragment;

    /**
     * Status picked by the last openStatus or openStep call. The step save callbacks edit it in
     * place; while it is null they do nothing.
     */
    private Program statusGroup;

    private StatusPagerAdapter pagerAdapter;

    @Override
    public int getLayoutResId() {
        // Returns 0 because onCreate sets the layout itself with setContentView.
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.activity_status);

        Toolbar toolbar = (Toolbar) findViewById(ResourceIds.ViewIds.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The manager must exist before the pager is set up, because every page's presenter is
        // created with it.
        statusManager = ScheduleManager.getInstance(this, ScheduleManager2.CREATOR.create(this, isSipEnabled(), getAccountId()));
        // Set up fab
        addStatusButton = (FloatingActionButton) findViewById(ResourceIds.ViewIds.fabAddStatus);
        // A background color of 0 falls back to black; the ripple and icon colors are passed
        // through as given.
        int fabBackgroundColorId = getFabBackgroundColor() == 0 ? android.R.color.black : getFabBackgroundColor();
        addStatusButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, fabBackgroundColorId)));
        addStatusButton.setRippleColor(ContextCompat.getColor(this, getFabRippleColor()));
        addStatusButton.setColorFilter(ContextCompat.getColor(this, getFabIconColor()));
        addStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null id makes openEditor start the editor with no status id, so it opens blank
                // for a new status.
                openEditor(null);
            }
        });

        viewPager = (ViewPager) findViewById(ResourceIds.ViewIds.vpAllStatus);
        pagerAdapter = new StatusPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(ResourceIds.ViewIds.tlAllStatus);
        int tabBackgroundColorId = getTabBackgroundColor() == 0 ? android.R.color.black : getTabBackgroundColor();
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, tabBackgroundColorId));
        tabLayout.setTabTextColors(ContextCompat.getColor(this, getTabTextColor()), ContextCompat.getColor(this, getTabSelectedTextColor()));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, getTabIndicatorColor()));
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause detaches the adapter, so it is reattached here and the pages are instantiated
        // again when the screen returns, for example from the editor.
        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(pagerAdapter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewPager.setAdapter(null);
    }

    private void openEditor(String statusId) {
        Intent intent = new Intent(this , getEditorClass());
        if (statusId != null && !statusId.isEmpty()) {
            // The key has to match exactly the one FrsipStatusEditorActivity reads. A null or
            // empty id leaves the extra out.
            intent.putExtra("com.welsanor.settings.number.stastus.editor.FrsipStatusEditorActivity.STATUS_ID", statusId);
        }
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow behaves like Back, and the call still falls through to super.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showMessage(String statusId) {
        // A StatusPresenter callback that opens the editor for the given status id.
        openEditor(statusId);
    }

    @Override
    public void openStatus(Program status, int fragmentPosition) {
        statusGroup = status;
        // The current number of steps in that tab's list goes to the presenter for the new step.
        int nChain = statusGroup.stepsFor(fragmentPosition).size();
        BaseStepEditorFragment fragment = createEditDialog(true);
        new StepEditorPresenter(
                this, fragment, fragmentPosition, this, nChain, statusManager);
        fragment.show(getSupportFragmentManager(), BaseStepEditorFragment.TAG);
    }

    @Override
    public void openStep(Program status, Step step, int stepIndex, int fragmentPosition) {
        // Only voicemail, dial and hangup steps open an editor; any other step type is ignored.
        if (step instanceof VoicemailStep || step instanceof DialStep || step instanceof HangupStep) {
            statusGroup = status;
            // Open fragment editor step
            BaseStepEditorFragment fragment = createEditDialog(false);
            new StepEditorPresenter(this,
                    fragment, fragmentPosition, stepIndex, step, this, statusManager);
            fragment.show(getSupportFragmentManager(), BaseStepEditorFragment.TAG);
        }
    }

    @Override
    public void onRingMeSaved(int fragmentPosition, int stepIndex) {
        if (statusGroup != null) {
            // The step at stepIndex in that tab's list is removed, then the whole group is stored.
            statusGroup.stepsFor(fragmentPosition).remove(stepIndex);
            saveStatuses(statusGroup);
        }
    }

    @Override
    public void onVoiceMailSaved(int fragmentPosition, int stepIndex, Step step) {
        if (statusGroup != null) {
            // The step at stepIndex is replaced by the edited one.
            statusGroup.stepsFor(fragmentPosition).set(stepIndex, step);
            saveStatuses(statusGroup);
        }
    }

    @Override
    public void onDisconnectSaved(int fragmentPosition, Step step) {
        if (statusGroup != null) {
            List<Step> steps = statusGroup.stepsFor(fragmentPosition);
            // With an empty list the step is simply added. Otherwise the last element is
            // duplicated and the copy overwritten, e.g. [A, B] becomes [A, B, B] and then [A, B,
            // S], so S ends up last.
            if (steps.size() == 0) {
                steps.add(step);
            } else {
                steps.add(steps.size() - 1, steps.get(steps.size() - 1));
                steps.set(steps.size() - 1, step);
            }
            saveStatuses(statusGroup);
        }
    }

    private void saveStatuses(Program statusGroup) {
        // Once the update completes, both tab presenters are restarted so the lists show the
        // stored data. Any result reported through onResult shows a short toast.
        statusManager.updateStatus(statusGroup, new Callbacks.CancelCallback() {
            @Override
            public void onComplete() {
                firstFragment.start();
                secondFragment.start();
            }

            @Override
            public void onResult(boolean success, String errorMessage) {
                Toast.makeText(FrsipStatusActivity.this,
                        ResourceIds.StringIds.numbering_plan_no_permission_message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    class StatusPagerAdapter extends FragmentPagerAdapter {

        StatusPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public BaseFragment2 getItem(int position) {
            // createListFragment must return a StatusFragment, because the presenter constructor
            // casts it.
            BaseFragment2 fragment = createListFragment();
            StatusPresenter statusPresenter = new StatusPresenter(FrsipStatusActivity.this,
                    (StatusFragment) fragment, statusManager, position, FrsipStatusActivity.this);
            // Position 0 fills firstFragment; any other position fills secondFragment.
            if (position == 0) {
                firstFragment = statusPresenter;
            } else {
                secondFragment = statusPresenter;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Restored fragments are reused without getItem, so give them a presenter here.
            Object item = super.instantiateItem(container, position);
            // A new presenter is made only when none is recorded for that position, so a page
            // already set up by getItem keeps its own.
            if ((position == 0 ? firstFragment : secondFragment) == null) {
                StatusPresenter statusPresenter = new StatusPresenter(FrsipStatusActivity.this,
                        (StatusFragment) item, statusManager, position, FrsipStatusActivity.this);
                if (position == 0) {
                    firstFragment = statusPresenter;
                } else {
                    secondFragment = statusPresenter;
                }
            }
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The same titles array is used by the editor screen, and it needs at least getCount
            // entries.
            String[] titles = getResources().getStringArray(ResourceIds.ArrayIds.all_status_type);
            return titles[position];
        }

        @Override
        public int getCount() {
            // Two fixed tabs, matching the two presenter fields.
            return 2;
        }
    }

    protected abstract boolean isSipEnabled();

    protected abstract int getAccountId();

    /**
     * Activity started by openEditor; it receives the status id extra.
     */
    protected abstract Class<? extends FrsipStatusEditorActivity> getEditorClass();

    /**
     * Called once per page; the result must be a StatusFragment.
     */
    protected abstract BaseFragment2 createListFragment();

    public abstract int getTabBackgroundColor();

    public abstract int getTabIndicatorColor();

    public abstract int getTabTextColor();

    public abstract int getTabSelectedTextColor();

    public abstract int getFabBackgroundColor();

    public abstract int getFabRippleColor();

    public abstract int getFabIconColor();

    /**
     * true for the dialog opened from a status to add a step, false for one editing an existing
     * step.
     */
    protected abstract BaseStepEditorFragment createEditDialog(boolean isNewStep);
}
