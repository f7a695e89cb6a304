/*
 * Rejects ringing calls: on each broadcast it takes the LinphoneCore returned by
 * LinphoneManager.clearCallHistoryTimer() and terminates every call in the IncomingReceived state,
 * leaving calls in other states untouched.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import unnamed.BroadcastHelper;
import unnamed.LinphoneManager;

public class RejectButtonPressReceiver  extends BroadcastReceiver{ 
	public  RejectButtonPressReceiver() {       
	} 

	@Override  
	public void onReceive(Context context, Intent intent) { 
		// A null core or a null call list means nothing is terminated.
		LinphoneCore lc = LinphoneManager.clearCallHistoryTimer();
		
		
        if (lc != null) {
     	   Collection<LinphoneCall.State> states = new ArrayList<LinphoneCall.State>();
     	   states.add(LinphoneCall.State.IncomingReceived);
     	   List<LinphoneCall> calls = BroadcastHelper.getCallsInStates(lc, states);
     	   
     	   if(calls != null)
     	   for(LinphoneCall call : calls) {
     		   lc.terminateCall(call);
     	   }
     	   
        }
		
        
	}
}
