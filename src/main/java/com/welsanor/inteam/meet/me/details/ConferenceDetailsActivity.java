/*
 * Supplies the conference details screen with the app's participant list fragment, invite dialog
 * and change-password dialog, each built fresh on every call, plus two color resources.
 */
package com.welsanor.inteam.meet.me.details;

import com.welsanor.meet.me.details.RootConferenceDetailsActivity;

import unnamed.BaseChangePasswordDialog;
import unnamed.AppChangePasswordDialog;
import unnamed.AppInviteParticipantDialog;
import unnamed.AppParticipantsFragment;
import unnamed.InviteParticipantDialog;
import unnamed.ParticipantsFragment;

/**
 * conference details activity class
 */

public final class ConferenceDetailsActivity extends RootConferenceDetailsActivity {

  @Override public ParticipantsFragment createDetailsFragment() {
    return new AppParticipantsFragment();
  }

  @Override public InviteParticipantDialog createInviteFragment() {
    return new AppInviteParticipantDialog();
  }

  @Override public BaseChangePasswordDialog createChangePasswordFragment() {
    return new AppChangePasswordDialog();
  }

  /**
   * Returns the dark primary color, while getAccentColor below returns the lighter primary one;
   * both are color resource ids.
   */
  @Override protected int resolveAccentColor() {
      return com.welsanor.inc.inteam.R.color.colorPrimaryDark;
  }

  @Override public int getAccentColor() {
    return com.welsanor.inc.inteam.R.color.colorPrimary;
  }
}
