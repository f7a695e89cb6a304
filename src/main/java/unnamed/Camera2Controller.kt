/*
 * Drives an Android camera2 device: it shows a live preview on the view's TextureView and saves
 * JPEG stills to a timestamped file. onResume starts the background HandlerThread that camera
 * callbacks and file writes run on, and onSurfaceDestroyed closes the camera and stops that
 * thread. onSurfaceAvailable chooses outputs, sets the preview transform, takes the open/close
 * semaphore and opens the camera; stateCallback then builds the preview session, whose
 * onConfigured starts the repeating preview request. takePicture runs a state machine through
 * captureState, advanced by captureCallback results: lock focus, optionally run AE precapture,
 * capture the still, then unlock. The JPEG bytes arrive through the ImageReader listener and are
 * written to photoFile.
 */
package unnamed

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import android.widget.Toast
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Presenter that registers itself with the view at construction and reports flash changes and
 * saved pictures to the optional listener; an empty customFilePath sends pictures to
 * FileUtils.getImageChooserDir().
 */
@TargetApi(19)
class Camera2Controller(private val context: Context, private val view: PreviewContract.View2, private val listener: CameraBase.CameraListener?, customFilePath: String): PreviewContract.Presenter
{
    private val saveDirectory = customFilePath
    // Filled by setUpCameraOutputs from manager.cameraIdList at index cameraDirection; stays empty
    // until the first open.
    private var cameraId = ""                               // ID of the current CameraDevice
    // Used both as an index into manager.cameraIdList and flashModes and wrapped modulo 2 by
    // switchCamera, so its values must stay within 0..1.
    private var cameraDirection = CameraBase.CameraFacing.backCamera()  // Index of the camera in use
    // Cycled modulo 3 by toggleFlash; checkWaitingLock treats any value above 0 as a request for
    // flash metering.
    private var flashMode = CameraBase.CameraFacing.flashAuto() // Current flash mode
    // Two entries indexed by cameraDirection; only toggleFlash writes here, and only the back
    // camera's entry, so the other entry keeps its initial value.
    private val flashModes = intArrayOf(CameraBase.CameraFacing.flashAuto(), CameraBase.CameraFacing.flashOff())  // Flash mode kept per camera direction

    // Written by takePicture's steps and read by captureCallback on the background handler;
    // captureCallback only acts on the three waiting states.
    private var captureState = STATE_PREVIEW  // カメラのステータス
    // One permit: onSurfaceAvailable takes it before openCamera and stateCallback gives it back,
    // so closeCamera, which also acquires it, waits for a pending open to finish.
    private val cameraOpenCloseLock = Semaphore(1)
    // Upper bound, in ms of elapsedRealtime, on how long STATE_WAITING_NON_PRECAPTURE waits for AE
    // to leave PRECAPTURE.
    private val PRECAPTURE_TIMEOUT_MS: Long = 2500
    private var precaptureStartTime = 0L

    // Assigned in setUpCameraOutputs; onSurfaceSizeChanged and createCameraPreviewSession read it,
    // so they need that method to have run first.
    private lateinit var previewSize: Size  // Camera preview size.
    // Rebuilt by updatePreview; unlockFocus reuses it to restart the repeating preview after a
    // still capture.
    private lateinit var previewRequest: CaptureRequest  // [CaptureRequest] built from [previewRequestBuilder].
    // A single builder shared by the preview, lockFocus, runPrecaptureSequence and unlockFocus;
    // each of them sets keys on it and then builds a fresh request.
    private lateinit var previewRequestBuilder: CaptureRequest.Builder  // A [CaptureRequest.Builder] for camera preview.
    private var cameraDevice: CameraDevice? = null  // A reference to the opened [CameraDevice].
    private var captureSession: CameraCaptureSession? = null  // A [CameraCaptureSession] for camera preview.
    private var imageReader: ImageReader? = null   // An [ImageReader] that handles still image capture.
    private var flashSupported = false          // Whether the current camera device supports Flash or not.
    private var backgroundHandler: Handler? = null      // A [Handler] for running tasks in the background.
    private var backgroundThread: HandlerThread? = null // An additional thread for running tasks that shouldn't block the UI.
    // Degrees reported by SENSOR_ORIENTATION, added into JPEG_ORIENTATION in captureStillPicture.
    private var sensorOrientation = 0           // Orientation of the camera sensor
    // Every still writes this path; it only gets a new name in the constructor and in onResume, so
    // repeated captures between resumes overwrite one file.
    private var photoFile: File


