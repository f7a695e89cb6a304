/*
 * Tells the root messaging job service which messaging service class to run, pointing it at
 * MessagingService in this package.
 */
package com.welsanor.inteam.messaging;

import com.welsanor.chat.services.RootMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;

/**
 * messaging job service class treat messages
 */

public final class MessagingJobService extends RootMessagingJobService {

  @Override
  protected Class<? extends FrsipMessagingService> getMessagingServiceClass() {
    return MessagingService.class;
  }
}
