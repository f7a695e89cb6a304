package com.welsanor.chat.services;

import com.welsanor.messaging.services.FrsipMessagingJobService;

/**
 * The job that starts the messaging service on Android O and later, as RootMessagingService is
 * to FrsipMessagingService: each app names its own messaging service class.
 */
public abstract class RootMessagingJobService extends FrsipMessagingJobService {
}
