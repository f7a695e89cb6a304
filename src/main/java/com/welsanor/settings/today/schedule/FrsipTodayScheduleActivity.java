/*
 * Abstract activity that shows two tabbed pages of schedule status, each a StatusFragment2 driven
 * by its own DefaultStatusPresenter, with every presenter sharing one ScheduleManager built from
 * the subclass's plan id and override flag. Subclasses supply the tab colors, the page and
 * override-dialog fragments, and the timeslot and status activities the menu opens. The pager
 * adapter creates or reattaches the two presenters into firstTabFragment and secondTabFragment,
 * which the menu, override deactivation and refreshTabs then read. Presenter and override
 * callbacks come back here to rebuild the menu, restart both presenters, or show a no-permission
 * toast.
 */
package com.welsanor.settings.today.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;
import com.welsanor.settings.number.status.FrsipStatusActivity;
import com.welsanor.settings.timeslot.FrsipTimeslotActivity;

import unnamed.BaseFragment2;
import unnamed.Callbacks;
import android.support.v4.content.ContextCompat;
import unnamed.DefaultStatusPresenter;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import unnamed.OverrideFragment;
import unnamed.OverridePresenter;
import unnamed.ResourceIds;
import unnamed.Session;
import unnamed.ScheduleManager;
import unnamed.ScheduleManager2;
import unnamed.StatusFragment2;

