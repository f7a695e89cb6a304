// Stands in for the linphone library (LinphoneCore 3.x Java API): the record of one call, completed
// when the call ends.
package org.linphone.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LinphoneCallLog {
	public enum CallStatus {
		Success, Aborted, Missed, Declined
	}

	final CallDirection direction;
	final LinphoneAddress from;
	final LinphoneAddress to;
	final long startTime = System.currentTimeMillis();
	String callId;
	CallStatus status = CallStatus.Aborted;
	int duration;

	LinphoneCallLog(CallDirection direction, LinphoneAddress from, LinphoneAddress to) {
		this.direction = direction;
		this.from = from;
		this.to = to;
	}

	public String getCallId() {
		return callId;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public LinphoneAddress getFrom() {
		return from;
	}

	public LinphoneAddress getTo() {
		return to;
	}

	public CallStatus getStatus() {
		return status;
	}

	/** Start of the call in milliseconds since the epoch. */
	public long getTimestamp() {
		return startTime;
	}

	public String getStartDate() {
		return new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US).format(new Date(startTime));
	}

	/** Seconds from the answer to the end (0 for a call never answered). */
	public int getCallDuration() {
		return duration;
	}

	@Override
	public String toString() {
		return direction + " call " + callId + " from " + from + " to " + to + ": " + status + ", " + duration + " s";
	}
}
