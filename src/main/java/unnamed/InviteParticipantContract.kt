package unnamed

import android.app.Activity

/**
 * The invite-a-participant dialog and its presenter: the number to invite, whether the
 * participant joins as an admin, muted, and in which ParticipantMode.
 */
interface InviteParticipantContract {

    interface View {
        val hostActivity: Activity?

        fun setJoinAsAdmin(isAdmin: Boolean)

        fun setNumber(number: String)

        fun setMuteWhenJoin(isMuted: Boolean)

        fun setMode(mode: Int)

        fun setPresenter(presenter: Presenter?)
    }

    interface Presenter {
        fun onJoinAsAdminClicked()

        fun onMuteWhenJoinClicked()

        fun onModeClicked(mode: Int)

        fun onContactsClicked()

        /** The invite button: true when the input is valid and the invitation went out. */
        fun onInviteConfirmed(input: EditTextValidator): Boolean

        /** Puts a number picked from contacts into the dialog, to be sent with the invite button. */
        fun inviteNumber(number: String)

        fun onViewDestroyed()
    }
}
