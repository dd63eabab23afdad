/*
 * Guides the user through a three-stage hardware check (front camera, rear camera, then the flash
 * torch) and opens the result screen once all of them pass. Each tap on the start button calls
 * runNextStep, which picks a stage from a set of boolean fields. The capture button takes a photo,
 * and the CameraView callback then advances those fields and persists progress in AppFlags.
 * checkTestsComplete switches the UI to the flash stage after both cameras pass and, once the
 * torch has been turned on and then off, schedules finishWithResult. The torch goes through
 * CameraManager on API 23 and up and through the legacy Camera below that, while the lifecycle
 * methods stop and restart the preview.
 */
package com.sm.phonecompatibility.activities.phoneTest

import android.animation.LayoutTransition
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import base.BaseActivity
import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.google.android.cameraview.CameraView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sm.phonecompatibility.R
import e3.CompleteListener
import ids.ViewIds
import app.util.AppFlags
import app.util.LayoutHelper
import app.util.showSaveDialog

class CameraTestActivity : BaseActivity(), CompleteListener, View.OnClickListener {
    /**
     * Set to true once the front stage has been started or skipped, so the first branch of
     * runNextStep is not taken again.
     */
    private var frontCameraTested = false
    /**
     * Despite the name, startRearCamera sets this to true so that a rear photo lands in the
     * flashStep branch of onPictureTaken; checkTestsComplete sets it again after both cameras
     * pass, which makes runNextStep skip its rear branch.
     */
    private var flashStep = true
    private var frontCameraStep = true
    private var rearCameraTested = false
    private var torchPending = false
    private var flashPending = true
    /**
     * True whenever this class has stopped the CameraView (initially, and after onPause or a
     * cancelled capture); start paths call start() only while it is true and then clear it.
     */
    private var previewNeedsStart = true
    /**
     * flashOn and flashOffDone together mean the torch was turned on and then off, which is the
     * last condition checkTestsComplete waits for.
     */
    private var flashOn = false
    private var flashOffDone = false
    private var handler: Handler? = null

    private var cameraManager: CameraManager? = null
    private var camera: Camera? = null
    private var cameraParameters: Camera.Parameters? = null

    /**
     * Refreshed from PackageManager in init; when false, the front stage is skipped and the rear
     * pass alone unlocks the flash stage.
     */
    private var hasFrontCamera = true
    /**
     * Keeps finishWithResult from being posted twice, for example when a further tap runs
     * turnOffTorch and checkTestsComplete again after the result was already scheduled.
     */
    private var resultScheduled = false
override fun getLayoutId() = R.layout.activity_camera_test
override fun getCompleteListener(): CompleteListener = this
private fun setUpToolbar() {
    findViewById<AppCompatTextView?>(ViewIds.tvToolbarTitle)?.text = getString(R.string.camera_test)
    findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.visibility = View.VISIBLE
}

/**
 * Wires the views and restores progress from AppFlags, so a reopened screen resumes at the stage
 * it reached.
 */
private fun init() {
    LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rootLayout))

    bindClickListeners()

    setUpToolbar()

    val sharedPreferences = AppPref.instance.sharedPreferences
    // A stored value of 0 selects the light-theme Lottie files; any other value selects the
    // alternatives.
    val darkModeEnable = sharedPreferences.getInt("change_mode", 0)

    if (darkModeEnable == 0){
        findViewById<LottieAnimationView>(ViewIds.lottieCamera).setAnimation("camera_light.json")
        findViewById<LottieAnimationView>(ViewIds.lottieFlash).setAnimation("flash_on_off_light.json")
    }else{
        findViewById<LottieAnimationView>(ViewIds.lottieCamera).setAnimation("camera_test.json")
        findViewById<LottieAnimationView>(ViewIds.lottieFlash).setAnimation("flash_on_off.json")
    }

    // A stored front pass means the rear stage is next; clearing frontCameraStep and flashStep
    // steers runNextStep into its rear branch.
    if (AppFlags.isFrontCameraPassed()){
        findViewById<AppCompatTextView>(ViewIds.tvStepTitle).text = getString(R.string.rear_camera)
        frontCameraStep = false
        flashStep = false
        rearCameraTested = false
        frontCameraTested = true
    }

    // Runs after the front block so that a stored rear pass overrides it and puts the screen
    // straight into the flash stage, with flashPending set so the next tap turns the torch on.
    if (AppFlags.isRearCameraPassed()){
        findViewById<AppCompatTextView>(ViewIds.tvStepTitle).text = getString(R.string.flash)
        findViewById<AppCompatTextView>(ViewIds.tvFlashStatus).text = getString(R.string.flash_on)
        frontCameraStep = false
        flashStep = true
        rearCameraTested = true
        frontCameraTested = true
        flashPending = true
    }

    // Animate layout transitions for smooth UI changes
    findViewById<LinearLayout>(ViewIds.llContainer).layoutTransition.enableTransitionType(LayoutTransition.CHANGING)

    findViewById<LottieAnimationView>(ViewIds.lottieCamera).visibility = View.VISIBLE

    hasFrontCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)

    // Start the camera preview after a short delay
    try{
        if (findViewById<CameraView?>(ViewIds.cameraView) != null) {
            // cameraCallback is attached only inside this delayed task, so photos advance stages
            // only once it has run; onResume may already have started the preview before this
            // fires.
            Handler(Looper.getMainLooper()).postDelayed( { startCameraView(this@CameraTestActivity) } , 800L)
        }
    }catch (e: Exception){
        e.printStackTrace()
    }

}
private fun startCameraView(activity: CameraTestActivity) {
         activity.findViewById<CameraView>(ViewIds.cameraView).addCallback(cameraCallback) // Assign the callback
         activity.findViewById<CameraView>(ViewIds.cameraView).start()
}