    // Capture states advance in order PREVIEW, WAITING_LOCK, optionally WAITING_PRECAPTURE and
    // WAITING_NON_PRECAPTURE, then PICTURE_TAKEN.
    companion object {
        private val STATE_PREVIEW = 0           // Camera is in Preview state
        private val STATE_WAITING_LOCK = 1      // Waiting for the focus to be locked.
        private val STATE_WAITING_PRECAPTURE = 2            // Waiting for the exposure to be precapture state.
        private val STATE_WAITING_NON_PRECAPTURE = 3        // Waiting for the exposure state to be something other than precapture.
        private val STATE_PICTURE_TAKEN = 4                 // Picture was taken.
        /**
         * Degrees per display rotation; captureStillPicture adds sensorOrientation and 270 to
         * them, then takes the sum modulo 360.
         */
        private val ORIENTATIONS = SparseIntArray() // Conversion from screen rotation to JPEG orientation.

        init{
            ORIENTATIONS.append(Surface.ROTATION_0, 90)
            ORIENTATIONS.append(Surface.ROTATION_90, 0)
            ORIENTATIONS.append(Surface.ROTATION_180, 270)
            ORIENTATIONS.append(Surface.ROTATION_270, 180)
        }
    }


    // Announces the starting flash mode so the listener's UI matches before any toggle, then names
    // the output file after the current time with pattern yyyyMMdd_HHmmss and a .jpg suffix.
    init {
        view.setPresenter(this)
        listener?.onFlashModeChanged(flashMode)

        // The name has one-second resolution, so two names made within the same second give the
        // same path.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val filename = if(saveDirectory.isEmpty())
        {
            val dir = FileUtils.getImageChooserDir()
            dir.path + File.separator + timeStamp + ".jpg"
        }
        else
        {
            saveDirectory + File.separator + timeStamp + ".jpg"
        }

        photoFile = File(filename)
    }


    /**
     * A [ImageReader.OnImageAvailableListener] for this camera2 session.
     */
    private val onImageAvailableListener = object : ImageReader.OnImageAvailableListener {
        // The reader delivers this on backgroundHandler; the work is posted again to that handler,
        // and if backgroundHandler is null nothing is posted and the image stays queued in the
        // reader.
        override fun onImageAvailable(reader: ImageReader) {
            backgroundHandler?.post(object : Runnable {
                override fun run() {
                    var image: Image? = null
                    try {
                        // acquireLatestImage discards older queued images and returns null when
                        // none is ready, in which case nothing is written.
                        image = reader!!.acquireLatestImage()
                        if (image != null) {
                            // A JPEG Image has one plane holding the compressed bytes; the whole
                            // buffer capacity is copied into the array.
                            val buffer: ByteBuffer = image.planes[0].buffer
                            val bytes = ByteArray(buffer.capacity())
                            buffer.get(bytes)

                            var output: OutputStream? = null
                            try {
                                // FileOutputStream truncates any existing file at photoFile before
                                // the bytes are written.
                                output = FileOutputStream(photoFile).apply { write(bytes) }
                                Logger2.debug("save ${photoFile.absolutePath}")
                                // Runs only after write succeeded and before the finally block
                                // closes the stream.
                                listener?.onPictureTaken(photoFile)
                            } catch (e: Exception) {
                                Logger2.error(e.toString())
                            } finally {
                                output?.close()
                            }
                        }
                        // Closing the Image hands its buffer back to the reader, which holds at
                        // most 5 images.
                        image?.close()
                    } catch (e: FileNotFoundException) {
                        Logger2.error(e.toString())
                    } catch (e: IOException) {
                        Logger2.error(e.toString())
                    }

                }
            })
        }
    }


