/*
 * Shows one conference, identified by the number passed in the intent, with its participants and
 * group actions. onCreate reads the number, looks the conference up in ConferenceManager, and
 * wires the toolbar, a shared popup for mute, unmute and kick, the join button and the lock and
 * invite actions. It then hands the subclass's participants fragment to a
 * ParticipantListPresenter. The action buttons store a tag on the popup's content view before
 * showing it, and the popup's two rows read that tag to choose the presenter call. The activity
 * listens to ConferenceManager only between onStart and onStop, and onParticipantLoaded refreshes
 * the cached conference and the lock icon.
 */
package com.welsanor.meetMe.conference.details

import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import unnamed.BaseChangePasswordDialog
import unnamed.Conference
import unnamed.ConferenceListeners
import unnamed.ConferenceManager
import unnamed.InviteParticipantContract
import unnamed.InviteParticipantDialog
import unnamed.InviteParticipantPresenter
import unnamed.ParticipantListPresenter
import unnamed.ParticipantsContract
import unnamed.ParticipantsFragment
import unnamed.ConferencePasswordPresenter
import unnamed.R

/**
 * Subclasses provide the fragments and dialogs, the actual joining and an optional accent color.
 */
abstract class FrsipConferenceDetailsActivity : AppCompatActivity(),
        ParticipantListPresenter.ParticipantActionListener,
        InviteParticipantPresenter.InviteListener, ConferenceListeners.ParticipantListener {

    companion object {

        /**
         * Intent extra key for the conference number; callers get it through
         * getConferenceNumberKey.
         */
        private const val CONFERENCE_NUMBER =
                "com.welsanor.meetMe.conference.details.ConferenceDetailsActivity.CONFERENCE_NUMBER"

        fun getConferenceNumberKey(): String {
            return CONFERENCE_NUMBER
        }
    }

    private lateinit var mLayoutMute: LinearLayout
    private lateinit var mLayoutUnMute: LinearLayout
    private lateinit var mLayoutKick: LinearLayout
    private lateinit var mLayoutInvite: LinearLayout
    private lateinit var mLayoutLock: LinearLayout
    private lateinit var mImageMute: ImageView
    private lateinit var mImageUnMute: ImageView
    private lateinit var mImageKick: ImageView
    private lateinit var mImageInvite: ImageView
    private lateinit var mImageLock: ImageView
    private lateinit var textMute: TextView
    private lateinit var textUnMute: TextView
    private lateinit var textKick: TextView
    private lateinit var textInvite: TextView
    private lateinit var textLock: TextView
    private lateinit var mLayoutActions: LinearLayout
    private lateinit var mPopupWindow: PopupWindow

    private var presenter: ParticipantsContract.Presenter? = null
    private var invitePresenter: InviteParticipantContract.Presenter? = null
    private var conferenceNumber = ""
    private lateinit var mButtonJoin: FloatingActionButton
    private var conference: Conference? = null

    /**
     * Values stored as the popup content view's tag. They tell the popup which of mute, unmute or
     * kick opened it.
     */
    private var muteTag = 0
    private val unMuteTag = 1
    private val kickTag = 2
    /**
     * lockTag is read only through getLockTag and is not one of the values the popup handlers
     * compare against.
     */
    private val lockTag = 1


    abstract fun createDetailsFragment(): ParticipantsFragment

    abstract fun createInviteFragment(): InviteParticipantDialog

    abstract fun createChangePasswordFragment(): BaseChangePasswordDialog

    /**
     * Receives the number with a "Conference-" prefix, e.g. 1234 arrives as "Conference-1234".
     */
    abstract fun joinConference(number: String)

    /**
     * Returns a color resource id, not a color value. 0 means no accent; see getButtonColor.
     */
    abstract fun getAccentColor(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conference_details)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // This number drives the title, the manager lookup and every presenter built below.
        conferenceNumber = intent.getStringExtra(CONFERENCE_NUMBER)
        // Only a starting value; onParticipantLoaded replaces it.
        conference = ConferenceManager.getInstance(this).getConference(conferenceNumber)

        supportActionBar?.title = conferenceNumber

        val inflater: LayoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView: View = inflater.inflate(R.layout.popup_menu_conference_action_selection,
                null)

        // One popup is shared by the mute, unmute and kick actions, so the tag set just before
        // showing decides what it does.
        mPopupWindow = PopupWindow(this)
        mPopupWindow.isFocusable = true
        mPopupWindow.width = WindowManager.LayoutParams.WRAP_CONTENT
        mPopupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        mPopupWindow.contentView = popupView
        // The popup's tag tells which action (mute, unmute or kick) was picked
        mPopupWindow.contentView.findViewById<ViewGroup>(R.id.flAll).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Example: after tapping Kick the tag is 2, so this row calls kickAll. A tag of 0
                // calls muteAll.
                val tag = mPopupWindow.contentView.tag
                if (tag != null && tag is Int) {
                    if (tag == muteTag) {
                        presenter?.muteAll()
                    } else if (tag == unMuteTag) {
                        presenter?.unmuteAll()
                    } else if (tag == kickTag) {
                        presenter?.kickAll()
                    }
                }
                // The popup is dismissed whether or not the tag matched any action.
                mPopupWindow.dismiss()
            }
        })
        // Same dispatch as the row above, but limited to non-admin participants.
        mPopupWindow.contentView.findViewById<ViewGroup>(R.id.flNonAdmin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val tag = mPopupWindow.contentView.tag
                if (tag != null && tag is Int) {
                    if (tag == muteTag) {
                        presenter?.muteNonAdmins()
                    } else if (tag == unMuteTag) {
                        presenter?.unmuteNonAdmins()
                    } else if (tag == kickTag) {
                        presenter?.kickNonAdmins()
                    }
                }
                mPopupWindow.dismiss()
            }
        })

        mButtonJoin = findViewById(R.id.fabJoin) as FloatingActionButton
        mButtonJoin.setOnClickListener {
            // Joining is confirmed first. Cancel does nothing, and Continue calls joinConference.
            val alertDialog = AlertDialog.Builder(this)
                    .setPositiveButton(R.string.continue_text) { _, _ ->
                        joinConference("Conference-" + conferenceNumber)
                    }
                    .setNegativeButton(R.string.cancel_add) { _, _ -> }
                    .setMessage(getString(R.string.meetme_joining_conference, conferenceNumber)).create()
            // The buttons are recolored in the show listener because AlertDialog creates them only
            // once the dialog is shown.
            alertDialog.setOnShowListener {
                val buttonColor = getButtonColor()
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, buttonColor))
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, buttonColor))
            }
            alertDialog.show()
        }
        mLayoutActions = findViewById(R.id.llActions) as LinearLayout
        mLayoutMute = findViewById(R.id.llMute) as LinearLayout
        mLayoutUnMute = findViewById(R.id.llUnMute) as LinearLayout
        mLayoutKick = findViewById(R.id.llKick) as LinearLayout
        mLayoutInvite = findViewById(R.id.llInvite) as LinearLayout
        mLayoutLock = findViewById(R.id.llLock) as LinearLayout

        mLayoutMute.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The tag must be set before showing, because the popup rows read it when clicked.
                mPopupWindow.contentView.tag = muteTag
                mPopupWindow.showAsDropDown(view)
            }
        })

        mLayoutUnMute.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val contentView = mPopupWindow.contentView
                contentView.tag = unMuteTag
                mPopupWindow.showAsDropDown(view)
            }
        })

        mLayoutKick.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val contentView = mPopupWindow.contentView
                contentView.tag = kickTag
                mPopupWindow.showAsDropDown(view)
            }
        })

        mLayoutInvite.setOnClickListener {
           // Invite reuses onActionModeFinished, which builds a fresh invite dialog and presenter
           // on every tap.
           onActionModeFinished()
        }

        mLayoutLock.setOnClickListener {
            // The lock icon is not changed here. It is set in onParticipantLoaded from
            // conference.isLocked().
            ConferenceManager.getInstance(this@FrsipConferenceDetailsActivity).toggleConferenceLock(conferenceNumber)
        }

        mImageMute = findViewById(R.id.ivMute) as ImageView
        mImageUnMute = findViewById(R.id.ivUnMute) as ImageView
        mImageKick = findViewById(R.id.ivKick) as ImageView
        mImageInvite = findViewById(R.id.ivInvite) as ImageView
        mImageLock = findViewById(R.id.ivLock) as ImageView
        // Only four icons are tinted black; the lock icon keeps its drawable's own colors.
        mImageMute.setColorFilter(ContextCompat.getColor(this, android.R.color.black))
        mImageUnMute.setColorFilter(ContextCompat.getColor(this, android.R.color.black))
        mImageKick.setColorFilter(ContextCompat.getColor(this, android.R.color.black))
        mImageInvite.setColorFilter(ContextCompat.getColor(this, android.R.color.black))
        textMute = findViewById(R.id.tvMute) as TextView
        textUnMute = findViewById(R.id.tvUnMute) as TextView
        textKick = findViewById(R.id.tvKick) as TextView
        textInvite = findViewById(R.id.tvInvite) as TextView
        textLock = findViewById(R.id.tvLock) as TextView

        // This must run after conferenceNumber is read, because the presenter is given that
        // number.
        setUpPresenter()
    }

    private fun getButtonColor(): Int {
        // Falls back to black when no accent is set. For example, getAccentColor() returning 0
        // yields android.R.color.black.
        return if (getAccentColor() != 0) getAccentColor() else android.R.color.black
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and removed in onStop, so manager callbacks arrive only while the
        // activity is started.
        ConferenceManager.getInstance(this).addListener(this)
    }

    override fun onStop() {
        super.onStop()
        ConferenceManager.getInstance(this).removeListener(this)
    }

    fun onInviteNumber(number: String) {
        // Does nothing until onActionModeFinished has created invitePresenter.
        invitePresenter?.inviteNumber(number)
    }

    private fun setUpPresenter() {
        val detailsFragment = createDetailsFragment()
        presenter = ParticipantListPresenter(this, detailsFragment, conferenceNumber,
                this)

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.flContainer, detailsFragment)
        fragmentTransaction.commit()
    }

    override fun onActionModeChanged(flag: Boolean) {
        // While action mode is on, both the join button and the action row are hidden. Both come
        // back when the flag is false.
        mButtonJoin.visibility = if (flag) View.GONE else View.VISIBLE
        mLayoutActions.visibility = if (flag) View.GONE else View.VISIBLE
    }

    override fun onActionModeFinished() {
        // Each call replaces invitePresenter with one bound to the newly created dialog.
        val inviteFragment = createInviteFragment()
        invitePresenter = InviteParticipantPresenter(this, inviteFragment, conferenceNumber,
                this)
        inviteFragment.show(supportFragmentManager, InviteParticipantDialog.TAG)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val itemId = item?.itemId
        when {
            itemId == android.R.id.home -> {
                onBackPressed()
            }
            itemId == R.id.action_change_password -> {
                val changePasswordDialog = createChangePasswordFragment()
                // The presenter is not kept in a field; it is given the dialog and the conference
                // number just before the dialog is shown.
                ConferencePasswordPresenter(this, changePasswordDialog, conferenceNumber)
                changePasswordDialog.show(supportFragmentManager, BaseChangePasswordDialog.getTag())
            }
        }
        // Both handled cases still reach super, and its result is returned.
        return super.onOptionsItemSelected(item)
    }

    fun getLockTag(): Int {
        return lockTag
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_conference_details, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onParticipantLoaded(conference: Conference) {
        this.conference = conference
        // Comparing with true makes a null conference or a null lock state show the unlocked icon.
        mImageLock.setImageDrawable(ContextCompat.getDrawable(this, if (this.conference?.isLocked() == true)
            R.drawable.ic_meetme_conference_action_lock else R.drawable.ic_meetme_conference_action_unlock))

    }
}
