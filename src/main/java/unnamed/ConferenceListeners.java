package unnamed;

import java.util.ArrayList;

/**
 * Groups the conference listener interfaces. The three base interfaces declare no methods.
 */
public interface ConferenceListeners
{
	/** Empties the conference cache and the listeners. */
	void clear();

	/** Loads the conference list; list listeners get it. */
	void loadConferences(ConferenceEventListener listener);

	/** Loads the participants of one conference; participant listeners get it. */
	void loadParticipants(String conferenceNumber, ConferenceStateListener listener);

	Conference getConference(String conferenceNumber);

	void kickParticipants(String conferenceNumber, ConferenceParticipant... participants);

	/** Kicks everybody. */
	void endConference(String conferenceNumber);

	/** Kicks the users (not the admins). */
	void startConference(String conferenceNumber);

	void setParticipantsMuted(String conferenceNumber, boolean mute, ConferenceParticipant... participants);

	void setConferenceMute(String conferenceNumber, boolean mute);

	/** Mutes or unmutes the users (not the admins). */
	void setParticipantsMute(String conferenceNumber, boolean mute);

	void addParticipant(String conferenceNumber, ConferenceParticipant participant);

	void toggleConferenceLock(String conferenceNumber);

	/** Sets up a conference room with its admin and user passwords. */
	void createConference(String conferenceNumber, String adminPassword, String userPassword);

	void addListener(ConferenceListenerBase listener);

	void removeListener(ConferenceListenerBase listener);

	interface ConferenceListenerBase
	{
	}

	interface ConferenceEventListener
	{
	}

	interface ConferenceStateListener
	{
	}

	interface ParticipantListListener extends ConferenceListenerBase
	{
		void onParticipantsLoaded(ArrayList<Conference> conferenceParticipants);
	}

	interface ParticipantListener extends ConferenceListenerBase
	{
		void onParticipantLoaded(Conference conference);
	}
}