    /**
     * A [CameraCaptureSession.CaptureCallback] that handles events related to JPEG capture.
     */
    private val captureCallback = object: CameraCaptureSession.CaptureCallback() {

        // Receives both partial and complete results; STATE_PREVIEW and STATE_PICTURE_TAKEN fall
        // through with no action, so the repeating preview results are ignored outside a capture.
        private fun process(result: CaptureResult) {
            when (captureState)
            {
                STATE_PREVIEW -> {
                    // Do nothing
                }
                STATE_WAITING_LOCK -> {
                    checkWaitingLock(result)
                }
                // Waits until AE reports PRECAPTURE or FLASH_REQUIRED (or reports nothing) before
                // looking for the end of precapture.
                STATE_WAITING_PRECAPTURE -> {
                    // CONTROL_AE_STATE can be null on some devices
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        captureState = STATE_WAITING_NON_PRECAPTURE
                    }
                }
                STATE_WAITING_NON_PRECAPTURE -> {
                    // CONTROL_AE_STATE can be null on some devices
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    // While AE still reports PRECAPTURE, the code waits until 2500 ms have passed
                    // since recordPrecaptureStart, then captures anyway.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE)
                    {
                        // The state is changed before captureStillPicture so later results for the
                        // same sequence don't start a second still.
                        captureState = STATE_PICTURE_TAKEN
                        captureStillPicture()
                    }
                    else if (isPrecaptureTimedOut())
                    {
                        Logger2.debug("precapture time out, so call captureStillPicture")
                        captureState = STATE_PICTURE_TAKEN
                        captureStillPicture()
                    }
                }
            }
        }

