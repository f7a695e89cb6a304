/*
 * Points the root job service at InteamService, the app's SIP service, as the service class it
 * manages.
 */
package com.welsanor.inteam.services;

import org.linphone.RootJobService;
import org.linphone.RootService;

/**
 * job service bound to InteamService
 */

public final class InteamJobService extends RootJobService {

  @Override protected Class<? extends RootService> getRootServiceClass() {
    return InteamService.class;
  }
}
