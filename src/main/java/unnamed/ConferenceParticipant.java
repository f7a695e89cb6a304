/*
 * Holds one conference participant: identity, caller ID, join time, mute state, and the role and
 * option it joined with. Four fields are fixed at construction, while identifier, caller ID name
 * and number, join time and mute can change through setMuted or copyFrom. The masked constructor
 * and copyWith$default take a bit mask with one bit per argument in declaration order, so callers
 * can supply only some values. equals, hashCode and toString cover all nine fields.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ConferenceParticipant {
	/**
	 * No getter returns this value; it is reached only through equals, hashCode, toString and the
	 * copy methods.
	 */
	private final String participantId;
	private String identifier;
	private final String number;
	private String callerIdName;
	private String callerIdNumber;
	private long joinTime;
	private boolean muted;
	private final ParticipantRole joinRole;
	private final ParticipantJoinOption joinOption;


	public ConferenceParticipant(String uniqueId, String identifier, String number, String callerIdName, String callerIdNumber, long joinTime, boolean muted, ParticipantRole joinRole, ParticipantJoinOption joinOption) {
		this.participantId = uniqueId;
		this.identifier = identifier;
		this.number = number;
		this.callerIdName = callerIdName;
		this.callerIdNumber = callerIdNumber;
		this.joinTime = joinTime;
		this.muted = muted;
		this.joinRole = joinRole;
		this.joinOption = joinOption;
	}

	public final String getIdentifier() {
		return this.identifier;
	}

	public final String getNumber() {
		return this.number;
	}

	public final String getCallerIdName() {
		return this.callerIdName;
	}

	public final String getCallerIdNumber() {
		return this.callerIdNumber;
	}

	// Each bit set in mask replaces the matching argument with its default value
	public ConferenceParticipant(String uniqueId, String identifier, String number, String callerIdName, String callerIdNumber, long joinTime, boolean muted, ConferenceParticipant.ParticipantRole joinRole, ParticipantJoinOption joinOption, int mask, DefaultConstructorMarker marker) {
		// Bits map in argument order, from 1 for uniqueId up to 256 for joinOption. For example,
		// mask 40 (8 + 32) blanks callerIdName and stamps joinTime with the current clock in
		// milliseconds.
		this((mask & 1) != 0 ? "" : uniqueId, (mask & 2) != 0 ? "" : identifier, (mask & 4) != 0 ? "" : number, (mask & 8) != 0 ? "" : callerIdName, (mask & 16) != 0 ? "" : callerIdNumber, (mask & 32) != 0 ? System.currentTimeMillis() : joinTime, (mask & 64) != 0 ? false : muted, (mask & 128) != 0 ? ConferenceParticipant.ParticipantRole.User : joinRole, (mask & 256) != 0 ? ParticipantJoinOption.Listen : joinOption);
	}

	public final long getJoinTime() {
		return this.joinTime;
	}

	/**
	 * Changing muted changes equals and hashCode results, so an instance should not be changed
	 * while it sits in a hash-based collection.
	 */
	public final void setMuted(boolean muted) {
		this.muted = muted;
	}

	public final boolean getMuted() {
		return this.muted;
	}

	public final ParticipantRole getJoinRole() {
		return this.joinRole;
	}

	public final ParticipantJoinOption getJoinOption() {
		return this.joinOption;
	}

	public final void copyFrom(ConferenceParticipant participantToCopy) {
		// Keeps this participant's own participantId, number, joinRole and joinOption, which never
		// change after construction, and takes the other five fields from participantToCopy.
		this.identifier = participantToCopy.identifier;
		this.callerIdName = participantToCopy.callerIdName;
		this.callerIdNumber = participantToCopy.callerIdNumber;
		this.joinTime = participantToCopy.joinTime;
		this.muted = participantToCopy.muted;
	}

	public ConferenceParticipant() {
		// 511 sets all nine bits, so every field takes its default: empty strings, join time now,
		// not muted, role User, option Listen.
		this((String)null, (String)null, (String)null, (String)null, (String)null, 0L, false, (ConferenceParticipant.ParticipantRole)null, (ParticipantJoinOption)null, 511, (DefaultConstructorMarker)null);
	}

	// Each bit set in mask keeps the participant's current value for the matching argument
	public static ConferenceParticipant copyWith$default(ConferenceParticipant participant, String uniqueId, String identifier, String number, String callerIdName, String callerIdNumber, long joinTime, boolean muted, ConferenceParticipant.ParticipantRole joinRole, ParticipantJoinOption joinOption, int mask, Object marker) {
		// For example, mask 447 (511 minus 64) keeps every current field except muted, which comes
		// from the muted argument.
		return participant.copyWith((mask & 1) != 0 ? participant.participantId : uniqueId, (mask & 2) != 0 ? participant.identifier : identifier, (mask & 4) != 0 ? participant.number : number, (mask & 8) != 0 ? participant.callerIdName : callerIdName, (mask & 16) != 0 ? participant.callerIdNumber : callerIdNumber, (mask & 32) != 0 ? participant.joinTime : joinTime, (mask & 64) != 0 ? participant.muted : muted, (mask & 128) != 0 ? participant.joinRole : joinRole, (mask & 256) != 0 ? participant.joinOption : joinOption);
	}

	public final ConferenceParticipant copyWith(String uniqueId, String identifier, String number, String callerIdName, String callerIdNumber, long joinTime, boolean muted, ParticipantRole joinRole, ParticipantJoinOption joinOption) {
		// Always builds a new instance and leaves the receiver untouched.
		return new ConferenceParticipant(uniqueId, identifier, number, callerIdName, callerIdNumber, joinTime, muted, joinRole, joinOption);
	}

	@Override
	public boolean equals(Object other) {
		// The same reference short-circuits straight to true.
		if (this != other) {
			if (!(other instanceof ConferenceParticipant)) {
				return false;
			}

			ConferenceParticipant participant = (ConferenceParticipant)other;
			// Strings and enums use null-safe equality; joinTime and muted are compared by value.
			if (!Intrinsics.areEqual(this.participantId, participant.participantId) || !Intrinsics.areEqual(this.identifier, participant.identifier) || !Intrinsics.areEqual(this.number, participant.number) || !Intrinsics.areEqual(this.callerIdName, participant.callerIdName) || !Intrinsics.areEqual(this.callerIdNumber, participant.callerIdNumber) || this.joinTime != participant.joinTime || this.muted != participant.muted || !Intrinsics.areEqual(this.joinRole, participant.joinRole) || !Intrinsics.areEqual(this.joinOption, participant.joinOption)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode() {
		String participantId = this.participantId;
		// Folds each field in declaration order with a multiplier of 31, and null fields add 0.
		// This keeps the hash consistent with equals.
		int result = (participantId != null ? participantId.hashCode() : 0) * 31;
		result = (result + (this.identifier != null ? this.identifier.hashCode() : 0)) * 31;
		result = (result + (this.number != null ? this.number.hashCode() : 0)) * 31;
		result = (result + (this.callerIdName != null ? this.callerIdName.hashCode() : 0)) * 31;
		result = (result + (this.callerIdNumber != null ? this.callerIdNumber.hashCode() : 0)) * 31;
		// joinTime hashes through its Long value and muted adds 1 or 0 before the next multiply.
		result = ((result + Long.valueOf(this.joinTime).hashCode()) * 31 + (this.muted ? 1 : 0)) * 31;
		result = (result + (this.joinRole != null ? this.joinRole.hashCode() : 0)) * 31;
		return result + (this.joinOption != null ? this.joinOption.hashCode() : 0);
	}

	@Override
	public String toString() {
		return "ConferenceParticipant(uniqueId=" + this.participantId + ", identifier=" + this.identifier + ", number=" + this.number + ", callerIdName=" + this.callerIdName + ", callerIdNumber=" + this.callerIdNumber + ", joinTime=" + this.joinTime + ", muted=" + this.muted + ", joinRole=" + this.joinRole + ", joinOption=" + this.joinOption + ")";
	}

	/**
	 * Ways a participant can join; Listen is the default the masked constructor uses.
	 */
	public static enum ParticipantJoinOption {
		ListenAndTalk,
		Listen,
		Talk;
	}

	/**
	 * User is the default role the masked constructor uses.
	 */
	public static enum ParticipantRole {
		User,
		Admin;
	}
}
