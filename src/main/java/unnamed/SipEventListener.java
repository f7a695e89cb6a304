/*
 * Callback interface for SIP events from a LinphoneCore: call state changes with a message, and
 * subscription state changes on a LinphoneEvent.
 */
package unnamed;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.SubscriptionState;

public interface SipEventListener {

    public void onCallState(LinphoneCore lc, LinphoneCall call,
                            LinphoneCall.State state, String message);

    public void onSubscriptionState(LinphoneCore lc, LinphoneEvent linphoneEvent,
                                    SubscriptionState subscriptionState);
}
