/*
 * Builds a non-cancelable alert dialog for inviting a conference participant by number. It offers
 * a join-as-admin switch, a mute-on-join switch, a choice among three participant modes and a
 * contacts button. Row and button taps go to an optional presenter. The presenter-facing setters
 * update the switches, the number field and the mode check images. onCreateDialog must run first
 * because it binds the lateinit views these setters use. The Invite button closes the dialog only
 * when the presenter accepts the number input, and subclasses supply the tint through
 * getCustomTheme.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

/**
 * Abstract dialog for inviting a participant to a conference.
 */
abstract class InviteParticipantDialog : DialogFragment(), InviteParticipantContract.View {

    /**
     * Nullable and set only through setPresenter; every click handler uses a safe call or null
     * check, so taps before a presenter is set are ignored.
     */
    private var presenter : InviteParticipantContract.Presenter? = null

    /**
     * Assigned in onCreateDialog. Setters that touch these views throw UninitializedPropertyAccessException
     * if called before onCreateDialog.
     */
    private lateinit var mDialog : AlertDialog

    private lateinit var mLayoutJoinAsAdmin : RelativeLayout
    private lateinit var mSwitchJoinAsAdmin : SwitchCompat

    private lateinit var mLayoutMuteWhenJoin : RelativeLayout
    private lateinit var mSwitchMuteWhenJoin : SwitchCompat

    private lateinit var mLayoutListenAndTalk : RelativeLayout
    private lateinit var mLayoutListen : RelativeLayout
    private lateinit var mLayoutTalk : RelativeLayout

    private lateinit var mImageListenAndTalk : ImageView
    private lateinit var mImageListen : ImageView
    private lateinit var mImageTalk : ImageView

    private lateinit var mImageContacts : ImageView
    private lateinit var mLayoutContacts : FrameLayout

    /**
     * Null until onCreateDialog runs, so setNumber before then is silently dropped.
     */
    private var numberInput : EditTextValidator? = null

    /**
     * @inheritDoc
     */
    override val hostActivity: Activity?
        get() = activity as Activity?

