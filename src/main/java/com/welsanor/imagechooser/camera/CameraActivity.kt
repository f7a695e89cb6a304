/*
 * Hosts a camera preview fragment after runtime permissions are settled, and forwards captured
 * pictures to PreviewImageActivity. onCreate reads colors, receiver, file provider package and an
 * optional custom path from the launching intent's extras, which must be present. It then calls
 * checkPermissionsAndStart. That method either shows a permission dialog or places a Camera2 or
 * legacy fragment with its presenter in the container. Permission results and the settings screen
 * both feed back into checkPermissionsAndStart or finish the activity. Button handlers drive the
 * presenter, and the presenter reports back through CameraListener. onPictureTaken opens the
 * preview, and the preview's result is passed on to this activity's caller as image and caption
 * lists.
 */
package com.welsanor.imagechooser.camera

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View

import com.welsanor.imagechooser.activity.PreviewImageActivity

import java.io.File
import java.io.Serializable

import android.support.v7.app.AlertDialog
import unnamed.CameraBase
import unnamed.CameraJellybeanFragment
import unnamed.CameraLollipopFragment
import unnamed.CameraPresenter
import unnamed.Camera2Controller
import unnamed.ChooserUtils
import unnamed.Resources2
import unnamed.TempFileManager

/**
 * Camera screen that hosts the camera fragment in a container and receives its events
 * through [CameraBase.CameraListener].
 */
class CameraActivity : AppCompatActivity(), CameraBase.CameraListener {

    private lateinit var flashButton: FloatingActionButton
    /**
     * Set only when the user confirms the dialog in the branch with no rationale. It lets a later
     * denial open the app settings screen instead of closing.
     */
    private var showSettingsRedirect = false
    private var receiverName: String? = "Alex"
    private var fileProviderPackage: String? = ""
    /**
     * Stays empty unless the intent carries a path. Empty or not, it decides which extras
     * openPreview sends.
     */
    private var customPath: String = ""
    /**
     * Null until a camera fragment is shown, so the button handlers do nothing before permissions
     * are granted.
     */
    private var presenter: CameraBase.BasePresenter? = null
    private var themeColor: Int = Resources2.color.action_bar_holo_dark_theme
    private var statusBarColor: Int = Resources2.color.action_bar_holo_dark_theme
    private val permissions: Array<String> = arrayOf(
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Resources2.layout.activity_camera)

        val toolbar = findViewById(Resources2.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.hide()

        flashButton = findViewById(Resources2.id.fabFlash) as FloatingActionButton
        // Bundle.getInt returns 0 for a missing key, so an absent theme color becomes 0.
        themeColor = intent.extras.getInt(EXTRA_THEME_COLOR)
        // A missing or zero status bar color keeps the field's default instead of using 0.
        statusBarColor = if(intent.extras.getInt(EXTRA_STATUS_BAR_COLOR) == 0) statusBarColor else intent.extras.getInt(EXTRA_STATUS_BAR_COLOR)
        receiverName = intent.extras.getString(EXTRA_RECEIVER)
        fileProviderPackage = intent.extras.getString("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE")
        if (intent.extras.getString("com.welsanor.imagechooser.activity.CameraActivity.PATH") != null) {
            customPath = intent.extras.getString("com.welsanor.imagechooser.activity.CameraActivity.PATH")
        }

        ChooserUtils.setStatusBarColor(this, statusBarColor)
        checkPermissionsAndStart()
    }

