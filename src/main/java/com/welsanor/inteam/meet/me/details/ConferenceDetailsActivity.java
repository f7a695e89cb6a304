package com.welsanor.inteam.meet.me.details;

import com.welsanor.meet.me.details.RootConferenceDetailsActivity;

import unnamed.BaseChangePasswordDialog;
import unnamed.InteamChangePasswordDialog;
import unnamed.InteamInviteParticipantDialog;
import unnamed.InteamParticipantsFragment;
import unnamed.InviteParticipantDialog;
import unnamed.ParticipantsFragment;

/**
 * conference details activity class
 */

public final class ConferenceDetailsActivity extends RootConferenceDetailsActivity {

  /**
   * Each factory method below returns a new instance on every call.
   */
  @Override public ParticipantsFragment createParticipantsFragment() {
    return new InteamParticipantsFragment();
  }

  @Override public InviteParticipantDialog createInviteParticipantDialog() {
    return new InteamInviteParticipantDialog();
  }

  @Override public BaseChangePasswordDialog createChangePasswordDialog() {
    return new InteamChangePasswordDialog();
  }

  /**
   * The theme uses the dark shade while getPrimaryColorRes uses the lighter one; keep both in step
   * with the other screens.
   */
  @Override protected int getThemeColorRes() {
      return com.welsanor.inc.inteam.R.color.colorPrimaryDark;
  }

  @Override public int getPrimaryColorRes() {
    return com.welsanor.inc.inteam.R.color.colorPrimary;
  }
}
