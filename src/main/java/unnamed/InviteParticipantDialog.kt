package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.TextInputLayout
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
abstract class InviteParticipantDialog : ew(), InviteParticipantContract.View {

    /**
     * Null until setPresenter is called; clicks before that are ignored.
     */
    private var presenter : InviteParticipantContract.Presenter? = null

    /**
     * Assigned in c(). Setters that touch these views throw UninitializedPropertyAccessException
     * if called before c().
     */
    private lateinit var mDialog : kt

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
     * Null until c() runs, so setNumber before then is silently dropped.
     */
    private var numberInput : EditTextValidator? = null

    /**
     * @inheritDoc
     */
    override val hostActivity: Activity?
        get() = W_() as Activity?

    /**
     * Builds the invite dialog and binds its views.
     */
    override fun c(savedInstanceState : Bundle?): Dialog {
        val view = LayoutInflater.from(W_() as Context?).inflate(R.layout.fragment_invite_participant, null)
        val builder = kt.a(p_())

        // Both buttons get no-op listeners; the positive button's real behavior is set in the show
        // listener below.
        mDialog = builder
                .b(view)
                .a(R.string.meetme_invite, NoOpInviteListener)
                .b(R.string.meetme_cancel, NoOpCancelListener)
                .b()

        mDialog.setOnShowListener {
            val theme = themeColor()

            // Button colors and the positive click handler are applied each time the dialog is
            // shown.
            mDialog.a(DialogInterface.BUTTON_POSITIVE).setTextColor(fz.c(p_(), theme))
            mDialog.a(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val currentPresenter = presenter
                val input = numberInput
                // The dialog closes only when onInviteConfirmed accepts the input; with no
                // presenter or input it stays open.
                if(currentPresenter != null && input != null && currentPresenter.onInviteConfirmed(input)) {
                    b().dismiss()
                }
            }

            mDialog.a(DialogInterface.BUTTON_NEGATIVE).setTextColor(fz.c(p_(), theme))

            mDialog.a(DialogInterface.BUTTON_NEUTRAL).setTextColor(fz.c(p_(), theme))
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

        mLayoutJoinAsAdmin.setOnClickListener { presenter?.onJoinAsAdminClicked() }
        mLayoutMuteWhenJoin.setOnClickListener { presenter?.onMuteWhenJoinClicked() }

        // Each mode row passes its ParticipantMode value; the presenter is expected to answer
        // through setMode.
        mLayoutListenAndTalk.setOnClickListener { presenter?.onModeClicked(ParticipantMode.listenAndTalk()) }
        mLayoutListen.setOnClickListener { presenter?.onModeClicked(ParticipantMode.listenOnly()) }
        mLayoutTalk.setOnClickListener { presenter?.onModeClicked(ParticipantMode.talkOnly()) }

        mImageListenAndTalk.setColorFilter(fz.c(p_(), themeColor()))
        mImageListen.setColorFilter(fz.c(p_(), themeColor()))
        mImageTalk.setColorFilter(fz.c(p_(), themeColor()))

        mImageContacts = view.findViewById<View>(R.id.ivContacts) as ImageView
        mLayoutContacts = view.findViewById<View>(R.id.flContacts) as FrameLayout

        numberInput = EditTextValidator(
                view.findViewById<View>(R.id.edtNumber) as AppCompatEditText,
                view.findViewById<View>(R.id.tilNumber) as TextInputLayout,
                d(R.string.please_input_number), true)

        mImageContacts.setColorFilter(fz.c(p_(), themeColor()))
        mLayoutContacts.setOnClickListener { presenter?.onContactsClicked() }

        p_(false)

        return mDialog
    }

    /**
     * Get the color used to tint the dialog, falling back to the default theme color.
     */
    private fun themeColor(): Int {
        // A custom theme of 0 means none, so R.color.defaultTheme is used. The result is a color
        // resource id, not a color value.
        return if (getCustomTheme() != 0) getCustomTheme() else R.color.defaultTheme
    }

    override fun E() {
        super.E()

        // The presenter is notified after the superclass teardown has run.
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
        // Exactly one mode icon is visible afterwards; any other mode value leaves the icons as
        // they were.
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
        this.presenter = presenter
    }

    /**
     * No-op dialog positive click listener.
     */
    private object NoOpInviteListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, i: Int) {}
    }

    /**
     * No-op dialog negative click listener.
     */
    private object NoOpCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, i: Int) {}
    }

    companion object {

        /**
         * Tag for this dialog.
         */
        val TAG = "acf"
    }
}
