package unnamed

import android.content.Context

/**
 * Presenter of the invite dialog. It keeps the choices made in the dialog (join as admin, muted on
 * join, the ParticipantMode) and sends the invitation for the typed or picked number through
 * ConferenceManager.addParticipant. The dialog starts with all switches off and listen-and-talk.
 */
class InviteParticipantPresenter(private val mContext: Context,
                                 private val mView: InviteParticipantContract.View,
                                 private val mConferenceNumber: String,
                                 private val mListener: InviteListener?) : InviteParticipantContract.Presenter {

    private var joinAsAdmin = false
    private var muteWhenJoin = false
    private var mode = ParticipantMode.listenAndTalk()

    init {
        mView.setPresenter(this)
    }

    /**
     * @inheritDoc
     */
    override fun onJoinAsAdminClicked() {
        joinAsAdmin = !joinAsAdmin
        mView.setJoinAsAdmin(joinAsAdmin)
    }

    /**
     * @inheritDoc
     */
    override fun onMuteWhenJoinClicked() {
        muteWhenJoin = !muteWhenJoin
        mView.setMuteWhenJoin(muteWhenJoin)
    }

    /**
     * @inheritDoc
     */
    override fun onModeClicked(mode: Int) {
        this.mode = mode
        mView.setMode(mode)
    }

    /**
     * The host opens the contact picker; the number picked there comes back through inviteNumber.
     */
    override fun onContactsClicked() {
        mListener?.openContactPicker()
    }

    /**
     * validate() is true when the number is empty (its error is then shown), so nothing is sent
     * and the dialog stays open.
     */
    override fun onInviteConfirmed(input: EditTextValidator): Boolean {
        if (input.validate()) {
            return false
        }

        val role = if (joinAsAdmin) ConferenceParticipant.ParticipantRole.Admin
        else ConferenceParticipant.ParticipantRole.User
        val option = when (mode) {
            ParticipantMode.listenOnly() -> ConferenceParticipant.ParticipantJoinOption.Listen
            ParticipantMode.talkOnly() -> ConferenceParticipant.ParticipantJoinOption.Talk
            else -> ConferenceParticipant.ParticipantJoinOption.ListenAndTalk
        }
        // Only the number and the choices are known before the participant joins.
        val participant = ConferenceParticipant(null, null, input.text, null, null, 0L,
                muteWhenJoin, role, option)
        ConferenceManager.getInstance(mContext).addParticipant(mConferenceNumber, participant)
        return true
    }

    /**
     * A number picked from the contacts goes into the dialog's number field, to be sent with the
     * invite button.
     */
    override fun inviteNumber(number: String) {
        mView.setNumber(number)
    }

    override fun onViewDestroyed() {
    }

    /**
     * The screen that hosts the invite dialog.
     */
    interface InviteListener {
        /** Opens the contact picker; its result is handed to inviteNumber. */
        fun openContactPicker()
    }
}
