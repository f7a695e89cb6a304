package com.welsanor.inteam.messaging;

import com.welsanor.chat.services.RootMessagingService;
import com.welsanor.inc.inteam.R;

/**
 * messaging service class showing messaging connecting status
 */

public class MessagingService extends RootMessagingService {

  /**
   * Empty and without a super call, so no status icon update happens here.
   */
  @Override
  protected void onPrepareConnection() {
    // nothing to do
  }

  @Override protected int getSmallIconResId() {
    return R.drawable.ic_stat_inteam_connected;
  }
}