    /**
     * Builds the invite dialog and binds its views.
     */
    override fun onCreateDialog(savedInstanceState : Bundle?): Dialog {
        val view = LayoutInflater.from(activity as Context?).inflate(R.layout.fragment_invite_participant, null)
        val builder = AlertDialog.Builder(requireContext())

        // Both buttons get no-op listeners here only so they exist; the positive button's real
        // handler is swapped in once the dialog is shown.
        mDialog = builder
                .setView(view)
                .setPositiveButton(R.string.meetme_invite, NoOpInviteListener)
                .setNegativeButton(R.string.meetme_cancel, NoOpCancelListener)
                .create()

        // AlertDialog creates its buttons when it is shown, so tinting them and overriding the
        // positive click must happen in this listener rather than right after create().
        mDialog.setOnShowListener {
            val theme = themeColor()

            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireContext(), theme))
            // Setting the listener on the Button itself bypasses AlertDialog's automatic
            // dismissal, so the dialog stays open until onInviteConfirmed returns true; with no
            // presenter or no number input, a tap does nothing.
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Copied to locals so the mutable properties can be smart-cast after the null
                // checks.
                val currentPresenter = presenter
                val input = numberInput
                if(currentPresenter != null && input != null && currentPresenter.onInviteConfirmed(input)) {
                    dialog.dismiss()
                }
            }

            mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(), theme))

            mDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(requireContext(), theme))
        }

        mLayoutJoinAsAdmin = view.findViewById<View>(R.id.rlJoinAsAdmin) as RelativeLayout
        mSwitchJoinAsAdmin = view.findViewById<View>(R.id.scJoinAsAdmin) as SwitchCompat

        mLayoutMuteWhenJoin = view.findViewById<View>(R.id.rlMuteWhenJoin) as RelativeLayout
        mSwitchMuteWhenJoin = view.findViewById<View>(R.id.scMuteWhenJoin) as SwitchCompat

        mLayoutListenAndTalk = view.findViewById<View>(R.id.rlListenAndTalk) as RelativeLayout
        mLayoutListen = view.findViewById<View>(R.id.rlListenOnly) as RelativeLayout
        mLayoutTalk = view.findViewById<View>(R.id.rlTalkOnly) as RelativeLayout

        mImageListenAndTalk = view.findViewById<View>(R.id.ivListenAndTalk) as ImageView
        mImageListen = view.findViewById<View>(R.id.ivListenOnly) as ImageView
        mImageTalk = view.findViewById<View>(R.id.ivTalkOnly) as ImageView

        // Taps on the rows are not applied locally; the switches change when the presenter calls
        // setJoinAsAdmin or setMuteWhenJoin.
        mLayoutJoinAsAdmin.setOnClickListener { presenter?.onJoinAsAdminClicked() }
        mLayoutMuteWhenJoin.setOnClickListener { presenter?.onMuteWhenJoinClicked() }

        // Each mode row passes the ParticipantMode value that setMode later matches to show that
        // row's check image.
        mLayoutListenAndTalk.setOnClickListener { presenter?.onModeClicked(ParticipantMode.listenAndTalk()) }
        mLayoutListen.setOnClickListener { presenter?.onModeClicked(ParticipantMode.listenOnly()) }
        mLayoutTalk.setOnClickListener { presenter?.onModeClicked(ParticipantMode.talkOnly()) }

        // The three mode images and the contacts icon get the same tint as the dialog buttons.
        mImageListenAndTalk.setColorFilter(ContextCompat.getColor(requireContext(), themeColor()))
        mImageListen.setColorFilter(ContextCompat.getColor(requireContext(), themeColor()))
        mImageTalk.setColorFilter(ContextCompat.getColor(requireContext(), themeColor()))

        mImageContacts = view.findViewById<View>(R.id.ivContacts) as ImageView
        mLayoutContacts = view.findViewById<View>(R.id.flContacts) as FrameLayout

        numberInput = EditTextValidator(
                view.findViewById<View>(R.id.edtNumber) as AppCompatEditText,
                view.findViewById<View>(R.id.tilNumber) as TextInputLayout,
                getString(R.string.please_input_number), true)

        mImageContacts.setColorFilter(ContextCompat.getColor(requireContext(), themeColor()))
        mLayoutContacts.setOnClickListener { presenter?.onContactsClicked() }

        // Back presses and outside touches do not close the dialog; only Cancel or an accepted
        // invite dismisses it.
        isCancelable = false

        // DialogFragment keeps this instance, so the dialog property used in the invite handler is
        // this same AlertDialog.
        return mDialog
    }

    /**
     * Get the color used to tint the dialog, falling back to the default theme color.
     */
    private fun themeColor(): Int {
        // Returns a color resource id that callers resolve with ContextCompat.getColor; for
        // example, getCustomTheme() returning 0 yields R.color.defaultTheme.
        return if (getCustomTheme() != 0) getCustomTheme() else R.color.defaultTheme
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Runs after super, so the presenter is told each time the fragment's view is torn down.
        presenter?.onViewDestroyed()
    }

    /**
     * Get the custom theme to be used in conjunction with this dialog.
     */
    abstract fun getCustomTheme(): Int

    /**
     * @inheritDoc
     */
    override fun setJoinAsAdmin(isAdmin: Boolean) {
        mSwitchJoinAsAdmin.setChecked(isAdmin)
    }

    /**
     * @inheritDoc
     */
    override fun setNumber(number: String) {
        numberInput?.setText(number)
    }

    /**
     * @inheritDoc
     */
    override fun setMuteWhenJoin(isMuted: Boolean) {
        mSwitchMuteWhenJoin.setChecked(isMuted)
    }

    /**
     * @inheritDoc
     */
    override fun setMode(mode: Int) {
        // Each known mode shows exactly one of the three check images and hides the other two; any
        // other value leaves the current visibility unchanged.
        when (mode) {
            ParticipantMode.listenAndTalk() -> {
                mImageListenAndTalk.setVisibility(View.VISIBLE)
                mImageListen.setVisibility(View.GONE)
                mImageTalk.setVisibility(View.GONE)
            }
            ParticipantMode.listenOnly() -> {
                mImageListenAndTalk.setVisibility(View.GONE)
                mImageListen.setVisibility(View.VISIBLE)
                mImageTalk.setVisibility(View.GONE)
            }
            ParticipantMode.talkOnly() -> {
                mImageListenAndTalk.setVisibility(View.GONE)
                mImageListen.setVisibility(View.GONE)
                mImageTalk.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Set the dialog's presenter.
     *
     * @param presenter The presenter to be set.
     */
    override fun setPresenter(presenter: InviteParticipantContract.Presenter?) {
        // Passing null detaches the presenter, after which clicks and the Invite button have no
        // effect.
        this.presenter = presenter
    }

    /**
     * No-op dialog positive click listener.
     */
    private object NoOpInviteListener : DialogInterface.OnClickListener {
        /**
         * Placeholder for the builder only; the OnShowListener replaces the positive button's
         * click handling.
         */
        override fun onClick(dialogInterface: DialogInterface?, i: Int) {}
    }

    /**
     * No-op dialog negative click listener.
     */
    private object NoOpCancelListener : DialogInterface.OnClickListener {
        /**
         * Does nothing, so AlertDialog's own dismissal closes the dialog when Cancel is pressed.
         */
        override fun onClick(dialogInterface: DialogInterface?, i: Int) {}
    }

    companion object {

        /**
         * Tag for this dialog.
         */
        val TAG = "acf"
    }
}