    /**
     * Checks that the user has all permissions, then shows the camera preview accordingly.
     */
    private fun checkPermissionsAndStart() {
        if (ChooserUtils.needsRuntimePermissions() && !ChooserUtils.hasPermissions(this, permissions)) {
            // permissions not granted
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                // explain why the permission is needed
                val message = getString(Resources2.string.camera_needs_permission)
                // The rationale branch asks again when OK is pressed. Cancel finishes the
                // activity.
                showPermissionDialog(message, DialogInterface.OnClickListener { dialogInterface, i -> requestPermissions(permissions, PERMISSION_REQUEST_CODE)},
                        DialogInterface.OnClickListener { dialog, which -> finish() })
            } else {
                // redirect to settings if the request is denied again
                val message = getString(Resources2.string.camera_needs_permission)
                // With no rationale to show, a denial that stops further prompts leads to the app
                // settings screen instead of closing.
                showPermissionDialog(message, DialogInterface.OnClickListener { dialog, which ->
                    showSettingsRedirect = true
                    // The flag is set before asking, so a denial reported afterwards can open the
                    // settings screen.
                    requestPermissions(permissions, PERMISSION_REQUEST_CODE)
                }, DialogInterface.OnClickListener { dialog, which -> finish() })
            }
        } else {
            // permissions granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Devices at Lollipop or above get the Camera2 fragment and controller, and older
                // devices get the legacy pair. This branch is also reached when runtime
                // permissions are not needed at all.
                showCamera2Fragment()
            } else {
                showLegacyCameraFragment()
            }
        }
    }

    /**
     * Shows a permission dialog warning the user that they need to authorize permissions.
     */
    private fun showPermissionDialog(message: String,
                                     buttonMessage: DialogInterface.OnClickListener,
                                     cancelButton: DialogInterface.OnClickListener) {
        val dialog = AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(Resources2.string.okay, buttonMessage)
                .setNegativeButton(Resources2.string.cancel, cancelButton)
                .create()
        dialog.show()
    }

    /**
     * Only handles PERMISSION_REQUEST_CODE. Other codes go to the superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // On a full grant the check runs again, and this time it reaches the fragment branch.
            if (ChooserUtils.areAllGranted(grantResults)) {
                checkPermissionsAndStart()
            } else {
                // After a denial, if the flag is set and no rationale would be shown any more, the
                // app details settings screen opens. Its outcome is handled in onActivityResult.
                // Any other denial finishes the activity.
                if (showSettingsRedirect && !shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                    val uri = Uri.fromParts("package", packageName, null)
                    startActivityForResult(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri), SETTINGS_REQUEST_CODE)
                    // The flag is cleared so that only one denial leads to the settings screen.
                    showSettingsRedirect = false
                } else {
                    finish()
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A preview result other than RESULT_OK falls through, leaving the camera screen open for
        // another shot.
        if (requestCode == PREVIEW_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The preview can ask to return straight to the app: every temp file is deleted
                // and the caller receives RESULT_CANCELED.
                if (data != null && data.extras != null && data.extras.getBoolean("com.welsanor.imagechooser.activity.PreviewImageActivity.GO_BACK_TO_APP")) {
                    // exit immediately
                    TempFileManager.getInstance().deleteAllFiles()
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                    return
                }

                // delete unused stuff
                TempFileManager.getInstance().deleteUnusedFiles()
                val result = data?.extras?.getStringArrayList("images")
                val captions = data?.extras?.getStringArrayList("captions")
                val resultIntent = Intent()
                resultIntent.putExtra("images", result as Serializable?)
                resultIntent.putExtra("captions", captions as Serializable?)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        } else if (requestCode == SETTINGS_REQUEST_CODE) {
            // After the settings screen, the check restarts only if runtime permissions apply and
            // are now all held. In every other case the activity finishes.
            if (ChooserUtils.needsRuntimePermissions() && ChooserUtils.hasPermissions(this, permissions)) {
                // permissions were granted!
                checkPermissionsAndStart()
            } else {
                // user did not grant permissions
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        }

        // The up button triggers back navigation, and the superclass result is still returned.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Show the new camera preview
     */
    private fun showCamera2Fragment() {
        val cameraFragment = CameraLollipopFragment()
        presenter = Camera2Controller(this, cameraFragment, this, customPath)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(Resources2.id.flContainer, cameraFragment)
        // replace clears any fragment already in the container, and commitNow attaches the new one
        // synchronously before the method returns.
        transaction.commitNow()
    }

    /**
     * Shows the legacy camera preview for devices below Lollipop.
     */
    private fun showLegacyCameraFragment() {
        val cameraFragment = CameraJellybeanFragment()
        // The legacy presenter gets the same arguments as Camera2Controller, including customPath
        // for where pictures go.
        presenter = CameraPresenter(this, cameraFragment, this, customPath)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(Resources2.id.flContainer, cameraFragment)
        transaction.commitNow()
    }

    fun onTakePictureClicked(view: View) {
        presenter?.takePicture()
    }

    fun onSwitchCameraClicked(view: View) {
        presenter?.switchCamera()
    }

    fun onFlashClicked(view: View) {
        presenter?.toggleFlash()
    }

    override fun onPictureTaken(picture: File) {
        // One captured picture opens the preview as a single-item path list.
        openPreview(arrayListOf(picture.path))
    }

    override fun onFlashModeChanged(cameraFlash: Int) {
        // Any value other than the three flash constants leaves the button icon unchanged.
        if (cameraFlash == CameraBase.FLASH_AUTO) {
            // auto
            flashButton.setImageResource(Resources2.drawable.ic_flash_auto)
        } else if (cameraFlash == CameraBase.FLASH_ON) {
            // on
            flashButton.setImageResource(Resources2.drawable.ic_flash_on)
        } else if (cameraFlash == CameraBase.FLASH_OFF) {
            // off
            flashButton.setImageResource(Resources2.drawable.ic_flash_off)
        }
    }

    /**
     * Navigates to @see PreviewImageActivity
     */
    private fun openPreview(list: ArrayList<String>) {
        val intent = Intent(this, PreviewImageActivity::class.java)
        intent.putExtra("images", list as Serializable?)
        // With no custom path the preview gets the theme colors and receiver. With a custom path
        // it gets only a flag saying one was used. Both cases pass the file provider package.
        if (customPath.isEmpty()) {
            intent.putExtra(EXTRA_THEME_COLOR, themeColor)
            intent.putExtra(EXTRA_STATUS_BAR_COLOR, statusBarColor)
            intent.putExtra(EXTRA_RECEIVER, receiverName)
        } else {
            intent.putExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.CUSTOM_PATH", true)
        }

        intent.putExtra("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE", fileProviderPackage)
        // Started for a result so that onActivityResult can finish this activity with the
        // preview's outcome.
        startActivityForResult(intent, PREVIEW_REQUEST_CODE)
    }

    companion object {
        /**
         * Extra keys shared between the incoming intent and the preview intent, so the colors and
         * receiver carry over unchanged.
         */
        private val EXTRA_THEME_COLOR: String = "theme.color"
        private val EXTRA_STATUS_BAR_COLOR: String = "status.bar.color"
        private val EXTRA_RECEIVER: String = "receiver"

        val PERMISSION_REQUEST_CODE = 555
        /**
         * The three request codes are distinct, which is what lets onActivityResult and
         * onRequestPermissionsResult tell the flows apart.
         */
        private val PREVIEW_REQUEST_CODE = 0
        private val SETTINGS_REQUEST_CODE = 7711
    }
}
