package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A meet-me conference room: its number, the participants now in it (keyed by their meetme user
 * number, the identifier), their count, whether it is locked, and its participant limit (0 means
 * unlimited). Equal when all of these are equal.
 */
public final class Conference {
    private final String number;
    private final LinkedHashMap<String, ConferenceParticipant> participants;
    private int participantCount;
    private boolean locked;
    private final int maxParticipants;

    public Conference(String number, LinkedHashMap<String, ConferenceParticipant> participants, int participantCount,
                      boolean locked, int maxParticipants) {
        this.number = number;
        this.participants = participants != null ? participants : new LinkedHashMap<String, ConferenceParticipant>();
        this.participantCount = participantCount;
        this.locked = locked;
        this.maxParticipants = maxParticipants;
    }

    /**
     * Kotlin-style defaults: bit 2 of mask leaves the participants at their default (none).
     */
    public Conference(String number, LinkedHashMap<String, ConferenceParticipant> participants, int participantCount,
                      boolean locked, int maxParticipants, int mask, DefaultConstructorMarker marker) {
        this(number, (mask & 2) != 0 ? new LinkedHashMap<String, ConferenceParticipant>() : participants,
                participantCount, locked, maxParticipants);
    }

    public String getNumber() {
        return number;
    }

    /** The participants by identifier, in the order they joined. */
    public Map<String, ConferenceParticipant> getParticipants() {
        return participants;
    }

    public Map<String, ConferenceParticipant> getParticipantMap() {
        return participants;
    }

    /** Adds the participant, or replaces the one with the same identifier. */
    public void addParticipant(ConferenceParticipant participant) {
        participants.put(participant.getIdentifier(), participant);
    }

    /** Replaces every participant with the given ones; the count follows. */
    public void setParticipants(ArrayList<ConferenceParticipant> list) {
        participants.clear();
        for (ConferenceParticipant participant : list) {
            addParticipant(participant);
        }
        participantCount = participants.size();
    }

    public int getParticipantCount() {
        return participantCount;
    }

    public void setParticipantCount(int participantCount) {
        this.participantCount = participantCount;
    }

    /** What the conference list shows beside a room: how many are in it now. */
    public int getStatus() {
        return participantCount;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean getLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getMaxParticipants() {
        return maxParticipants;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Conference)) {
            return false;
        }
        Conference that = (Conference) other;
        return participantCount == that.participantCount && locked == that.locked
                && maxParticipants == that.maxParticipants
                && (number != null ? number.equals(that.number) : that.number == null)
                && participants.equals(that.participants);
    }

    @Override
    public int hashCode() {
        int result = number != null ? number.hashCode() : 0;
        result = 31 * result + participants.hashCode();
        result = 31 * result + participantCount;
        result = 31 * result + (locked ? 1 : 0);
        result = 31 * result + maxParticipants;
        return result;
    }

    @Override
    public String toString() {
        return "Conference(number=" + number + ", participants=" + participants.size() + ", participantCount="
                + participantCount + ", locked=" + locked + ", maxParticipants=" + maxParticipants + ")";
    }
}