// Custom Callback implementation for handling camera events.
private val cameraCallback = object : CameraView.Callback() {

    override fun onCameraOpened(cameraView: CameraView) {
        // Called when the camera preview successfully opens.
    }

    override fun onCameraClosed(cameraView: CameraView) {
        // Called when the camera preview is closed.
    }

    override fun onPictureTaken(cameraView: CameraView, data: ByteArray) {
        // Called as soon as a picture is successfully taken by the camera.
        val infoLayout = findViewById<LinearLayout?>(ViewIds.cameraInfoLayout)
        if (infoLayout != null) {
            // Showing the info panel returns the screen from the preview to the instructions;
            // onBackPressed reads this visibility to decide whether to leave the activity.
            infoLayout.visibility = View.VISIBLE
            // After startFrontCamera, frontCameraStep is still true, so this branch records the
            // front pass; after startRearCamera it is false and flashStep is true, so the next
            // branch records the rear pass.
            if (frontCameraStep) {
                findViewById<AppCompatTextView>(ViewIds.tvStepTitle).text =  getString(R.string.rear_camera)
                frontCameraStep = false
                AppFlags.setFrontCameraPassed(true)
            } else if (flashStep) {
                findViewById<AppCompatTextView>(ViewIds.tvStepTitle).text = getString(R.string.flash)
                findViewById<AppCompatTextView>(ViewIds.tvFlashStatus).text = getString(R.string.flash_on)
                flashStep = false
                AppFlags.setRearCameraPassed(true)
            }
            checkTestsComplete()
        }
    }

}
/**
 * Runs after each photo and after the torch is turned off. Once both cameras have passed (the
 * front one only where the device has it) it swaps
 * to the flash animation and sets flashStep so the next tap reaches the flash branch of
 * runNextStep.
 */
