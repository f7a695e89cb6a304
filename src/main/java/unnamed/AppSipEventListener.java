/*
 * A SipEventListener whose subscription and call state handlers have empty bodies, so every change
 * passed in returns without effect. The constructor only stores the given context.
 */
package unnamed;

import android.content.Context;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.SubscriptionState;

/**
 * {@link SipEventListener} that ignores call and subscription events.
 */
public class AppSipEventListener implements SipEventListener {
    private Context context;

    public AppSipEventListener(Context context) {
        this.context = context;
    }

    @Override
    public void onSubscriptionState(LinphoneCore linphoneCore, LinphoneEvent linphoneEvent, SubscriptionState subscriptionState) {

    }

    @Override
    public void onCallState(LinphoneCore linphoneCore, LinphoneCall linphoneCall, LinphoneCall.State state, String s) {

    }

}