public abstract class FrsipTodayScheduleActivity extends FrsipBaseActivity implements
        DefaultStatusPresenter.LoadCallback, OverridePresenter.Callback {

    private ViewPager viewPager;
    private TodaySchedulePagerAdapter pagerAdapter;
    /**
     * Despite the name, holds the presenter for page 0; the adapter's getItem or instantiateItem
     * sets it, and the menu, deactivateOverride and refreshTabs read it.
     */
    private DefaultStatusPresenter firstTabFragment;
    /**
     * Presenter for page 1, filled the same way as firstTabFragment.
     */
    private DefaultStatusPresenter secondTabFragment;
    /**
     * Shared by both page presenters and every OverridePresenter; it is created in onCreate before
     * the adapter because getItem passes it to each new presenter.
     */
    private ScheduleManager numberingPlanHelper;

    @Override
    public int getLayoutResId() {
        // onCreate sets the layout itself with setContentView, so no layout id is given here.
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.activity_today_schedule);
        setSupportActionBar((Toolbar) findViewById(ResourceIds.ViewIds.toolbar));
        // Shows the Up arrow; its android.R.id.home click is routed to onBackPressed in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //init helper
        numberingPlanHelper = ScheduleManager.getInstance(this, ScheduleManager2.CREATOR
                .create(this, isOverridable(), getPlanId()));
        //init viewpager
        viewPager = (ViewPager) findViewById(ResourceIds.ViewIds.vpTodaySchedule);
        pagerAdapter = new TodaySchedulePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        //init tab layout
        TabLayout tabLayout = (TabLayout) findViewById(ResourceIds.ViewIds.tlTodaySchedule);
        // Color values are resource ids resolved through ContextCompat; a subclass returning 0 for
        // the background gets android.R.color.black instead.
        tabLayout.setBackgroundColor(ContextCompat.getColor(this,
                getTabBackgroundColor() == 0 ? android.R.color.black: getTabBackgroundColor()));
        tabLayout.setTabTextColors(ContextCompat.getColor(this, getTabTextColor()),
                ContextCompat.getColor(this, getTabTextSelectedColor()));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, getTabIndicatorColor()));
        // Runs after the adapter is set so the tabs take their labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause detaches the adapter, so it is reattached here; the check skips the first resume
        // after onCreate, when it is already set.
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
        // Picks the override menu while either presenter reports isInitialLoad, else the plain
        // one; onComplete calls invalidateOptionsMenu so this choice is made again.
        if (firstTabFragment.isInitialLoad() || secondTabFragment.isInitialLoad()) {
            getMenuInflater().inflate(ResourceIds.MenuIds.menu_today_schedule_override, menu);
        } else {
            getMenuInflater().inflate(ResourceIds.MenuIds.menu_today_schedule, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == ResourceIds.ViewIds.action_edit_timeslot) {
            startActivity(new Intent(this, getTimeslotActivityClass()));
        } else if (item.getItemId() == ResourceIds.ViewIds.action_edit_status){
            startActivity(new Intent(this, getStatusActivityClass()));
        }  else if (item.getItemId() == ResourceIds.ViewIds.action_override){
            showOverrideDialog();
        }  else if (item.getItemId() == ResourceIds.ViewIds.action_deactivate_override){
            deactivateOverride();
        }
        // Every item, handled or not, still goes to the base class, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void deactivateOverride() {
        // Uses the first tab's note period, or the second's when the first has none: a tab has one
        // only once a fresh page with the override reached it, never from a cached page.
        Session slot = firstTabFragment != null && firstTabFragment.getNotePeriod() != null ?
                firstTabFragment.getNotePeriod(): secondTabFragment.getNotePeriod();
        // On completion both presenters restart to reload their pages; onResult shows the
        // no-permission toast whatever hasPermission and message hold.
        numberingPlanHelper.saveSlot(slot, new Callbacks.SaveCallback() {
            @Override
            public void onComplete() {
                refreshTabs();
            }

            @Override
            public void onResult(boolean hasPermission, String message) {
                Toast.makeText(FrsipTodayScheduleActivity.this,
                        ResourceIds.StringIds.numbering_plan_no_permission_message,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showOverrideDialog() {
        OverrideFragment overrideFragment = createOverrideDialog();
        // The presenter is not stored here; it receives the new dialog, the shared manager and
        // this activity as its Callback.
        new OverridePresenter(this, overrideFragment, numberingPlanHelper, this);
        overrideFragment.show(getSupportFragmentManager(), OverrideFragment.TAG);
    }

    @Override
    public void onComplete() {
        // Rebuilds the options menu so onCreateOptionsMenu re-reads isInitialLoad from both
        // presenters.
        invalidateOptionsMenu();
    }

    @Override
    public void onSuccess() {
        refreshTabs();
    }

    @Override
    public void onError() {
        Toast.makeText(this,
                ResourceIds.StringIds.numbering_plan_no_permission_message, Toast.LENGTH_SHORT)
            .show();
    }

    private void refreshTabs() {
        // Calls start on both presenters, so each must already have been set by the adapter.
        firstTabFragment.start();
        secondTabFragment.start();
    }

    public abstract int getTabBackgroundColor();

    protected abstract boolean isOverridable();

    protected abstract int getPlanId();

    protected abstract Class<? extends FrsipTimeslotActivity> getTimeslotActivityClass();

    protected abstract Class<? extends FrsipStatusActivity> getStatusActivityClass();

    public abstract int getTabIndicatorColor();

    public abstract int getTabTextColor();

    public abstract int getTabTextSelectedColor();

    /**
     * Called once per page the adapter creates; each result gets its own presenter in getItem.
     */
    protected abstract StatusFragment2 createScheduleFragment();

    /**
     * Called on each override menu click, so every click shows a new dialog.
     */
    protected abstract OverrideFragment createOverrideDialog();

    /**
     * Two-page adapter that also wires presenters: getItem for fresh fragments, instantiateItem
     * for fragments the FragmentManager already holds.
     */
    class TodaySchedulePagerAdapter extends FragmentPagerAdapter {

        TodaySchedulePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public BaseFragment2 getItem(int position) {
            StatusFragment2 fragment = createScheduleFragment();
            DefaultStatusPresenter presenter = new DefaultStatusPresenter(
                    FrsipTodayScheduleActivity.this, fragment, numberingPlanHelper, position, FrsipTodayScheduleActivity.this);
            // Position 0 fills the first field; any other position, which with getCount of 2 can
            // only be 1, fills the second.
            if (position == 0) {
                firstTabFragment = presenter;
            } else {
                secondTabFragment = presenter;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Restored fragments are reused without getItem, so give them a presenter here.
            Object item = super.instantiateItem(container, position);
            // super.instantiateItem calls getItem for a fresh fragment, which has already set the
            // field, so this check stops a second presenter from being made for it.
            if ((position == 0 ? firstTabFragment : secondTabFragment) == null) {
                DefaultStatusPresenter presenter = new DefaultStatusPresenter(
                        FrsipTodayScheduleActivity.this, (StatusFragment2) item, numberingPlanHelper, position, FrsipTodayScheduleActivity.this);
                if (position == 0) {
                    firstTabFragment = presenter;
                } else {
                    secondTabFragment = presenter;
                }
            }
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are entries of a string array indexed by position, so the array needs at
            // least two entries.
            return getResources().getStringArray(ResourceIds.ArrayIds.all_status_type)[position];
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

}
