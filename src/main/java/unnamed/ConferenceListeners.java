package unnamed;

import java.util.ArrayList;

/**
 * Groups the conference listener interfaces. The three base interfaces declare no methods.
 */
public interface ConferenceListeners
{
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
