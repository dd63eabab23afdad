/*
 * Runs a three-step motion check in a fixed order: shake for the accelerometer, then a turn about
 * the Z axis for the gyroscope, then a heading change for the compass. onSensorChanged routes each
 * event by sensor type and by the tested flags stored in AppFlags, so a step is handled only once
 * the steps before it are marked tested, and a reopened activity resumes at the right page. Each
 * handler posts a delayed main-thread callback that sets the flags and swaps in the next page's
 * animation and text. When all three are tested, scheduleFinish opens the result screen after 2 s
 * and closes this activity.
 */
package com.sm.phonecompatibility.activities.phoneTest

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.view.View

import com.common.module.storage.AppPref
import com.sm.phonecompatibility.R

import e3.CompleteListener
import app.util.AppFlags
import app.util.LayoutHelper
import app.util.showSaveDialog
import kotlinx.android.synthetic.main.activity_motion_test.*
import base.BaseActivity
import kotlin.math.abs
import kotlin.math.sqrt

class MotionTestActivity : BaseActivity(), CompleteListener, SensorEventListener, View.OnClickListener {

    /**
     * Smoothed change in acceleration magnitude; each sample decays it by 0.9 and adds the new
     * delta, and a value above 6 counts as a shake.
     */
    private var shakeAcceleration = 0f
    private var lastMagnitude = 0f
    private var previousMagnitude = 0f
    /**
     * Axis values of the last sample that passed the shake and debounce checks, not of the last
     * sample received; used to measure how far the summed axes moved between accepted shakes.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var lastZ = 0f
    private var vibrator: Vibrator? = null
    private var sensorManager: SensorManager? = null
    /**
     * Time of the last accepted shake in epoch ms. Starting at 0 makes the first deltaTime the
     * whole epoch time, so the first shake's speed comes out near zero and cannot pass the 100
     * threshold.
     */
    private var lastShakeTime: Long = 0
    /**
     * Set only when the user confirms the missing-sensor dialog; the page methods skip the dialog
     * once it is true.
     */
    private var compassDialogShown = false
    /**
     * Guards the delayed accelerometer callback: every fast shake in the 3 s before the flag is
     * set posts one, and only the first moves to the gyroscope page.
     */
    private var accelerometerDone = false
    private var gyroscopeDialogShown = false


    /**
     * Null when the device lacks that sensor type; registration is then skipped and, for gyroscope
     * and compass, the page shows a not-supported dialog instead.
     */
    private var accelerometerSensor: Sensor? = null
    private var gyroscopeSensor: Sensor? = null
    private var compassSensor: Sensor? = null

    override fun getLayoutId(): Int? = R.layout.activity_motion_test

