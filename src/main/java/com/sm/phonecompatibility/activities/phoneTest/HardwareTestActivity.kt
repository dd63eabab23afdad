/*
 * Runs a staged hardware check (vibration, fingerprint, light sensor, then proximity) and stores
 * each stage's tested and passed state in AppFlags, so every stage is gated by the flags of the
 * ones before it and a relaunch resumes at the first unfinished stage. Vibration is counted by
 * button taps while the ringer is in vibrate mode, and a one-second poll on the main looper moves
 * on to the FingerLock fingerprint scan once two taps are seen. A fingerprint success, or the
 * dialog shown on a fingerprint error, registers the light and proximity listeners, and
 * onSensorChanged marks those two stages in order. When all four tested flags are set, a single
 * delayed runnable writes the final flags and opens TestResultActivity.
 */
package com.sm.phonecompatibility.activities.phoneTest

import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.airbnb.lottie.LottieAnimationView
import com.aitorvs.android.fingerlock.FingerLock
import com.aitorvs.android.fingerlock.FingerLockManager
import com.aitorvs.android.fingerlock.FingerLockResultCallback
import com.common.module.storage.AppPref
import com.sm.phonecompatibility.R

import app.util.AppFlags
import app.util.LayoutHelper
import app.util.showSaveDialog
import app.util.showTwoOptionsDialog
import app.util.showTwoOptionsIconDialog

import e3.CompleteListener
import base.BaseActivity

/**
 * Acts as its own FingerLock callback, sensor listener, click listener and base-activity complete
 * listener, so every stage transition runs on the main thread inside this instance.
 */
