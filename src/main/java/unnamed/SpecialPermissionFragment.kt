/*
 * Asks for runtime permissions, the draw-over-apps permission and do-not-disturb access, and
 * reports the outcome to one stored StatusCallback. onStatusChanged, also reached through
 * requestPermission, stores the callback and then either answers at once, shows a dialog that
 * opens a system settings screen, or starts a runtime request. Results arrive in
 * onRequestPermissionsResult or onActivityResult. notifyCallback clears the stored callback after
 * one answer, and a new request replaces any unanswered one. retainInstance keeps the fragment and
 * its pending callback when the activity is recreated.
 */
package unnamed

import android.annotation.TargetApi
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.support.v7.app.AlertDialog.Builder as AlertDialogBuilder
import unnamed.StatusListener.StatusCallback

class SpecialPermissionFragment : BaseFragment2(), StatusListener {

    /**
     * Set in onAttach; the permission checks and system services use it.
     */
    private var context: Context? = null
    private var callback: StatusCallback? = null
    /**
     * These codes go to startActivityForResult for the settings screens and differ from the
     * permission codes 0 to 9 passed to requestPermissions.
     */
    private val overlayRequestCode = 5469
    private val dndRequestCode = 5470

    companion object {

        private val tag: String = "yn"

        fun getTag(): String{
            return tag
        }
        @JvmStatic
        fun getTagName(): String{
            return tag
        }

        @JvmStatic
        fun newInstance(): SpecialPermissionFragment {
            return SpecialPermissionFragment()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, with its callback, across configuration changes while a settings
        // screen or permission prompt is open.
        retainInstance = true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (isKnownRequestCode(requestCode)) {

            // Codes 0, 1, 2, 3 and 7 also run the two folder migrations before the callback is
            // told the result.
            if (requestCode == 7 || requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 0) {
                AppUtils.migrateFrsipMobileFolder(this.context)
                AppUtils.migrateFrsipAcuteFolder(this.context)
            }

            notifyCallback(OverlayPermission.allGranted(grantResults))
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == overlayRequestCode) {
            // resultCode is ignored; the overlay setting is queried again after returning from the
            // settings screen, and the callback is called directly, not through notifyCallback.
            if (!Settings.canDrawOverlays(context)) {
                callback?.onFail()
            } else {
                callback?.onDone()
            }
        } else if (requestCode == dndRequestCode) {
            // Do-not-disturb access is likewise re-queried rather than taken from resultCode.
            val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notifyCallback(notificationManager.isNotificationPolicyAccessGranted())
        }
    }

    /** The login screen's name for onStatusChanged: asks for the permissions of requestCode. */
    fun requestPermission(requestCode: Int, callback: StatusCallback?) = onStatusChanged(requestCode, callback)

    override fun onStatusChanged(requestCode: Int, callback: StatusCallback?) {
        // For example, request code 4 on a pre-M device gets onDone at once, without any prompt.
        if(!OverlayPermission.isMarshmallowOrLater()){
            // Before M every permission is granted at install time.
            this.callback = callback
            notifyCallback(true)
            return
        }
        this.callback = callback

        val permissions = OverlayPermission.getPermissionsFor(requestCode)
        // 6 and 8 are granted through system settings screens instead of a runtime request
        if (requestCode == 6) {

            showOverlayPermissionDialog()
        } else if (requestCode == 8) {

            showDndPermissionDialog()
        } else {
            // When every permission is already held, the callback is answered without prompting;
            // otherwise the answer comes through onRequestPermissionsResult with the same code.
            if (OverlayPermission.hasPermissions(context, permissions)) {
                notifyCallback(true)
            } else {
                requestPermissions(permissions, requestCode)
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun showOverlayPermissionDialog() {
        if (OverlayPermission.isMarshmallowOrLater() && !Settings.canDrawOverlays(context)) {
            try{
                // requireActivity throws IllegalStateException when detached; the method then logs
                // and returns without a dialog or a callback answer.
                requireActivity()
            }catch (e: IllegalStateException){
                Logger2.e("Fragment not attached to context. Not showing dialog for system alert window")
                return
            }
            AlertDialogBuilder(requireActivity())
                    .setMessage(getString(R.string.no_alert_window_access))
                    .setPositiveButton(getString(R.string.enable_permission_in_settings), DialogInterface.OnClickListener { _, _ ->
                        val settingsIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + requireContext().packageName))
                        // The user's choice returns through onActivityResult under
                        // overlayRequestCode.
                        startActivityForResult(settingsIntent, overlayRequestCode)
                    })
                    .show()
        } else {
            // Already allowed: nothing to ask.
            notifyCallback(true)
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun showDndPermissionDialog() {
        val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (OverlayPermission.isMarshmallowOrLater() && !notificationManager.isNotificationPolicyAccessGranted()) {
            AlertDialogBuilder(requireContext())
                    .setMessage(getString(R.string.do_not_disturb_permission))
                    .setPositiveButton(R.string.enable_permission_in_settings, DialogInterface.OnClickListener { _, _ ->
                        val settingsIntent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                        startActivityForResult(settingsIntent, dndRequestCode)
                    })
                    .show()
        } else {
            notifyCallback(true)
        }
    }

    /**
     * Clearing the callback after each answer means a later result for the same request only logs
     * this error.
     */
    private fun notifyCallback(granted: Boolean) {
        if (callback == null) {
            Log.e(this.tag, "Permission callback is null.")
            return
        }

        when {
            granted -> callback?.onDone()
            else -> callback?.onFail()
        }
        callback = null
    }

    /**
     * Codes 6 and 8 are absent because their results come through onActivityResult, not the
     * runtime permission callback.
     */
    private fun isKnownRequestCode(requestCode: Int): Boolean {
        return requestCode == 0 ||
                requestCode == 1 ||
                requestCode == 2 ||
                requestCode == 3 ||
                requestCode == 4 ||
                requestCode == 5 ||
                requestCode == 7 ||
                requestCode == 9
    }
}