private fun checkTestsComplete() {
    // Example: with hasFrontCamera false, a stored rear pass alone is enough to switch to the
    // flash animation.
    if (AppFlags.isRearCameraPassed() && (AppFlags.isFrontCameraPassed() || !hasFrontCamera)) {
        findViewById<LottieAnimationView>(ViewIds.lottieCamera).visibility = View.INVISIBLE
        findViewById<LottieAnimationView>(ViewIds.lottieFlash).visibility = View.VISIBLE
        flashStep = true

        // Until the flash stage both torch flags are false, so this block is skipped; turning the
        // torch off sets flashOffDone, and the call from turnOffTorch then posts the finish 1000
        // ms later.
        if (flashOn && flashOffDone && !resultScheduled) {
            resultScheduled = true
            Handler(Looper.getMainLooper()).postDelayed({ finishWithResult(this@CameraTestActivity) }, 1000L)
        }
    }
}


    /**
     * Dispatches one start-button tap by testing the stages in order: front camera not started,
     * rear camera not started, torch still to turn on, torch to turn off. Trace from a fresh
     * start: tap one takes the front branch. After the front photo, flashStep and frontCameraStep
     * are false, so tap two takes the rear branch. After the rear photo, checkTestsComplete sets
     * flashStep, so tap three turns the torch on and tap four turns it off.
     */
    private fun runNextStep(){
        if (frontCameraStep && !frontCameraTested) {
            try {
                if (hasFrontCamera) {
                    startFrontCamera()
                } else {
                    showInfoDialog(getString(R.string.info), getString(R.string.sorry_front_camera_not_available), R.drawable.ic_phone_test)
                    // The next tap moves on to the rear camera.
                    frontCameraTested = true
                    // Clearing flashStep lets the next tap into the rear branch; frontCameraStep
                    // stays true until startRearCamera clears it.
                    flashStep = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (!flashStep && !rearCameraTested) {
            try {
                startRearCamera()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (flashPending) {
            // Without the flash feature only a dialog is shown and flashPending stays true, so
            // every later tap lands in this branch again.
            findViewById<CameraView?>(ViewIds.cameraView)?.stop()
            if (applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                torchPending = true
                turnOnTorch()
            } else {
                showInfoDialog(getString(R.string.info), getString(R.string.sorry_flash_not_available), R.drawable.ic_phone_test)
            }
        } else if (flashOn) {
            turnOffTorch()
        }
    }
    /**
     * Hides the instructions, marks the front stage as started and points the preview at the front
     * lens; start() is called only if the preview was stopped, otherwise only the facing changes.
     */
    private fun startFrontCamera() {
        findViewById<LinearLayout>(ViewIds.cameraInfoLayout).visibility = View.GONE

        frontCameraStep = true
        flashStep = false
        frontCameraTested = true

        findViewById<CameraView?>(ViewIds.cameraView)?.run {
            facing = Camera.CameraInfo.CAMERA_FACING_FRONT

            if (previewNeedsStart) {
                start()
                previewNeedsStart = false
            }
        }

    }


    /**
     * Mirrors startFrontCamera for the back lens; setting flashStep and clearing frontCameraStep
     * routes the next photo to the rear-pass branch of onPictureTaken.
     */
    private fun startRearCamera() {
        findViewById<LinearLayout>(ViewIds.cameraInfoLayout).visibility = View.GONE

        flashStep = true
        frontCameraStep = false
        rearCameraTested = true

        findViewById<CameraView?>(ViewIds.cameraView)?.run {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK

            if (previewNeedsStart) {
                start()
                previewNeedsStart = false
            }
        }
    }

/**
 * Uses the first id reported by CameraManager; flashOn and flashPending change only if
 * setTorchMode did not throw, so a failed attempt leaves the next tap in the same branch.
 */
private fun turnOnTorch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
        cameraManager?.let { manager ->
                    try {
                        manager.setTorchMode(manager.cameraIdList[0], true)
                        flashOn = true
                        flashPending = false
                        findViewById<AppCompatTextView>(ViewIds.tvFlashStatus).text = getString(R.string.flash_off)
                    } catch (e: CameraAccessException) {
                        e.printStackTrace()
                    }
                }
        } else {
                turnOnFlashLegacy()
        }
    }

/**
 * Below API 23 the torch needs an open Camera in FLASH_MODE_TORCH with a running preview; that
 * Camera stays in the camera field until turnOffFlashLegacy or releaseTorch frees it.
 */
private fun turnOnFlashLegacy() {
        camera = Camera.open()
        cameraParameters = camera?.parameters
        cameraParameters?.flashMode = Camera.Parameters.FLASH_MODE_TORCH
        camera!!.parameters = cameraParameters
        camera!!.startPreview()
        flashPending = false
        findViewById<AppCompatTextView>(ViewIds.tvFlashStatus).text = getString(R.string.flash_off)
        flashOn = true
}

/**
 * Turns the torch off, sets flashOffDone and then calls checkTestsComplete, which is the only path
 * here that schedules the result screen.
 */
private fun turnOffTorch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
            try {
                cameraManager?.cameraIdList?.get(0)?.let { cameraId ->
                    cameraManager?.setTorchMode(cameraId, false)
                }
                flashOffDone = true
                checkTestsComplete()
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }
        } else {
            turnOffFlashLegacy()
        }
}

private fun turnOffFlashLegacy() {
        // Reuse the camera still held for the torch; opening it a second time fails
        camera = camera ?: Camera.open()
        cameraParameters = camera?.parameters
        cameraParameters?.flashMode = Camera.Parameters.FLASH_MODE_OFF
        camera!!.parameters = cameraParameters
        camera!!.stopPreview()
        // Clearing the field after release keeps releaseTorch from touching a freed camera.
        camera!!.release()
        camera = null
        flashOffDone = true
    checkTestsComplete()
}

private fun bindClickListeners() {
    findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.setOnClickListener(this)
    findViewById<LinearLayout?>(ViewIds.llStartTest)?.setOnClickListener(this)
    findViewById<FloatingActionButton?>(ViewIds.takePicture)?.setOnClickListener(this)
}
/**
 * Persists every camera and flash check as passed, whichever way each stage was reached (a skipped
 * front camera included), then replaces this screen with TestResultActivity.
 */
private fun finishWithResult(activity: CameraTestActivity) {
    // Mark all camera and flash checks as passed
    AppFlags.apply {
        setCameraTested(true)
        setRearCameraPassed(true)
        setFrontCameraPassed(true)
        setFlashPassed(true)
    }

    // Mark both camera steps as tested
    activity.frontCameraTested = true
    activity.rearCameraTested = true
    // Intent to show results and pass the activity name
    val resultIntent = Intent(activity, TestResultActivity::class.java).putExtra("activity name", activity.getString(R.string.camera_test_result))
    activity.startActivity(resultIntent)
    activity.finish()

}

override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    init()
}

