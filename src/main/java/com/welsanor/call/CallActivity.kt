/*
 * Abstract base for call activities that keeps one SpecialPermissionFragment attached under its
 * tag, passes numeric status codes to it, and asks the RootService to show or redisplay the call
 * view. onCreate attaches or reuses the fragment, so the other methods find it through
 * getCallFragment afterwards. The notify methods post their work to a Handler on the current
 * thread's looper, so the fragment is called in a later message rather than inside the caller.
 */
package com.welsanor.call

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import com.welsanor.frsiplibrary.activities.FrsipBaseActivity
import org.linphone.RootApplication
import org.linphone.RootService
import org.linphone.core.LinphoneCall
import unnamed.AppModule
import unnamed.SpecialPermissionFragment
import unnamed.StatusListener

abstract  class CallActivity : FrsipBaseActivity() {
    private var callFragment: SpecialPermissionFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initCallFragment()
    }

    open fun notifyCallFragment() {
        Handler().post {
            val callFragment = getCallFragment(this)
            callFragment?.onStatusChanged(6, null)
        }
    }

    open fun notifyCallFragmentIfActive() {
        Handler().post {
            if (AppModule.isFeatureTwo() || AppModule.isFeatureThree()) {
                val callFragment = getCallFragment(this)
                callFragment?.onStatusChanged(8, null)
            }
        }
    }

    private fun initCallFragment() {
        // A fragment already held under the tag, such as one restored after the activity is
        // recreated, is reused so that a second copy is not added.
        callFragment = supportFragmentManager.findFragmentByTag(SpecialPermissionFragment.getTag()) as SpecialPermissionFragment?
        if (callFragment != null) return
        callFragment = SpecialPermissionFragment.newInstance()
        // commit is asynchronous, but the field is set at once, so getCallFragment returns this
        // instance even before it is attached.
        supportFragmentManager.beginTransaction().add(callFragment!!, SpecialPermissionFragment.getTag()).commit()
    }

    override fun getLayoutResId(): Int {
        return 0
    }

    open fun getCallControls(): StatusListener? {
        // Yields null when there is no fragment; a fragment that is not a StatusListener makes the
        // cast throw ClassCastException.
        return getCallFragment(this) as StatusListener?
    }

    fun endCall() {
        // From API 23 on, the method does nothing without the overlay permission; below 23 there
        // is no check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return
            }
        }
        val rootService = getRootService()
        rootService?.redisplayCall()
    }

    fun updateCall(call: LinphoneCall, preferRedisplay: Boolean) {
        // This is the same overlay gate as in endCall.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return
            }
        }

        // A null service means the call view is not shown.
        val service = getRootService()
        service?.showCallView(call, preferRedisplay)
    }

    open fun getRootService(): RootService? {
        return (application as RootApplication).getRootService()
    }

    companion object {
        fun getCallFragment(callActivity: CallActivity): SpecialPermissionFragment? {
            return callActivity.callFragment
        }
    }
}