    private fun scheduleFinish() {
        // Reached from the compass step; nothing happens until all three tested flags are set.
        if (AppFlags.isAccelerometerTested() && AppFlags.isGyroscopeTested() && AppFlags.isCompassTested()) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (!AppFlags.isGyroscopeWorking()) AppFlags.setGyroscopeWorking(false) else if (AppFlags.isGyroscopeWorking()) AppFlags.setGyroscopeWorking(
                    true
                )

                if (!AppFlags.isCompassWorking()) AppFlags.setCompassWorking(false) else if (AppFlags.isCompassWorking()) AppFlags.setCompassWorking(
                    true
                )

                // Marks the whole motion test and the accelerometer step as tested before the
                // result screen opens.
                AppFlags.setMotionTested(true)
                AppFlags.setAccelerometerTested(true)
                // Left by back during the delay: no result screen.
                if (isFinishing) return@postDelayed

                startActivity(
                    Intent(this@MotionTestActivity, TestResultActivity::class.java).putExtra(
                        "activity name", getString(R.string.motion_test_result)
                    )
                )
                finish()
            }, 2000)
        }
    }


    /**
     * Only the close icon acts; llRootMotion is registered too, but its id matches no branch, so
     * taps on it do nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> onBackPressed()
        }
    }

    /**
     * Reloads the banner into motionLayout, the same call init makes on creation.
     */
    override fun onComplete() {
        LayoutHelper.loadBannerAd(this, motionLayout)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun handleAccelerometer(event: SensorEvent) {
        // 1) Record new gravity vector & magnitude
        val (x, y, z) = event.values
        // At rest this is near gravity, which is why lastMagnitude starts at GRAVITY_EARTH instead
        // of 0, so the first sample gives no false jump.
        val gravityMag = sqrt(x * x + y * y + z * z)

        // 2) Compute magnitude delta
        val magnitudeDelta = gravityMag - lastMagnitude
        previousMagnitude = lastMagnitude
        lastMagnitude = gravityMag

        // 3) Exponential low-pass on the delta to smooth quick bumps
        shakeAcceleration = shakeAcceleration * 0.9f + magnitudeDelta

        // Example: from rest at 9.81, a sample of 17 gives a delta of about 7.2; with
        // shakeAcceleration near 0 the sum is 7.2, above 6. A slow drift keeps decaying by 0.9 per
        // sample and stays under.
        if (shakeAcceleration > 6) {
            val now = System.currentTimeMillis()
            if (now - lastShakeTime > 100) { // debounce
                val deltaTime = now - lastShakeTime
                lastShakeTime = now

                // 4) Vibrate feedback
                vibrator?.vibrate(500)

                // 5) Speed of the change summed over all axes
                val dx = abs(x + y + z - lastX - lastY - lastZ)
                // Axis-sum change per ms scaled by 10,000: a change of 3 over 200 ms gives 150 and
                // passes, the same change over 400 ms gives 75 and does not.
                val speed = (dx / deltaTime) * 10_000
                if (speed > 100) {
                    // Each fast shake posts its own 3 s callback, and shakes keep being handled
                    // until the flag is set inside it; accelerometerDone lets only the first
                    // switch pages.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!accelerometerDone) {
                            AppFlags.setAccelerometerTested(true)

                            accelerometerDone = true
                            showGyroscopePage()
                        }

                    }, 3000)
                }

                // record this sample for next delta
                lastX = x
                lastY = y
                lastZ = z
            }
        }
    }

    private fun handleGyroscope(event: SensorEvent) {
        val rotZ = event.values[2]                 // rotation about the device’s Z-axis

        // Gyroscope values are in rad/s, so any turn about Z faster than 0.5 counts. Every such
        // event in the 3 s before the flag is set posts another callback; only the first one
        // moves on to the compass.
        if (rotZ > 0.5f || rotZ < -0.5f) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (AppFlags.isGyroscopeTested()) return@postDelayed
                AppFlags.setGyroscopeWorking(true)
                AppFlags.setGyroscopeTested(true)

                showCompassPage()
            }, 3000)

        }
    }

    private fun setUpClickListeners() {
        ivEnd?.setOnClickListener(this)
        llRootMotion?.setOnClickListener(this)
    }

    /**
     * Called from setUpToolbar during onCreate and again from onResume, pairing with the
     * unregister in onPause and onDestroy. The lookups also fill the sensor fields that the page
     * methods test for null.
     */
    private fun registerSensors() {
        accelerometerSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        gyroscopeSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        // TYPE_ORIENTATION reports azimuth in degrees in values[0], which handleCompass compares.
        compassSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        accelerometerSensor?.let {
            sensorManager?.registerListener(
                this,
                sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }

        gyroscopeSensor?.let {
            sensorManager?.registerListener(
                this,
                sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }

        compassSensor?.let {
            sensorManager?.registerListener(
                this,
                sensorManager?.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }


    }

    private fun showGyroscopePage() {
        lottieAccMotionTest.visibility = View.INVISIBLE
        lottieGyMotionTest.visibility = View.VISIBLE
        mainTxt.text = getString(R.string.gyroscope)
        commonTxt.text = getString(R.string.gyroscope_preview)

        // Without a gyroscope the step cannot pass by motion, so confirming the dialog marks it
        // tested, leaves the working flag unset and moves on to the compass.
        if (gyroscopeSensor == null && !gyroscopeDialogShown) {
            showSaveDialog(this@MotionTestActivity,
                { _ ->
                    AppFlags.setGyroscopeTested(true)
                    gyroscopeDialogShown = true
                    showCompassPage()
                },
                getString(R.string.info),
                getString(R.string.gyro_sensor_is_not_supported),
                R.drawable.ic_phone_test
            )
        }
    }

    private fun init() {
        LayoutHelper.loadBannerAd(this, motionLayout)
        setUpClickListeners()
        setUpToolbar()
    }

    private fun showCompassPage() {
        lottieAccMotionTest.visibility = View.INVISIBLE
        lottieGyMotionTest.visibility = View.INVISIBLE
        lottieCompassMotionTest.visibility = View.VISIBLE
        mainTxt.text = getString(R.string.compass)
        commonTxt.text = getString(R.string.compass_preview)
        // Same fallback for a missing orientation sensor; confirming goes straight to
        // scheduleFinish, which by then sees all three tested flags.
        if (compassSensor == null && !compassDialogShown) {
            showSaveDialog(this@MotionTestActivity,
                { _ ->
                    AppFlags.setCompassTested(true)

                    compassDialogShown = true
                    scheduleFinish()
                },
                getString(R.string.info),
                getString(R.string.compass_sensor_is_not_supported),
                R.drawable.ic_phone_test
            )
        }
    }

    private var compassDone = false
    private fun handleCompass(event: SensorEvent) {
        // Both readings come from this same event object. The second is taken 2 s later, and
        // completion needs the first to exceed it by at least 50 degrees.
        val startYaw = event.values[0]
        Handler(Looper.getMainLooper()).postDelayed({
            // Example: 120 then 65 passes with 55; 65 then 120 gives -55 and fails, and a wrap
            // from 10 to 340 gives -330, so only a heading that decreases counts.
            val cur = event.values[0]
            // compassDone keeps repeated compass callbacks from calling scheduleFinish more than
            // once.
            if (startYaw - cur >= 50 && !compassDone) {
                compassDone = true
                AppFlags.setCompassWorking(true)
                AppFlags.setCompassTested(true)
                scheduleFinish()
            }
        }, 2000)

    }

    private fun setUpToolbar() {
        tvToolbarTitle?.text = getString(R.string.motion_test)
        ivEnd?.visibility = View.VISIBLE

        // A change_mode of 0 selects the light animation files; any other value uses the default
        // set.
        var mode = AppPref.getInstance().sharedPreferences.getInt("change_mode", 0)
        if (mode == 0) {
            lottieAccMotionTest.setAnimation("accelerometer_light.json")
            lottieGyMotionTest.setAnimation("gyroscope_light.json")
            lottieCompassMotionTest.setAnimation("compass_light.json")
        } else {
            lottieAccMotionTest.setAnimation("accelerometer.json")
            lottieGyMotionTest.setAnimation("gyroscope.json")
            lottieCompassMotionTest.setAnimation("compass.json")
        }

        // Sensor and vibrator setup lives here, so setUpToolbar must run before any sensor event
        // is handled.
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        shakeAcceleration = 0.0f
        lastMagnitude = SensorManager.GRAVITY_EARTH
        previousMagnitude = SensorManager.GRAVITY_EARTH
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        registerSensors()

        // Resumes at the page for the first untested step using the persisted flags; with none
        // set, the accelerometer page stays as laid out.
        if (AppFlags.isAccelerometerTested() && !AppFlags.isGyroscopeTested() && !AppFlags.isCompassTested()) showGyroscopePage()
        else if (AppFlags.isAccelerometerTested() && AppFlags.isGyroscopeTested() && !AppFlags.isCompassTested()) showCompassPage()
    }


    override fun onDestroy() {
        super.onDestroy()
        sensorManager?.unregisterListener(this)
    }

    /**
     * Stops sensor callbacks while paused; onResume registers them again. Delayed callbacks
     * already posted still run.
     */
    override fun onPause() {
        super.onPause()
        sensorManager?.unregisterListener(this)
    }

    override fun onResume() {
        super.onResume()
        registerSensors()
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // Each branch needs the earlier steps tested and its own untested, so events from a sensor
        // are ignored outside its step.
        if (event?.sensor?.type == Sensor.TYPE_ACCELEROMETER && !AppFlags.isAccelerometerTested()) {
            handleAccelerometer(event ?: return)
        }
        if (event?.sensor?.type == Sensor.TYPE_GYROSCOPE && AppFlags.isAccelerometerTested() && !AppFlags.isGyroscopeTested()) {
            handleGyroscope(event ?: return)
        }
        if (event?.sensor?.type == Sensor.TYPE_ORIENTATION && AppFlags.isAccelerometerTested() && AppFlags.isGyroscopeTested() && !AppFlags.isCompassTested()) {
            handleCompass(event ?: return)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    /**
     * Returns this activity, whose onComplete loads the banner.
     */
    override fun getCompleteListener(): CompleteListener {
        return this
    }
}
