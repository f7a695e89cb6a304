package unnamed

import android.content.Context
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.view.Menu
import android.view.MenuItem

/**
 * Presenter handling behavior for the participant list.
 */
class ParticipantListPresenter(private val mContext: Context,
                               private val mView: ParticipantsContract.View,
                               private val mConferenceNumber: String,
                               private val listener: ParticipantActionListener?) : ParticipantsContract.Presenter, ConferenceListeners.ParticipantListener {

    /**
     * Used as a set of selected list positions: each key maps to itself. The size is the count
     * shown as the action mode title.
     */
    private val selectedIndexes = HashMap<Int, Int>()
    /**
     * Bound to the looper of the thread that builds the presenter, so posted view updates run on
     * that thread.
     */
    private val handler = Handler()

    /**
     * Only the most recent scheduled update is kept, so a newer load can cancel an older one that
     * has not run yet.
     */
    private var pendingUpdate: Runnable? = null
    private var actionMode: ActionMode? = null
    private var actionModeActive = false
    private var conference: Conference? = null

    /**
     * Attach the presenter to the view and load the current conference.
     */
    init {
        mView.setPresenter(this)

        // Stays null if the manager has no conference for this number; onMuteClick and the
        // contextual actions then do nothing.
        conference = ConferenceManager.get(mContext).getConference(mConferenceNumber)
    }

    fun getListener(): ParticipantActionListener? {
        return listener
    }

    /**
     * @inheritDoc
     */
    override fun resume() {
        refresh()
    }

    /**
     * @inheritDoc
     */
    override fun refresh() {
        if(mView.isActive) {
            // The loading indicator set here is cleared only by the update posted from
            // onParticipantLoaded.
            mView.setRefreshing2(true)
        }

        ConferenceManager.get(mContext).loadParticipants(mConferenceNumber, null)
    }

    /**
     * @inheritDoc
     */
    override fun onParticipantLoaded(conference: Conference) {
        // Cancels an update still waiting, so several loads within 150 ms produce one view refresh
        // with the last conference.
        pendingUpdate?.let { handler.removeCallbacks(it) }

        pendingUpdate = object : Runnable {
            override fun run() {
                // Selections are list positions into the old participant list, so the action mode
                // is ended before the conference is swapped.
                if(actionModeActive) {
                    finishActionMode()
                }

                this@ParticipantListPresenter.conference = conference

                if(mView.isActive) {
                    // An empty participant map shows the empty message instead of an empty list.
                    if(conference.participantMap.size == 0) {
                        val emptyMessage = mContext.getString(R.string.no_conferences_available)
                        mView.showError(emptyMessage)
                    } else {
                        // The list is a copy of the map's values, in the map's iteration order.
                        mView.showParticipants(ArrayList(this@ParticipantListPresenter.conference?.participantMap?.values))
                    }

                    mView.setRefreshing2(false)
                }
            }
        }

        handler.postDelayed(pendingUpdate, 150)
    }

    /**
     * @inheritDoc
     */
    override fun onParticipantClick(position: Int) {
        if (selectedIndexes.containsKey(position)) {
            selectedIndexes.remove(position)
        } else {
            selectedIndexes[position] = position
        }

        // Deselecting the last item ends the action mode; otherwise the title shows the count,
        // e.g. "3" after three toggles on.
        if (selectedIndexes.size == 0) {
            finishActionMode()
        } else {
            actionMode?.title = selectedIndexes.size.toString()
            if (mView.isActive) {
                mView.refreshParticipantAt(position)
            }
        }
    }

    /**
     * @inheritDoc
     */
    override fun kickAll() {
        ConferenceManager.get(mContext).endConference(mConferenceNumber)
    }

    override fun kickNonAdmins() {
        ConferenceManager.get(mContext).startConference(mConferenceNumber)
    }

    /**
     * Kick the specified participants.
     *
     * @param items The items to kick.
     */
    private fun kickParticipants(items: ArrayList<ConferenceParticipant>) {
        ConferenceManager.get(mContext).kickParticipants(mConferenceNumber, *items.toTypedArray())
    }

    /**
     * Mute the specified participants.
     *
     * @param items The items to mute.
     */
    private fun muteParticipants(items: ArrayList<ConferenceParticipant>) {
        ConferenceManager.get(mContext).setParticipantsMuted(mConferenceNumber, true, *items.toTypedArray())
    }

    /**
     * Unmute the specified participants.
     *
     * @param items The items to unmute.
     */
    private fun unmuteParticipants(items: ArrayList<ConferenceParticipant>) {
        ConferenceManager.get(mContext).setParticipantsMuted(mConferenceNumber, false, *items.toTypedArray())
    }

    /**
     * @inheritDoc
     */
    override fun isParticipantChecked(position: Int): Boolean {
        return selectedIndexes.containsKey(position)
    }

    /**
     * @inheritDoc
     */
    override fun onParticipantLongClick(activity: AppCompatActivity, position: Int): Boolean {
        // Only one action mode at a time; returning false lets the caller handle the gesture as
        // something other than a new selection.
        if (actionModeActive) {
            return false
        }

        // Set before the action mode is created so isSelectionMode already reports true while
        // its callbacks run.
        actionModeActive = true
        actionMode = activity.startSupportActionMode(ContextualActionCallback(activity))
        onParticipantClick(position)

        return true
    }

    /**
     * Finish the action mode if it is active.
     */
    fun finishActionMode() {
        // This only requests the end. The flag and the selection are reset in the callback's
        // destroy method, not here.
        actionMode?.finish()
    }

    /**
     * @inheritDoc
     */
    override fun onMuteClick(position: Int) {
        // Nothing happens when no conference is loaded.
        val participant = conference?.participantMap?.values?.elementAtOrNull(position)

        if (participant != null) {
            if (participant.muted) {
                unmuteParticipants(arrayListOf(participant))
            } else {
                muteParticipants(arrayListOf(participant))
            }
        }
    }

    /**
     * @inheritDoc
     */
    override fun muteAll() {
        ConferenceManager.get(mContext).setConferenceMute(mConferenceNumber, true)
    }

    /**
     * @inheritDoc
     */
    override fun muteNonAdmins() {
        ConferenceManager.get(mContext).setParticipantsMute(mConferenceNumber, true)
    }

    /**
     * @inheritDoc
     */
    override fun unmuteAll() {
        ConferenceManager.get(mContext).setConferenceMute(mConferenceNumber, false)
    }

    /**
     * @inheritDoc
     */
    override fun unmuteNonAdmins() {
        ConferenceManager.get(mContext).setParticipantsMute(mConferenceNumber, false)
    }

    /**
     * @inheritDoc
     */
    override fun onErrorLayoutClick() {
        refresh()
    }

    override fun onViewFinished() {
        listener?.onActionModeFinished()
    }

    /**
     * @inheritDoc
     */
    override fun isSelectionMode(): Boolean {
        return actionModeActive
    }

    /**
     * @inheritDoc
     */
    override fun start() {
        ConferenceManager.get(mContext).addListener(this)
    }

    /**
     * @inheritDoc
     */
    override fun stop() {
        ConferenceManager.get(mContext).removeListener(this)
    }

    /**
     * Action mode callback.
     */
    inner class ContextualActionCallback(private val mActivity: AppCompatActivity) : ActionMode.Callback {

        /**
         * Called before the action mode is shown; nothing to update.
         */
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // False means the menu was not changed.
            return false
        }

        /**
         * Called when an action item is clicked; applies the action to the selected participants.
         */
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            val selectedElements = ArrayList<ConferenceParticipant>()
            val entryValues = ArrayList<Int>(selectedIndexes.size)

            // Values equal keys, so these are the selected positions.
            for(entry in selectedIndexes.entries) {
                entryValues.add(entry.value)
            }

            for(index in entryValues) {
                val currentConference = conference

                if(currentConference != null) {
                    // Positions index the participants of the conference that was shown when they
                    // were selected; a new load ends the action mode first.
                    selectedElements.add(currentConference.participantMap.values.elementAt(index))
                }
            }

            when (item?.itemId) {
                R.id.action_kick -> kickParticipants(selectedElements)
                R.id.action_mute -> muteParticipants(selectedElements)
                R.id.action_unmute -> unmuteParticipants(selectedElements)
            }

            // The action mode ends after any item click, including ids not handled above.
            finishActionMode()

            return true
        }

        /**
         * Called when the action mode is created; inflates the contextual menu.
         */
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            mActivity.menuInflater.inflate(R.menu.menu_contextual_participants, menu)
            getListener()?.onActionModeChanged(true)

            return true
        }

        /**
         * Called when the action mode is destroyed; clears the selection.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            // All selection state is reset here, so every way of ending the action mode passes
            // through this.
            actionModeActive = false
            selectedIndexes.clear()

            if (mView.isActive) {
                mView.refreshParticipants()
            }

            getListener()?.onActionModeChanged(false)
        }
    }

    /**
     * Action listener for a series of participant actions.
     */
    interface ParticipantActionListener {

        /**
         * Called when the action mode is finished.
         */
        fun onActionModeFinished()

        /**
         * Called when the action mode changes.
         *
         * @param actionModeActive Whether or not the action mode is now active.
         */
        fun onActionModeChanged(actionModeActive: Boolean)
    }
}
