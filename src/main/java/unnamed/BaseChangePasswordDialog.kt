/*
 * Builds a non-cancelable change-password dialog with four validated fields, for an admin and a
 * user new/confirm password, and passes them to a presenter for checking. onCreateDialog inflates
 * the form and creates the AlertDialog. It wraps each field in an EditTextValidator and installs a
 * show listener that recolors the buttons and replaces the positive button's click handler. Submit
 * then closes the dialog only when presenter.validatePasswords accepts the four fields. The
 * presenter arrives through setPresenter and is started on every onResume, and subclasses supply
 * only the button color through getThemeOverride.
 */
package unnamed

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatEditText
import android.view.LayoutInflater
import android.view.View
import unnamed.PasswordContract.PasswordPresenter
import unnamed.PasswordContract.PasswordView

abstract class BaseChangePasswordDialog : DialogFragment(), PasswordView {

    /**
     * Assigned in onCreateDialog before the show listener can run, which the listener relies on
     * since it reads this field rather than its argument.
     */
    private lateinit var mDialog: AlertDialog
    private lateinit var mFormAdminNewPassword: EditTextValidator
    private lateinit var mFormAdminConfirmPassword: EditTextValidator
    private lateinit var mFormUserNewPassword: EditTextValidator
    private lateinit var mFormUserConfirmPassword: EditTextValidator
    /**
     * Stays null until setPresenter is called; every use checks for null, so with no presenter the
     * dialog still shows but submit cannot close it.
     */
    private var presenter: PasswordPresenter? = null

    /**
     * Return a color resource id, or 0 to fall back to R.color.defaultTheme.
     */
    abstract fun getThemeOverride(): Int

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val v = LayoutInflater.from(activity).inflate(R.layout.fragment_change_password, null)

        mDialog = AlertDialog.Builder(requireContext())
                .setView(v)
                .setPositiveButton(R.string.meetme_submit, SubmitClickListener)
                .setNegativeButton(R.string.meetme_cancel, CancelClickListener)
                .create()

        // The dialog's buttons are reached through getButton only after it is shown, so coloring
        // and the submit override are done here rather than on the builder.
        mDialog.setOnShowListener {
            val themeRes = getThemeRes()
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(requireContext(), themeRes))
            mDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(requireContext(), themeRes))
            mDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setTextColor(ContextCompat.getColor(requireContext(), themeRes))

            // Replaces the default handler so the dialog only closes once the passwords validate
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener({
                // Without a presenter, or when validation fails, the tap is consumed and the
                // dialog stays open so the user can correct the fields.
                if (presenter != null && presenter!!.validatePasswords(mFormAdminNewPassword,
                                mFormAdminConfirmPassword, mFormUserNewPassword,
                                mFormUserConfirmPassword)) {
                    // The fragment's dialog is the AlertDialog returned from onCreateDialog, so
                    // this closes mDialog.
                    dialog.dismiss()
                }
            })
        }

        // Each of the four fields is built the same way: its edit text, its TextInputLayout, the
        // same prompt string and the same true flag.
        val edtAdminNewPassword = v.findViewById<View>(R.id.edtAdminNewPassword) as AppCompatEditText
        val tilAdminNewPassword = v.findViewById<View>(R.id.tilAdminNewPassword) as TextInputLayout
        // These lateinit fields are assigned after the show listener is registered; that listener,
        // and the validation inside it, can only run later, once the dialog is shown.
        mFormAdminNewPassword = EditTextValidator(edtAdminNewPassword, tilAdminNewPassword,
                getString(R.string.please_input_password), true)

        val edtAdminConfirmPassword = v.findViewById<View>(R.id.edtAdminConfirmPassword) as AppCompatEditText
        val tilAdminConfirmPassword = v.findViewById<View>(R.id.tilAdminConfirmPassword) as TextInputLayout
        mFormAdminConfirmPassword = EditTextValidator(edtAdminConfirmPassword, tilAdminConfirmPassword,
                getString(R.string.please_input_password), true)

        val edtUserNewPassword = v.findViewById<View>(R.id.edtUserNewPassword) as AppCompatEditText
        val tilUserNewPassword = v.findViewById<View>(R.id.tilUserNewPassword) as TextInputLayout
        mFormUserNewPassword = EditTextValidator(edtUserNewPassword, tilUserNewPassword,
                getString(R.string.please_input_password), true)

        val edtUserConfirmPassword = v.findViewById<View>(R.id.edtUserConfirmPassword) as AppCompatEditText
        val tilUserConfirmPassword = v.findViewById<View>(R.id.tilUserConfirmPassword) as TextInputLayout
        mFormUserConfirmPassword = EditTextValidator(edtUserConfirmPassword, tilUserConfirmPassword,
                getString(R.string.please_input_password), true)

        // Back presses and outside taps cannot close the dialog, so only the two buttons dismiss
        // it.
        isCancelable = false
        return mDialog
    }

    private fun getThemeRes(): Int {
        // Example: an override of 0 yields R.color.defaultTheme, and any other value is used
        // directly as the color resource.
        return if (getThemeOverride() != 0) getThemeOverride() else R.color.defaultTheme
    }

    override fun onResume() {
        super.onResume()
        // onResume runs on every return to the foreground, so start may be called several times on
        // one presenter.
        if (presenter != null) {
            presenter!!.start()
        }
    }

    override fun setPresenter(presenter: PasswordPresenter?) {
        this.presenter = presenter
    }

    /** Ready while added to an activity with its dialog built (the dialog has no content view). */
    override fun isReady(): Boolean {
        return isAdded && dialog != null
    }

    private object SubmitClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Cancel closes the dialog without consulting the presenter, so nothing is validated.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    companion object {

        private val TAG = "abz"

        /**
         * Exposes the constant TAG without needing an instance, so callers can tag the dialog
         * before creating one.
         */
        fun getTag(): String {
            return TAG
        }
    }
}
