/*
 * Sends a request to invite one participant into a conference and reports the outcome to an
 * optional listener. The participant's number, role, join option and mute flag become the
 * request's extension details, the conference number its conference details, and the request is
 * queued on the session manager. A null listener, as ConferenceManager.addParticipant passes,
 * leaves the result unreported.
 */
package unnamed

import android.content.Context
import com.android.volley.VolleyError
import org.json.JSONException
import org.json.JSONObject

object InviteParticipantAction {

    fun inviteParticipant(
        context: Context, conferenceNumber: String,
        participant: ConferenceParticipant, listener: InviteListener?
    ) {
        val sessionManager = SessionManager.getInstance(context)
        val action = ConferenceRequest.ConferenceAction.InviteParticipant
        // Enum name in lower case, so Admin becomes "admin".
        val role = participant.joinRole.name.lowercase()
        // Listen and Talk map to their single-mode values; ListenAndTalk and any other option
        // become "listenAndTalk".
        val option = when (participant.joinOption) {
            ConferenceParticipant.ParticipantJoinOption.Listen -> "listenOnly"
            ConferenceParticipant.ParticipantJoinOption.Talk -> "talkOnly"
            else -> "listenAndTalk"
        }
        // Mute is sent as "1" or "0".
        val extensionDetails = mapOf(
            "number" to participant.number,
            "muted" to (if (participant.muted) "1" else "0"),
            "joinAs" to role,
            "joinOption" to option
        )
        val conferenceDetails = mapOf(
            "conferenceNumber" to conferenceNumber
        )
        val request = ConferenceRequest(
            sessionManager,
            action, extensionDetails, conferenceDetails,
            object : ConferenceRequest.ConferenceResponseListener(action) {
                // The base handler runs first; success false reports an empty error message, and a
                // missing or non-boolean success field is reported with the JSONException's
                // message.
                override fun onResponse(response: JSONObject) {
                    super.onResponse(response)
                    try {
                        if (response.getBoolean("success")) {
                            listener?.onSuccess()
                        } else {
                            listener?.onError("")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        listener?.onError(e.message ?: "")
                    }
                }
            }, object : ConferenceRequest.ConferenceErrorListener(context, sessionManager, action) {
                // Transport failures run the base error handling first, then pass the Volley
                // message, or an empty string, to the listener.
                override fun onErrorResponse(error: VolleyError) {
                    super.onErrorResponse(error)
                    listener?.onError(error.message ?: "")
                }
            })
        sessionManager.addRequest(request)
    }

    interface InviteListener {
        fun onSuccess()
        fun onError(errorMsg: String)
    }
}