/**
 * Reloads the banner ad into the root layout when the base class reports completion.
 */
override fun onComplete() {
    LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rootLayout))
}

override fun onDestroy() {
    super.onDestroy()
    // Turns the torch off if the screen is destroyed while it is still lit.
    releaseTorch()
    handler?.run {
        looper.quitSafely()
        handler = null
    }
}

/**
 * Returns from the live preview to the instruction panel: it stops the preview, sets
 * previewNeedsStart so the next start call opens it again, and rebuilds the stage flags from
 * AppFlags.
 */
private fun stopCameraPreview() {
    findViewById<CameraView?>(ViewIds.cameraView)?.let { cameraView ->
        cameraView.stop()
        previewNeedsStart = true
        restoreStepState()
        findViewById<LinearLayout?>(ViewIds.cameraInfoLayout)?.visibility = View.VISIBLE
    }
}

/**
 * Back has two meanings: while the instruction panel is showing it leaves the activity; during a
 * capture it only cancels the capture and shows the panel again. releaseTorch runs first in both
 * cases.
 */
override fun onBackPressed() {
    releaseTorch()

    val openTestInfo = findViewById<LinearLayout>(ViewIds.cameraInfoLayout).visibility == View.VISIBLE

    if (openTestInfo) {
                findViewById<CameraView?>(ViewIds.cameraView)?.stop()
                super.onBackPressed()
        return
    }

    restoreStepState()
    stopCameraPreview()
}

override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.llStartTest -> runNextStep()
            // start() runs before each capture, so a preview stopped by onPause or by a cancelled
            // capture is opened again for the photo.
            R.id.takePicture -> findViewById<CameraView?>(ViewIds.cameraView)?.run {
                start()
                takePicture()
            }
        }
}

/**
 * Clicks go to onDialogClick, which does nothing, so the dialog only informs the user.
 */
private fun showInfoDialog(title: String, message: String, imageId: Int) = showSaveDialog(this, ::onDialogClick, title, message, imageId)

private fun onDialogClick(view: View) {
}

override fun onPause() {
        super.onPause()
        // The camera is not held in the background; onResume starts the preview again.
        findViewById<CameraView?>(ViewIds.cameraView)?.run {
            stop()
            previewNeedsStart = true
        }
}

/**
 * Restarts the preview only if this class stopped it, which pairs each stop in onPause with one
 * start.
 */
override fun onResume() {
        super.onResume()
        findViewById<CameraView?>(ViewIds.cameraView)?.run {
            if (previewNeedsStart) {
                previewNeedsStart = false
                start()
            }
        }
}

/**
 * If the torch was turned on but the user never turned it off, the flash check is still recorded
 * as passed. cameraManager stays null until turnOnTorch or turnOffTorch fetches it, in which case
 * the API 23 path does nothing.
 */
private fun releaseTorch() {
    if (flashOn && !flashOffDone) {
        AppFlags.setFlashPassed(true)
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        try {
            cameraManager?.setTorchMode(cameraManager?.cameraIdList?.get(0).orEmpty(), false)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    } else {
        // The legacy camera is released only when both it and its parameters were set by a legacy
        // flash method.
        camera?.let { cam ->
            cameraParameters?.let { params ->
                    params.flashMode = Camera.Parameters.FLASH_MODE_OFF
                    cam.parameters = params
                    cam.release()
                    camera = null
            }
        }
    }
}

/**
 * Rebuilds the stage flags from AppFlags after a capture is cancelled; branches are tried in order
 * and only the first match applies. Example: with nothing stored, the third branch sets
 * frontCameraStep and clears frontCameraTested, so the next tap starts the front camera again.
 */
private fun restoreStepState() {
        when {
            AppFlags.isFrontCameraPassed() -> {
                    flashStep = false
                    frontCameraStep = false
                    frontCameraTested = true
                    rearCameraTested = false
            }
            AppFlags.isRearCameraPassed() -> {
                    flashStep = false
                    frontCameraStep = false
                    frontCameraTested = true
                    rearCameraTested = false
                    flashPending = true
            }
            !AppFlags.isFrontCameraPassed() -> {
                    frontCameraTested = false
                    flashStep = false
                    frontCameraStep = true
            }
            !AppFlags.isRearCameraPassed() -> {
                    rearCameraTested = false
                    flashStep = true
                    frontCameraStep = true
            }
        }

}

}
