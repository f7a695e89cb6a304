/*
 * Fits the app's conference list into the root conference activity. The root asks this subclass
 * for the list fragment, the details screen class and a color resource, and each answer is a fixed
 * value.
 */
package com.welsanor.inteam.meet.me;

import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.meet.me.details.ConferenceDetailsActivity;
import com.welsanor.meet.me.RootConferenceActivity;
import com.welsanor.meetMe.conference.details.FrsipConferenceDetailsActivity;

import unnamed.BaseConferenceFragment;
import unnamed.AppConferenceFragment;

/**
 * Conference activity show list of conferences
 */

public final class ConferenceActivity extends RootConferenceActivity {

  @Override
  public BaseConferenceFragment createConferenceFragment() {
    return new AppConferenceFragment();
  }

  @Override
  public Class<? extends FrsipConferenceDetailsActivity> getDetailsActivityClass() {
    return ConferenceDetailsActivity.class;
  }

  /**
   * Returns the dark primary color resource id, not a presenter object.
   */
  @Override
  protected int setUpPresenter() {
    return R.color.colorPrimaryDark;
  }
}