        // With flash metering active (back camera, flash supported, flashMode above 0, AE state
        // present) it waits for an AF lock, then captures when AE has converged or starts
        // precapture otherwise. In any other case a missing AF state captures at once, a locked AF
        // state captures or precaptures as above, a front camera with AF INACTIVE captures, and
        // every other AF state keeps waiting for the next result.
        private fun checkWaitingLock(result: CaptureResult) {
            var afState = result.get(CaptureResult.CONTROL_AF_STATE)
            var aeState = result.get(CaptureResult.CONTROL_AE_STATE)
            if (cameraDirection == CameraBase.CameraFacing.backCamera() && flashSupported && flashMode > 0 && aeState != null) {
                if (afState != null && afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState != null && afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                    if (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        captureState = STATE_PICTURE_TAKEN
                        captureStillPicture()
                    } else {
                        runPrecaptureSequence()
                    }
                }
            }
            else {
                // No AF state is reported, so there is no lock to wait for.
                if (afState == null) {
                    captureState = STATE_PICTURE_TAKEN
                    captureStillPicture()
                } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        captureState = STATE_PICTURE_TAKEN
                        captureStillPicture()
                    } else {
                        runPrecaptureSequence()
                    }
                } else if (cameraDirection == CameraBase.CameraFacing.frontCamera() && afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                    captureState = STATE_PICTURE_TAKEN
                    captureStillPicture()
                }
            }
        }

        // Partial results can carry AF/AE state before the frame completes, so both callbacks feed
        // the same state machine.
        override fun onCaptureProgressed(session: CameraCaptureSession, request: CaptureRequest, partialResult: CaptureResult) {
            process(partialResult)
        }

        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            process(result)
        }
    }


    /**
     * [CameraDevice.StateCallback] is called when [CameraDevice] changes its state.
     */
    private val stateCallback = object: CameraDevice.StateCallback() {

        // Gives back the permit taken in onSurfaceAvailable, then builds the preview session on
        // this callback's thread.
        override fun onOpened(camera: CameraDevice) {
            cameraOpenCloseLock.release()
            cameraDevice = camera
            createCameraPreviewSession()
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onDisconnected(camera: CameraDevice) {
            // Gives back the open permit and clears cameraDevice so captureStillPicture and
            // createCameraPreviewSession see no device.
            cameraOpenCloseLock.release()
            camera.close()
            cameraDevice = null
        }

        // Delegates to onDisconnected, which releases the permit and closes the device.
        override fun onError(camera: CameraDevice, error: Int) {
            onDisconnected(camera)
            cameraDevice?.close()
        }
    }


    /**
     * Called as soon as takePicture.
     */
    override fun takePicture() {
        // Only starts the chain: lockFocus submits an AF trigger, and captureCallback carries the
        // capture forward from the results.
        Logger2.debug("takePicture")
        lockFocus()
    }


    // Picks a new timestamped file so each resume writes to a fresh name, then starts the thread
    // the camera callbacks need.
    override fun onResume() {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val filename = if(saveDirectory.isEmpty())
        {
            val dir = FileUtils.getImageChooserDir()
            dir.path + File.separator + timeStamp + ".jpg"
        }
        else
        {
            saveDirectory + File.separator + timeStamp + ".jpg"
        }
        photoFile = File(filename)

        startBackgroundThread()
    }

    // Example: with a start at 10,000 ms, 12,400 ms gives 2,400 and returns false, while 12,600 ms
    // gives 2,600 and returns true.
    private fun isPrecaptureTimedOut(): Boolean {
        return SystemClock.elapsedRealtime() - precaptureStartTime > PRECAPTURE_TIMEOUT_MS
    }

    private fun recordPrecaptureStart() {
        // Stamped by runPrecaptureSequence right after the precapture request is submitted.
        precaptureStartTime = SystemClock.elapsedRealtime()
    }

    /**
     * Starts a background thread and its [Handler].
     */
    fun startBackgroundThread() {
        // Each call creates and starts a new HandlerThread named after the class and binds
        // backgroundHandler to its looper.
        backgroundThread = HandlerThread(Camera2Controller::class.java.simpleName)
        backgroundThread?.start()
        backgroundHandler = Handler(backgroundThread?.looper)
    }

    // Closes the camera first so no capture or image work is queued, then quitSafely lets messages
    // already due run before the looper stops; the fields are cleared only when join returns
    // without interruption.
    @TargetApi(18)
    override fun onSurfaceDestroyed()
    {
        closeCamera()
        backgroundThread?.quitSafely()

        try {
            backgroundThread?.join()
            backgroundThread = null
            backgroundHandler = null
        } catch (e: InterruptedException) {
            Logger2.error(e.toString())
        }
    }


    /**
     * Tries to open a [CameraDevice]. The result is listened by `stateCallback`.
     */
    @SuppressLint("MissingPermission")
    @TargetApi(21)
    override fun onSurfaceAvailable(width: Int, height: Int)
    {
        // setUpCameraOutputs must come first because onSurfaceSizeChanged reads previewSize;
        // openCamera is asynchronous, and its outcome arrives on stateCallback through
        // backgroundHandler.
        Logger2.debug("openCamera")
        setUpCameraOutputs()
        onSurfaceSizeChanged(width, height)   // Set up required orientation
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        try {
            // Waits up to 2500 ms for a previous open or close to give up the permit; on timeout
            // nothing was acquired, so nothing is released.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            manager.openCamera(cameraId, stateCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            // openCamera failed, so stateCallback will never release the permit; it is given back
            // here.
            cameraOpenCloseLock.release()
            Logger2.error(e.toString())
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera opening.", e)
        }
    }

    @TargetApi(21)
    override fun onSurfaceSizeChanged(width: Int, height: Int) {
        // Fits the camera buffer to the TextureView for the current display rotation; ROTATION_0
        // leaves the identity matrix.
        val activity = view.getActivity()
        val rotation = activity.windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // Width and height are swapped so the buffer rectangle matches the view after a quarter
        // turn.
        val bufferRect = RectF(0f, 0f, previewSize.getHeight().toFloat(), previewSize.getWidth().toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()

        when (rotation) {
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
                // Scales until the view is covered; for a 1920x1080 view and a 1440x1080 preview,
                // 1080/1080=1 and 1920/1440≈1.333, so 1.333 is used.
                val scale = Math.max(
                        height.toFloat() / previewSize.getHeight(),
                        width.toFloat() / previewSize.getWidth())
                matrix.postScale(scale, scale, centerX, centerY)
                // ROTATION_90 is 1 and ROTATION_270 is 3, giving -90 and 90 degrees.
                matrix.postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
            }
            Surface.ROTATION_180 -> {
                matrix.postRotate(180f, centerX, centerY)
            }
            else -> {
            }
        }
        view.getTextureView().setTransform(matrix)
    }


    /**
     * Sets up member variables related to camera.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun setUpCameraOutputs() {
        // Picks the camera by direction index, makes the JPEG ImageReader sized near the display,
        // chooses the preview size and records flash support; CameraAccessException and
        // NullPointerException are logged and the remaining fields are left unset.
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        try {

            /************************************************************/
            /* バックカメラ・フロントカメラのどちらを使うのかを指定する */
            /* TODO: フラッシュの対応は、バックカメラのみ。             */
            /************************************************************/
            cameraId = manager.cameraIdList[cameraDirection]

            val characteristics = manager.getCameraCharacteristics(cameraId)

            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

            val sizes = map.getOutputSizes(ImageFormat.JPEG)
            
            // The 640x480 fallback applies only when chooseOptimalSize returns null, that is, for
            // a null or empty size array.
            var largest = Size(640, 480)
            // The display's current pixel width and height, so the preferred aspect follows the
            // device orientation at open time.
            largest = chooseOptimalSize(context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.heightPixels, sizes) ?: largest
            // A new reader is made on each open; closeCamera closes the previous one, and its
            // listener runs on the current backgroundHandler.
            imageReader = ImageReader.newInstance(largest.width, largest.height, ImageFormat.JPEG, /*maxImages*/ 5).apply {

                setOnImageAvailableListener(onImageAvailableListener, backgroundHandler)
            }

            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)

            val outputSizes = map.getOutputSizes(SurfaceTexture::class.java)
            previewSize = chooseCaptureSize(outputSizes)

            // Check if the flash is supported.
            val available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
            // A missing FLASH_INFO_AVAILABLE value counts as no flash.
            flashSupported = available ?: false
        } catch (e: CameraAccessException) {
            Logger2.error(e.toString())
        } catch (e: NullPointerException) {
            Logger2.error(e.toString())
        }
    }


    /**
     * Lock the focus as the first step for a still image capture.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun lockFocus() {
        // The state is set before the request is submitted so its results go to checkWaitingLock;
        // the one-shot capture runs alongside the repeating preview.
        Logger2.debug("lockFocus")
        try {
            // This is how to tell the camera to lock focus.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
            captureState = STATE_WAITING_LOCK
            captureSession?.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            Logger2.error(e.toString())
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun setAutoFlash(requestBuilder: CaptureRequest.Builder, flashMode: Int)
    {
        // Auto and on both clear the manual sensitivity and exposure keys and use single flash,
        // differing only in AE mode; off uses plain AE with the flash off, and an unknown mode
        // leaves the builder unchanged.
        if (flashMode == CameraBase.CameraFacing.flashAuto())
        {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
            requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE)
            requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, null)
            requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, null)
        }
        else if (flashMode == CameraBase.CameraFacing.flashOn())
        {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
            requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE)
            requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, null)
            requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, null)
        }
        else if(flashMode == CameraBase.CameraFacing.flashOff())
        {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF)
        }
    }


    /**
     * Selects a size with the display's aspect ratio whose width is closest to the display width,
     * or else the size whose width is closest.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun chooseOptimalSize(width: Int, height: Int, choices: Array<Size>?): Size? {
        // The first pass keeps sizes within 0.1 of the display aspect and takes the one whose
        // width is nearest; the second pass, run only when none matched, takes the nearest width
        // of any aspect. Example for 1920x1080 (aspect 1.778): 4032x3024 (1.333) is skipped,
        // 1920x1080 gives width difference 0 and wins, and 3840x2160 (difference 1920) does not
        // replace it. Ties keep the earlier size because the test is strict.
        val aspect = width.toDouble() / height

        if(choices==null) {
            Logger2.error("Camera preview sizes is null")
            return null
        }

        var result: Size? = null
        var difference = Double.MAX_VALUE
        var widthDiff = Double.MAX_VALUE

        for (size in choices) {
            // find same aspect ratio
            val ratio = size.width.toDouble() / size.height
            val diff = Math.abs(ratio - aspect)
            if (diff > 0.1) continue
            // find near size
            if (Math.abs(size.width - width) < widthDiff) {
                result = size
                widthDiff = Math.abs(size.width - width).toDouble()
            }
        }

        if(result==null) {
            for (size in choices) {
                // find near size
                if(Math.abs(size.width - width) < difference) {
                    result = size
                    difference = Math.abs(size.width - width).toDouble()
                }
            }
        }

        return result
    }


    /**
     * Switch between the back camera and front camera.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun switchCamera() {
        // With fewer than two cameras it returns without change; otherwise it flips the direction,
        // reopens using the TextureView's size and then restores and announces that direction's
        // saved flash mode.
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            if (manager.cameraIdList.size < 2) return
        } catch (e: CameraAccessException) {
            Logger2.error(e.toString())
            return
        }
        // Wraps the index: 0 becomes 1, and 1 becomes 2, then 0 after the modulo.
        cameraDirection++
        cameraDirection %= 2

        Logger2.debug("switchCamera, cameraDirection: $cameraDirection")
        closeCamera()
        onSurfaceAvailable(view.getTextureView().width, view.getTextureView().height)
        flashMode = flashModes[cameraDirection]
        listener?.onFlashModeChanged(flashMode)
    }

    /**
     * Toggles flash mode.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun toggleFlash() {

        // Toggle flash only for backCamera.
        if (cameraDirection == CameraBase.CameraFacing.backCamera())
        {
            // Cycles through 0, 1 and 2: from 2 it becomes 3, then 0 after the modulo.
            flashMode++
            flashMode %= 3
            Logger2.debug("toggleFlash, flashMode: $flashMode")
            flashModes[cameraDirection] = flashMode

            // The preview request is rebuilt only when the camera has a flash, but the saved mode
            // and the listener are updated either way.
            if(flashSupported) {
                updatePreview()
            }

            // Notify changing
            listener?.onFlashModeChanged(flashMode)
        }
    }


    /**
     * Creates a new [CameraCaptureSession] for camera preview.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun createCameraPreviewSession() {
        // The session is given both the preview surface and the JPEG reader surface because a
        // still request can only target surfaces configured in its session; the session callback
        // gets a null handler, so it runs on the calling thread's looper.
        try {
            // Only CameraAccessException is caught, so a missing SurfaceTexture or device throws
            // out of this method.
            val texture = view.getTextureView().surfaceTexture!!
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight())
            val previewSurface = Surface(texture)
            previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            previewRequestBuilder.addTarget(previewSurface)

            // Here, we create a CameraCaptureSession for camera preview.
            cameraDevice?.createCaptureSession(Arrays.asList(previewSurface, imageReader?.surface), object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                            captureSession = cameraCaptureSession
                            updatePreview()
                        }
                        override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                            Toast.makeText(context, "Configuration Failed", Toast.LENGTH_SHORT).show()
                        }
                    }, null)
        } catch (e: CameraAccessException) {
            Logger2.error(e.toString())
        }
    }


    /**
     * Updates the camera preview by [previewRequest].
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun updatePreview() {
        // Continuous AF plus the direction's stored flash mode; the result replaces
        // previewRequest, which unlockFocus later reuses.
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)

        flashMode = flashModes[cameraDirection]
        setAutoFlash(previewRequestBuilder, flashMode)

        try {
            previewRequest = previewRequestBuilder.build()
            captureSession?.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler)
        } catch(e: Exception) {
            Logger2.error(e.toString())
        }
    }


    /**
     * Runs the precapture sequence as the second step for a still image capture.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun runPrecaptureSequence() {
        // The state is set before submitting so the results are read as WAITING_PRECAPTURE; the
        // timeout clock starts after submission.
        Logger2.debug("runPrecaptureSequence")
        try {
            // This is how to tell the camera to trigger.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            captureState = STATE_WAITING_PRECAPTURE
            captureSession?.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler)
            recordPrecaptureStart()
        } catch(e: CameraAccessException) {
            Logger2.error(e.toString())
        }
    }


    /**
     * Capture a still picture.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun captureStillPicture() {
        // Builds a fresh still request that targets only the reader surface and carries the
        // display-derived orientation and the current flash mode; failure or abort calls
        // unlockFocus, while success only logs, leaving captureState at STATE_PICTURE_TAKEN, which
        // process ignores.
        try {
            if (cameraDevice == null) {
                Logger2.error("cameraDevice is null")
                return
            }

            Logger2.debug("captureStillPicture")

            val activity = view.getActivity()
            val rotation = activity.windowManager.defaultDisplay.rotation

            flashMode = flashModes[cameraDirection]

            var captureBuilder: CaptureRequest.Builder? = null
            cameraDevice?.let {
                captureBuilder = it.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
                captureBuilder?.let {
                    it.addTarget(imageReader?.surface)
                    it.set(CaptureRequest.JPEG_QUALITY, 100)
                    // Example: ROTATION_0 (90) with a 90-degree sensor gives (90+90+270)%360=90;
                    // ROTATION_90 (0) with the same sensor gives 360%360=0.
                    it.set(CaptureRequest.JPEG_ORIENTATION, (ORIENTATIONS.get(rotation) + sensorOrientation + 270) % 360)

                    // Use the same AE and AF modes as the preview.
                    it.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)

                    setAutoFlash(it, flashMode)
                }
            }


            val CaptureCallback = object: CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                    Logger2.debug("onCaptureCompleted")
                }
                override fun onCaptureSequenceAborted(session: CameraCaptureSession, sequenceId: Int) {
                    Logger2.debug("onCaptureSequenceAborted, call unlockFocus")
                    unlockFocus()
                }
                override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                    Logger2.debug("onCaptureSequenceAborted, call unlockFocus")
                    unlockFocus()
                }
            }

            captureSession?.apply {
                capture(captureBuilder?.build(), CaptureCallback, null)
            }
        } catch (e: CameraAccessException) {
            Logger2.error(e.toString())
        }

    }


    /**
     * Unlock the focus. This method should be called when still image capture sequence is
     * finished.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun unlockFocus() {
        // Sends one request that cancels the AF trigger, with the current flash settings, then
        // returns the state to PREVIEW and restarts the repeating preview stored by updatePreview.
        Logger2.debug("unlockFocus")
        try {
            // Reset the auto-focus trigger
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)

            flashMode = flashModes[cameraDirection]
            setAutoFlash(previewRequestBuilder, flashMode)
            captureSession?.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler)

            // After this, the camera will go back to the normal state of preview.
            captureState = STATE_PREVIEW
            captureSession?.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            Logger2.error(e.toString())
        }
    }

    /**
     * Closes the current [CameraDevice].
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun closeCamera() {
        // Acquiring the permit blocks until any pending open has reported back; the session,
        // device and reader are then closed in that order and the fields nulled.
        Logger2.debug("closeCamera")
        try {
            cameraOpenCloseLock.acquire()
            captureSession?.close()
            captureSession = null
            cameraDevice?.close()
            cameraDevice = null
            imageReader?.close()
            imageReader = null
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            cameraOpenCloseLock.release()
        }
    }


    // Keeps only exact 4:3 sizes (width == height*4/3 in integer math) no wider than 1080 and
    // returns the largest by area, or the last array entry when none qualify. Example: 1440x1080
    // is 4:3 but too wide, 960x720 and 640x480 pass, so 960x720 is returned.
    protected fun chooseCaptureSize(choices: Array<Size> ): Size {

        val smallEnough = ArrayList<Size>()

        for(option in choices)
        {
            if( option.width == option.height * 4 / 3 && option.width <= 1080)
            {
                smallEnough.add(option)
            }
        }

        if(smallEnough.size>0) {
            return Collections.max(smallEnough, CompareSizeByArea())
        }
        else
        {
            return choices[choices.size - 1]
        }
    }

    // Orders sizes by pixel area: 960x720 (691200) against 640x480 (307200) gives signum 1.
    inner class CompareSizeByArea: Comparator<Size> {
        override fun compare(lhs: Size, rhs: Size): Int {
            // We cast here to ensure the multiplications won't overflow
            return java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
        }
    }
}
