package unnamed;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import java.util.ArrayList;
import java.util.List;

/** Call lists for the transfer screen's "active calls" page. */
public final class CallListHelper {

    private CallListHelper() {
    }

    /**
     * The calls a call can be transferred to: every call of the core that is still going on,
     * except the call with the given call id (the one being transferred).
     */
    public static List<LinphoneCall> getCallsForAccount(LinphoneCore core, String callId) {
        List<LinphoneCall> result = new ArrayList<LinphoneCall>();
        for (LinphoneCall call : CallUtils.getAllCalls(core)) {
            if (CallUtils.isEnded(call)) {
                continue;
            }
            if (callId != null && call.getCallLog() != null && callId.equals(call.getCallLog().getCallId())) {
                continue;
            }
            result.add(call);
        }
        return result;
    }
}