class HardwareTestActivity : BaseActivity(),
                             FingerLockResultCallback,
                             SensorEventListener,
                             CompleteListener,
    View.OnClickListener {

    /**
     * Assigned in init, which runs from onCreate before the first onResume, so the listener
     * registration in onResume already sees it.
     */
    private var sensorManager: SensorManager? = null
    /**
     * All three handlers use the main looper, so posted runnables never run at the same time as
     * the sensor or FingerLock callbacks that read the same flags.
     */
    private val lightHandler = Handler(Looper.getMainLooper())

    private val proximityHandler = Handler(Looper.getMainLooper())
    private val finishHandler = Handler(Looper.getMainLooper())
    /**
     * The runnables are held as fields so that onBackPressed can remove the exact instances that
     * were posted.
     */
    private val finishRunnable = Runnable { finishTestAndShowResult() }
    private val showProximityRunnable = Runnable { showProximitySensor() }
    private val restartRunnable = Runnable { restartSensorCheck() }

    // Light sensor vars
    private var maxLightValue = 0f

    // Notification policy
    private val settingsRequestCode = 2890

    /**
     * Created in init and used only for the vibration poll loop that onResume starts.
     */
    private var pollHandler: Handler? = null
    private var pollRunnable: Runnable? = null
    /**
     * Starts scanning only through onFingerLockReady, and only while the fingerprint stage is the
     * current one.
     */
    private var fingerLockManager: FingerLockManager? = null

    /**
     * Guards finishRunnable so it is posted at most once. Several paths call checkAndScheduleFinish
     * after every flag is set.
     */
    private var finishScheduled = false

    /**
     * Set by any FingerLock error; startFingerprintTest then shows the "not supported" dialog
     * instead of playing the fingerprint animation.
     */
    private var fingerprintError = false

    /**
     * Each tap on the start button adds one; the poll loop needs 2 and onBackPressed accepts 1.
     */
    private var vibrationCount = 0 // number of vibrations performed

    override fun getLayoutId(): Int? {
        return R.layout.activity_hardware_test
    }

    override fun getCompleteListener(): CompleteListener {
        return this
    }

    /**
     * Leaving after at least one vibration still records the vibration stage as tested, so the
     * next launch starts at the fingerprint step.
     */
    override fun onBackPressed() {
        if (!AppFlags.isVibrationTested()) {
            if (vibrationCount >= 1) {
                AppFlags.setVibrationTested(true)
            }
        }
        // clean up any pending runnables
        try {
            // Removing these stops delayed work from firing after the screen closes; for example,
            // finishRunnable would otherwise start TestResultActivity from a finished activity.
            pollRunnable?.let {
                pollHandler?.removeCallbacks(it)
            }
            lightHandler.removeCallbacks(showProximityRunnable)
            proximityHandler.removeCallbacks(restartRunnable)
            finishHandler.removeCallbacks(finishRunnable)
        } catch (e: Exception) {
        }
        super.onBackPressed()
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onResume() {
        super.onResume()
        // Only the light sensor is registered here; the proximity sensor is added by
        // showSensorPreview or registerSensors once the earlier stages are done.
        sensorManager?.registerListener(
            this,
            sensorManager?.getDefaultSensor(Sensor.TYPE_LIGHT),
            SensorManager.SENSOR_DELAY_NORMAL
        )
        if (!AppFlags.isVibrationTested()) {
            // A new poll loop is built on every resume while vibration is untested, and onPause
            // removes it, so at most one loop runs at a time.
            pollRunnable = object : Runnable {
                override fun run() {
                    // For example, two taps within a second are seen at the next tick;
                    // resetFingerprintStep does not repost, which ends the loop.
                    if (vibrationCount >= 2) {
                        // enough vibrations: stop polling and move on to the fingerprint step
                        resetFingerprintStep()
                    } else {
                        pollHandler?.postDelayed(this, 1000)
                    }
                }
            }
            pollHandler?.postDelayed(pollRunnable!!, 1000)
        }
    }

    override fun onPause() {
        super.onPause()
        // Removes every sensor this listener holds, including proximity.
        sensorManager?.unregisterListener(this)
        // onResume posts a new poll loop, so this one stops here.
        pollRunnable?.let { pollHandler?.removeCallbacks(it) }
    }


    override fun onSensorChanged(event: SensorEvent?) {
        // LIGHT
        if (AppFlags.isFingerprintTested() && AppFlags.isVibrationTested() && !AppFlags.isLightSensorTested()) {
            val lightSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_LIGHT)
            if (lightSensor != null) {
                val isLight = event?.sensor?.type == Sensor.TYPE_LIGHT
                if (isLight) handleLightSensor(event!!)
            } else {
                AppFlags.setLightSensorTested(true)
            }
        }
        // PROXIMITY
        if (AppFlags.isFingerprintTested() && AppFlags.isVibrationTested() && AppFlags.isLightSensorTested() && !AppFlags.isProximityTested()) {
            // A device without a proximity sensor reaches the else branch on any other event, such
            // as a light reading. It is recorded as not passed, and the finish check runs after 5
            // seconds.
            val isProx = event?.sensor?.type == Sensor.TYPE_PROXIMITY
            if (isProx) {
                handleProximitySensor(event!!)
            } else if (sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null) {
                // no proximity → skip & wait
                AppFlags.setProximityPassed(false)
                proximityHandler.postDelayed(restartRunnable, 5000)
                AppFlags.setProximityTested(true)
            }
        }
    }

    /**
     * maxLightValue starts at 0, so the first reading above 0 passes; for example, 12.5 lux passes
     * and schedules the proximity preview after 3 seconds. Because the tested flag is then set,
     * onSensorChanged stops routing light events here.
     */
    private fun handleLightSensor(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_LIGHT) {
            val lightValue = event.values[0]
            if (lightValue > maxLightValue) {
                maxLightValue = lightValue
                AppFlags.setLightSensorPassed(true)
                AppFlags.setLightSensorTested(true)
                lightHandler.postDelayed(showProximityRunnable, 3000)
            }
        }
    }

    private fun handleProximitySensor(event: SensorEvent) {
        val distance = event.values[0]
        // A reading from -4 to 4 passes. For example, 0 (covered) passes and 5 is ignored, which
        // leaves the stage waiting for a closer reading.
        if (distance >= -PROXIMITY_THRESHOLD && distance <= PROXIMITY_THRESHOLD) {
            AppFlags.setProximityPassed(true)
            // The finish check runs 2 seconds later; the tested flag set on the next line is in
            // place by then because both run on the main thread.
            proximityHandler.postDelayed(restartRunnable, 2000)
            AppFlags.setProximityTested(true)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onClick(view: View?) {
        when (view?.id) {
            // The start button vibrates only when the ringer is already in vibrate mode; otherwise
            // the dialog offers to switch modes or leave.
            R.id.llStartTest -> {
                if (isVibrateMode()) {
                    vibrateDevice()
                } else {
                    showVibrationModeDialog()
                }
            }
            R.id.ivEnd        -> {
                onBackPressed()
            }
        }
    }

    /**
     * Reloads the banner into the same container that init fills.
     */
    override fun onComplete() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(R.id.container))
    }

    /**
     * Hiding the start button here also stops further vibration taps from being counted.
     */
    private fun showFingerprintPrompt() {
        findViewById<LottieAnimationView>(R.id.vibrationLottieAnimationView)
            .visibility = View.INVISIBLE
        findViewById<LottieAnimationView>(R.id.fingerprintLottieAnimationView)
            .visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvTestName)
            .text = getString(R.string.fingerprint)
        findViewById<AppCompatTextView>(R.id.tvMessage)
            .apply {
                visibility = View.VISIBLE
                text = getString(R.string.place_your_finger_on_fingerprint_sensor)
            }
        findViewById<LinearLayout>(R.id.llStartTest).visibility = View.GONE
    }

    private fun showSensorPreview() {
        // Proximity is registered only once the light stage is marked, so proximity events cannot
        // arrive during the light stage. Both the light and proximity previews reuse the
        // light-sensor animation.
        if (AppFlags.isLightSensorTested()) sensorManager?.registerListener(
            this,
            sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY),
            SensorManager.SENSOR_DELAY_NORMAL
        )
        findViewById<LottieAnimationView>(R.id.vibrationLottieAnimationView)
            .visibility = View.INVISIBLE
        findViewById<LottieAnimationView>(R.id.fingerprintLottieAnimationView)
            .visibility = View.INVISIBLE
        findViewById<LottieAnimationView>(R.id.lightSensorLottieAnimationView)
            .visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvMessage)
            .apply {
                visibility = View.VISIBLE
                text = getString(R.string.sensor_preview)
            }
        findViewById<LinearLayout>(R.id.llStartTest).visibility = View.GONE
    }

    /**
     * Acts only on the first call. It marks vibration tested before onFingerLockReady so that
     * method's guard lets the scanner start, then shows the fingerprint prompt.
     */
    private fun resetFingerprintStep() {
        if (!AppFlags.isVibrationTested()) {
            vibrationCount = 0
            AppFlags.setVibrationTested(true)
            onFingerLockReady()
            startFingerprintTest()
        }
        // Runs even when vibration was already marked; it schedules nothing unless all four stages
        // are tested.
        checkAndScheduleFinish()
    }

    private fun showVibrationModeDialog() {
        showTwoOptionsIconDialog(
            this@HardwareTestActivity,
            { checkNotificationPolicyAccess(this@HardwareTestActivity, it) },
            { goBack(this@HardwareTestActivity, it) },
            getString(R.string.vibration_mode_is_off),
            getString(R.string.ok),
            getString(R.string.cancel),
            R.drawable.ic_phone_test
        )
    }

    private fun init() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(R.id.container))
        setUpClickListeners()
        setUpToolbar()
        // A change_mode value of 0 selects the light-themed animation assets, and any other value
        // selects the default ones.
        var value = AppPref.getInstance().sharedPreferences
                .getInt("change_mode", 0)
        if (value == 0) {
            findViewById<LottieAnimationView>(R.id.vibrationLottieAnimationView)
                .setAnimation("vibration_light.json")
            findViewById<LottieAnimationView>(R.id.fingerprintLottieAnimationView)
                .setAnimation("fingerprint_light.json")
            findViewById<LottieAnimationView>(R.id.lightSensorLottieAnimationView)
                .setAnimation("light_sensor_light.json")
        } else {
            findViewById<LottieAnimationView>(R.id.vibrationLottieAnimationView)
                .setAnimation("vibration.json")
            findViewById<LottieAnimationView>(R.id.fingerprintLottieAnimationView)
                .setAnimation("fingerprint.json")
            findViewById<LottieAnimationView>(R.id.lightSensorLottieAnimationView)
                .setAnimation("light_sensor.json")
        }
        // The poll handler and sensor manager must exist before onResume, which follows onCreate
        // and uses both.
        pollHandler = Handler(Looper.getMainLooper())
        fingerLockManager = FingerLock.initialize(this, "FingerLockAppKey")
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // Resumes at the first unfinished stage. If vibration is still untested, no branch matches
        // and the screen stays on the vibration layout; if all four are tested, nothing is started
        // here.
        when {
            AppFlags.isVibrationTested() && !AppFlags.isFingerprintTested() && !AppFlags.isLightSensorTested() -> startFingerprintTest()
            AppFlags.isVibrationTested() &&  AppFlags.isFingerprintTested() && !AppFlags.isLightSensorTested() -> {
                findViewById<AppCompatTextView>(R.id.tvTestName)
                    .text = getString(R.string.light_sensor)
                showSensorPreview()
            }
            AppFlags.isVibrationTested() &&  AppFlags.isFingerprintTested() &&  AppFlags.isLightSensorTested() && !AppFlags.isProximityTested() -> {
                findViewById<AppCompatTextView>(R.id.tvTestName)
                    .text = getString(R.string.proximity_sensor)
                showSensorPreview()
            }
        }
    }

    /**
     * When an error has already been reported, the dialog's button skips to the light stage with
     * fingerprint marked tested but not passed.
     */
    private fun startFingerprintTest() {
        showFingerprintPrompt()
        if (!fingerprintError) {
            findViewById<LottieAnimationView>(R.id.fingerprintLottieAnimationView).playAnimation()
        } else if (findViewById<RelativeLayout>(R.id.llFingerLockView) != null) {
            showSaveDialog(
                this@HardwareTestActivity,
                { startLightSensorTest(this@HardwareTestActivity, it) },
                getString(R.string.info),
                getString(R.string.finger_lock_not_supported),
                R.drawable.ic_phone_test
            )
        }
    }

    /**
     * Marks fingerprint tested without marking it passed, then moves the UI to the light stage. On
     * a device with no light sensor, the dialog leads to the proximity prompt.
     */
    private fun startLightSensorTest(activity: HardwareTestActivity, view: View) {
        AppFlags.setFingerprintTested(true)
        activity.registerSensors()
        activity.findViewById<AppCompatTextView>(R.id.tvTestName)
            .text = activity.getString(R.string.light_sensor)
        activity.showSensorPreview()
        activity.checkAndScheduleFinish()

        val lightSensor = activity.sensorManager?.getDefaultSensor(Sensor.TYPE_LIGHT)
        if (lightSensor == null) {
            showSaveDialog(
                activity,
                { showProximityPrompt(activity, it) },
                activity.getString(R.string.info),
                activity.getString(R.string.light_sensor_is_not_supported),
                R.drawable.ic_phone_test
            )
        }
    }

    /**
     * The view parameter is the dialog's clicked view; only the activity is used.
     */
    private fun showProximityPrompt(activity: HardwareTestActivity, view: View) {
        activity.findViewById<AppCompatTextView>(R.id.tvTestName)
            .text = activity.getString(R.string.proximity_sensor)
        activity.showSensorPreview()
    }

    private fun showProximitySensor() {
        findViewById<AppCompatTextView>(R.id.tvTestName)
            .text = getString(R.string.proximity_sensor)
        showSensorPreview()
    }

    private fun restartSensorCheck() {
        checkAndScheduleFinish()
    }

    /**
     * Each when writes a pass flag back with the value it already holds. The lines after it set
     * the hardware, fingerprint, vibration and proximity flags to true, so vibration is recorded
     * as passed whenever this runs.
     */
    private fun finishTestAndShowResult() {
        when {
            !AppFlags.isFingerprintPassed() -> AppFlags.setFingerprintPassed(false)
            AppFlags.isFingerprintPassed()  -> AppFlags.setFingerprintPassed(true)
        }
        when {
            !AppFlags.isLightSensorPassed() -> AppFlags.setLightSensorPassed(false)
            AppFlags.isLightSensorPassed()  -> AppFlags.setLightSensorPassed(true)
        }
        when {
            !AppFlags.isProximityPassed() -> AppFlags.setProximityPassed(false)
            AppFlags.isProximityPassed()  -> AppFlags.setProximityPassed(true)
        }
        AppFlags.setHardwareTested(true)
        AppFlags.setFingerprintTested(true); AppFlags.setVibrationPassed(true); AppFlags.setVibrationTested(true); AppFlags.setProximityTested(true)
        // The extra under "activity name" carries the title string for the result screen.
        Intent(this@HardwareTestActivity, TestResultActivity::class.java).apply {
            putExtra("activity name", getString(R.string.hardware_test_result))
        }.also { startActivity(it) }
        finish()
    }

    /**
     * finishScheduled is never cleared, so whichever path first finds all four flags set posts the
     * finish exactly once per instance, 600 ms later.
     */
    private fun checkAndScheduleFinish() {
        if (AppFlags.isFingerprintTested() && AppFlags.isVibrationTested() && AppFlags.isLightSensorTested() && AppFlags.isProximityTested() && !finishScheduled) {
            finishScheduled = true
            finishHandler.postDelayed(finishRunnable, 600)
        }
    }

    private fun vibrateDevice() {
        // Each call gives one 500 ms pulse and counts one vibration, whether or not the device has
        // a vibrator.
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(500)
        vibrationCount++
    }

    private fun isVibrateMode(): Boolean {
        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
        return audio.ringerMode == AudioManager.RINGER_MODE_VIBRATE
    }

    /**
     * Called only after notification policy access is confirmed on Android M and later, or
     * directly on older versions.
     */
    private fun setVibrateMode() {
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
    }

    /**
     * Its guard checks fingerprint passed rather than fingerprint tested, so the scanner also
     * starts when the activity resumes at the fingerprint stage after a failed earlier run.
     */
    override fun onFingerLockReady() {
        if (AppFlags.isVibrationTested() && !AppFlags.isFingerprintPassed() && !AppFlags.isLightSensorTested() && !AppFlags.isProximityTested()) fingerLockManager?.start()
    }

    /**
     * The error flag is set before the stage check, so it affects later calls to
     * startFingerprintTest even when the error arrives outside the fingerprint stage.
     */
    override fun onFingerLockError(errorCode: Int, throwable: Exception) {
        fingerprintError = true
        if (AppFlags.isVibrationTested() && !AppFlags.isFingerprintPassed() && !AppFlags.isLightSensorTested() && !AppFlags.isProximityTested()) {
            when (errorCode) {
                // These codes keep the user on the fingerprint stage with the error text shown;
                // codes not listed here change nothing on screen.
                1, 2, 3, 5, 6 -> {
                    findViewById<RelativeLayout>(R.id.llFingerLockView)?.visibility = View.VISIBLE
                    findViewById<AppCompatTextView>(R.id.tvMessage)?.apply {
                        text = getString(R.string.status_error, throwable.message)
                    }
                }

                // fingerprint not supported on this device
                0 -> {
                    if (findViewById<RelativeLayout>(R.id.llFingerLockView) != null) {
                        findViewById<LinearLayout>(R.id.llStartTest).visibility = View.GONE
                        showSaveDialog(
                            this@HardwareTestActivity,
                            { continueWithoutFingerprint(this@HardwareTestActivity, it) },
                            getString(R.string.info),
                            getString(R.string.finger_lock_not_supported),
                            R.drawable.ic_phone_test
                        )
                    }
                }
            }
        }
    }

    /**
     * Same transition as startLightSensorTest, minus the check for a missing light sensor;
     * fingerprint is marked tested but not passed.
     */
    private fun continueWithoutFingerprint(activity: HardwareTestActivity, view: View) {
        AppFlags.setFingerprintTested(true)
        activity.registerSensors()
        activity.findViewById<AppCompatTextView>(R.id.tvTestName)
            .text = activity.getString(R.string.light_sensor)
        activity.showSensorPreview()
        activity.checkAndScheduleFinish()
    }

    /**
     * The stage guard drops late or repeated successes once fingerprint has passed or a later
     * stage has started.
     */
    override fun onFingerLockAuthenticationSucceeded() {
        if (AppFlags.isVibrationTested() && !AppFlags.isFingerprintPassed() && !AppFlags.isLightSensorTested() && !AppFlags.isProximityTested()) {
            if (findViewById<AppCompatTextView>(R.id.tvMessage) != null) {
                findViewById<AppCompatTextView>(R.id.tvMessage)
                    .setText(R.string.fingerprint_matched)
            }
            // Both flags must be set before registerSensors, because onSensorChanged ignores light
            // events until fingerprint is marked tested.
            AppFlags.setFingerprintPassed(true); AppFlags.setFingerprintTested(true)
            registerSensors()
            findViewById<AppCompatTextView>(R.id.tvTestName)
                .text = getString(R.string.light_sensor)
            showSensorPreview()
            checkAndScheduleFinish()
        }
    }

    /**
     * Shows a different status text depending on whether the scan is an enrollment.
     */
    override fun onFingerLockScanning(enrollment: Boolean) {
        if (AppFlags.isVibrationTested() && !AppFlags.isFingerprintPassed() && !AppFlags.isLightSensorTested() && !AppFlags.isProximityTested()) {
            findViewById<AppCompatTextView>(R.id.tvMessage)
                .setText(
                    if (enrollment) R.string.status_scanning_new
                    else               R.string.status_scanning
                )
        }
    }

    /**
     * Registers both sensors up front; onSensorChanged's flag checks decide which stage each event
     * can affect.
     */
    private fun registerSensors() {
        sensorManager?.registerListener(
            this,
            sensorManager?.getDefaultSensor(Sensor.TYPE_LIGHT),
            SensorManager.SENSOR_DELAY_NORMAL
        )
        sensorManager?.registerListener(
            this,
            sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY),
            SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    /**
     * On Android M and later, vibrate mode is set only when notification policy access is already
     * granted; otherwise the user is sent to the system settings screen.
     */
    private fun checkNotificationPolicyAccess(
        activity: HardwareTestActivity,
        view: View
    ) {
        val nm = activity
            .getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!nm.isNotificationPolicyAccessGranted) {
                showTwoOptionsDialog(
                    activity,
                    { openNotificationPolicySettings(activity, it) },
                    { ignoreDialogClick(it) },
                    activity.getString(R.string.vibrate_per_msg),
                    activity.getString(R.string.vibrate_per)
                )
            } else {
                activity.setVibrateMode()
            }
        } else {
            activity.setVibrateMode()
        }
    }

    /**
     * Opens the system screen for notification policy access with settingsRequestCode, so the user
     * can grant it and return.
     */
    private fun openNotificationPolicySettings(activity: HardwareTestActivity, view: View) {
        activity.startActivityForResult(
            Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS),
            activity.settingsRequestCode
        )
    }

    private fun ignoreDialogClick(view: View) {
        // no-op
    }

    /**
     * The dialog's cancel option leaves through onBackPressed, which also removes pending
     * runnables and may record vibration.
     */
    private fun goBack(activity: HardwareTestActivity, view: View) {
        activity.onBackPressed()
    }

    companion object {
        /**
         * Half-width of the passing proximity range used in handleProximitySensor.
         */
        private const val PROXIMITY_THRESHOLD = 4
    }

    /**
     * Views are looked up as nullable, so a layout without either view does not crash.
     */
    private fun setUpClickListeners() {
        findViewById<AppCompatImageView?>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout?>(R.id.llStartTest)?.setOnClickListener(this)
    }

    /**
     * The end icon made visible here is the one whose click goes to onBackPressed.
     */
    private fun setUpToolbar() {
        findViewById<AppCompatTextView?>(R.id.tvMain)?.text = getString(R.string.hardware_test)
        findViewById<AppCompatImageView?>(R.id.ivEnd)?.visibility = View.VISIBLE
    }
}
