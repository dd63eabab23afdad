/*
 * Shows the stored outcome of one test category. It picks the category by matching the title
 * passed in the launching intent against string resources, then fills up to four result rows and
 * one summary animation from AppFlags booleans. init runs the ad setup, click wiring, toolbar and
 * result display in that order. showTestResults depends on activityName, which setUpToolbar reads
 * from the intent, so the toolbar step must come first. Each row goes through setTestItem, which
 * maps a boolean to a success or failure Lottie asset, and both the close icon and the done button
 * leave through onBackPressed.
 */
package com.sm.phonecompatibility.activities.phoneTest

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.util.AppFlags
import app.util.LayoutHelper
import com.airbnb.lottie.LottieAnimationView
import com.sm.phonecompatibility.R
import e3.CompleteListener
import ids.ViewIds
import base.BaseActivity

/**
 * Implements CompleteListener and returns itself from getCompleteListener, so completion callbacks
 * arrive in onComplete of this activity.
 */
class TestResultActivity : BaseActivity(), CompleteListener, View.OnClickListener {

    /**
     * Holds the title from the intent extra "activity name". It stays null when the extra is
     * absent; then no branch of showTestResults matches and every row keeps its layout defaults.
     */
    private var activityName: String? = null

    override fun getCompleteListener(): CompleteListener {
        return this
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_test_result
    }

    private fun init() {
        // Both ads are requested before any result is drawn. The banner goes into the rlTestFull
        // container, which onComplete loads into again.
        LayoutHelper.loadInterstitialAd(this)
        LayoutHelper.loadBannerAd(this, findViewById((ViewIds.rlTestFull)))
        // Alternates between showing and skipping on each visit
        if (!AppFlags.isFirstRunShown()) {
            // Example: the flag is false on entry, so the ad is shown and the flag becomes true;
            // on the next entry the flag is true, so there is no ad and the flag is reset to
            // false.
            LayoutHelper.showInterstitialAd(this)
            AppFlags.setFirstRunShown(true)
        } else {
            AppFlags.setFirstRunShown(false)
        }
        setUpClickListeners()
        // Must run before showTestResults, because that method compares the activityName this call
        // assigns.
        setUpToolbar()
        showTestResults()
    }

    private fun setUpClickListeners() {
        // The ?. calls skip wiring when a view is missing instead of throwing.
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llDoneTest)?.setOnClickListener(this)
    }

    private fun setUpToolbar() {
        val extras: Bundle? = intent.extras
        // The key must match exactly. A null Bundle and a missing key both leave activityName
        // null.
        activityName = extras?.getString("activity name", null)
        findViewById<AppCompatTextView>(ViewIds.tvToolTitle)?.text = activityName
        // The end icon is made visible because it is one of the two exit controls handled in
        // onClick.
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE

    }

    override fun onClick(view: View?) {
        // Both ids lead to the same exit, so the result screen has no other action. Any other view
        // id is ignored.
        when (view?.id) {
            R.id.ivEnd -> {
                onBackPressed()
            }

            R.id.llDoneTest -> {
                onBackPressed()
            }
        }
    }

    private fun showTestResults() {
        // The category is chosen by comparing the full title with localized string resources, so
        // the sender must pass exactly one of these strings in the current locale.
        if (activityName == getString(R.string.camera_test_result)) {
            // Each category is gated by its own tested flag; when it is false, nothing in the
            // result area is changed. Rows pair tvTestN with viewV(N+1), so row 1 uses viewV2 and
            // row 4 uses viewV5.
            if (AppFlags.isCameraTested()) {
                var test1 = getString(R.string.front_camera)
                var animV1 = findViewById<LottieAnimationView>(ViewIds.viewV2)
                var status = AppFlags.isFrontCameraPassed()
                setTestItem(findViewById(ViewIds.tvTest1), test1, animV1, status)

                var test2 = getString(R.string.rear_camera)
                var animV2 = findViewById<LottieAnimationView>(ViewIds.viewV3)
                status = AppFlags.isRearCameraPassed()
                setTestItem(findViewById(ViewIds.tvTest2), test2, animV2, status)

                var test3 = getString(R.string.flash)
                var animV3 = findViewById<LottieAnimationView>(ViewIds.viewV4)
                status = AppFlags.isFlashPassed()
                setTestItem(findViewById(ViewIds.tvTest3), test3, animV3, status)

                // The summary passes only if every row in this category passed. Example: front
                // true, rear true and flash false give rows success, success, failed and a failed
                // summary.
                if (AppFlags.isFrontCameraPassed() && AppFlags.isRearCameraPassed() && AppFlags.isFlashPassed()) {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_success.json")
                } else {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_failed.json")
                }
            }
        }
        // Sound
        else if (activityName == getString(R.string.sound_test_result)) {
            if (AppFlags.isSoundTested()) {
                // Sound has only two items, so viewTwo and llT3 are removed and tvTest3 is never
                // written.
                findViewById<View>(ViewIds.viewTwo).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.llT3).visibility = View.GONE
                var test1 = getString(R.string.speaker)
                var animV1 = findViewById<LottieAnimationView>(ViewIds.viewV2)
                var status = AppFlags.isSpeakerTested()
                setTestItem(findViewById(ViewIds.tvTest1), test1, animV1, status)

                var test2 = getString(R.string.microphone)
                var animV2 = findViewById<LottieAnimationView>(ViewIds.viewV3)
                status = AppFlags.isMicrophoneTested()
                setTestItem(findViewById(ViewIds.tvTest2), test2, animV2, status)

                if (AppFlags.isSpeakerTested() && AppFlags.isMicrophoneTested()) {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_success.json")
                } else {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_failed.json")
                }
            }
        }
        //port
        else if (activityName == getString(R.string.port_test_result)) {
            if (AppFlags.isPortsTested()) {
                // Uses the same two-row arrangement as the sound branch, hiding viewTwo and llT3.
                findViewById<View>(ViewIds.viewTwo).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.llT3).visibility = View.GONE
                var test1 = getString(R.string.usb_host)
                var animV1 = findViewById<LottieAnimationView>(ViewIds.viewV2)
                var status = AppFlags.isChargingPortTested()
                setTestItem(findViewById(ViewIds.tvTest1), test1, animV1, status)

                var test2 = getString(R.string.handsfree)
                var animV2 = findViewById<LottieAnimationView>(ViewIds.viewV3)
                status = AppFlags.isHeadsetPortTested()
                setTestItem(findViewById(ViewIds.tvTest2), test2, animV2, status)

                if (AppFlags.isChargingPortTested() && AppFlags.isHeadsetPortTested()) {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_success.json")
                } else {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_failed.json")
                }
            }
        }
        //Screen
        else if (activityName == getString(R.string.Screen_test_result)) {
            if (AppFlags.isScreenTested()) {
                // Uses the same two-row arrangement, with touch and brightness filling rows 1 and
                // 2.
                findViewById<View>(ViewIds.viewTwo).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.llT3).visibility = View.GONE
                var test1 = getString(R.string.touch_screen)
                var animV1 = findViewById<LottieAnimationView>(ViewIds.viewV2)
                var status = AppFlags.isTouchScreenWorking()
                setTestItem(findViewById(ViewIds.tvTest1), test1, animV1, status)

                var test2 = getString(R.string.brightness_only)
                var animV2 = findViewById<LottieAnimationView>(ViewIds.viewV3)
                status = AppFlags.isBrightnessTested()

                setTestItem(findViewById(ViewIds.tvTest2), test2, animV2, status)

                if (AppFlags.isTouchScreenWorking() && AppFlags.isBrightnessTested()) {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_success.json")
                } else {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_failed.json")
                }
            }
        }
        //Sensor
        else if (activityName == getString(R.string.Sensor_test_result)) {
            if (AppFlags.isSensorTested()) {
                // There are three items here, so only viewThree and llT4 are hidden and rows 1 to
                // 3 are filled.
                findViewById<View>(ViewIds.viewThree).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.llT4).visibility = View.GONE
                var test1 = getString(R.string.volume_up_button)
                var animV1 = findViewById<LottieAnimationView>(ViewIds.viewV2)
                var status = AppFlags.isVolumeUpTested()
                setTestItem(findViewById(ViewIds.tvTest1), test1, animV1, status)

                var test2 = getString(R.string.volume_down_button)
                var animV2 = findViewById<LottieAnimationView>(ViewIds.viewV3)
                status = AppFlags.isVolumeDownTested()
                setTestItem(findViewById(ViewIds.tvTest2), test2, animV2, status)

                var test3 = getString(R.string.power_btn)
                var animV3 = findViewById<LottieAnimationView>(ViewIds.viewV4)
                status = AppFlags.isPowerButtonTested()
                setTestItem(findViewById(ViewIds.tvTest3), test3, animV3, status)

                if (AppFlags.isVolumeUpTested() && AppFlags.isVolumeDownTested() && AppFlags.isPowerButtonTested()) {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_success.json")
                } else {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_failed.json")
                }
            }
        }

        //hardware test
        else if (activityName == getString(R.string.hardware_test_result)) {
            if (AppFlags.isHardwareTested()) {
                // Hardware is the only category that sets viewThree and llT4 to VISIBLE, because
                // it fills a fourth row from tvTest4 and viewV5.
                findViewById<View>(ViewIds.viewThree).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.llT4).visibility = View.VISIBLE
                var test1 = getString(R.string.vibration)
                var animV1 = findViewById<LottieAnimationView>(ViewIds.viewV2)
                var status = AppFlags.isVibrationPassed()
                setTestItem(findViewById(ViewIds.tvTest1), test1, animV1, status)

                var test2 = getString(R.string.fingerprint)
                var animV2 = findViewById<LottieAnimationView>(ViewIds.viewV3)
                status = AppFlags.isFingerprintPassed()
                setTestItem(findViewById(ViewIds.tvTest2), test2, animV2, status)

                var test3 = getString(R.string.light_sensor)
                var animV3 = findViewById<LottieAnimationView>(ViewIds.viewV4)
                status = AppFlags.isLightSensorPassed()
                setTestItem(findViewById(ViewIds.tvTest3), test3, animV3, status)

                var test4 = getString(R.string.proximity_sensor)
                var animV4 = findViewById<LottieAnimationView>(ViewIds.viewV5)
                status = AppFlags.isProximityPassed()
                setTestItem(findViewById(ViewIds.tvTest4), test4, animV4, status)

                // All four flags must be true for the success summary; one false item turns the
                // summary to failure.
                if (AppFlags.isVibrationPassed() && AppFlags.isFingerprintPassed() && AppFlags.isLightSensorPassed() && AppFlags.isProximityPassed()) {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_success.json")
                } else {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_failed.json")
                }
            }
        } else if (activityName == getString(R.string.motion_test_result)) {
            if (AppFlags.isMotionTested()) {
                // The motion, camera and connectivity branches do not change the visibility of the
                // third- or fourth-row views, so those rows appear as the layout defines them.
                var test1 = getString(R.string.accelerometer)
                var animV1 = findViewById<LottieAnimationView>(ViewIds.viewV2)
                var status = AppFlags.isAccelerometerTested()
                setTestItem(findViewById(ViewIds.tvTest1), test1, animV1, status)

                var test2 = getString(R.string.gyroscope)
                var animV2 = findViewById<LottieAnimationView>(ViewIds.viewV3)
                status = AppFlags.isGyroscopeWorking()
                setTestItem(findViewById(ViewIds.tvTest2), test2, animV2, status)

                var test3 = getString(R.string.compass)
                var animV3 = findViewById<LottieAnimationView>(ViewIds.viewV4)
                status = AppFlags.isCompassWorking()
                setTestItem(findViewById(ViewIds.tvTest3), test3, animV3, status)

                if (AppFlags.isAccelerometerTested() && AppFlags.isGyroscopeWorking() && AppFlags.isCompassWorking()) {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_success.json")
                } else {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_failed.json")
                }
            }
        } else if (activityName == getString(R.string.display_test_result)) {
            if (AppFlags.isDisplayTested()) {
                // Display fills only row 2. Row 1 is hidden with GONE, viewTwo with INVISIBLE so
                // it still takes up its space, and row 3 with GONE.
                findViewById<View>(ViewIds.viewT1).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.llT1).visibility = View.GONE
                findViewById<View>(ViewIds.viewTwo).visibility = View.INVISIBLE
                findViewById<LinearLayout>(ViewIds.llT3).visibility = View.GONE

                var test2 = getString(R.string.magnifier)
                var animV2 = findViewById<LottieAnimationView>(ViewIds.viewV3)
                var status = AppFlags.isMagnifierWorking()
                setTestItem(findViewById(ViewIds.tvTest2), test2, animV2, status)

                // With a single item, the summary mirrors the magnifier flag.
                if (AppFlags.isMagnifierWorking()) {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_success.json")
                } else {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_failed.json")
                }
            }
        } else if (activityName == getString(R.string.connectivity_test_result)) {
            if (AppFlags.isConnectivityTested()) {
                var test1 = getString(R.string.wifi)
                var animV1 = findViewById<LottieAnimationView>(ViewIds.viewV2)
                // The Wi-Fi row shows isWifiTested, and the same flag feeds the summary below.
                var status = AppFlags.isWifiTested()
                setTestItem(findViewById(ViewIds.tvTest1), test1, animV1, status)

                var test2 = getString(R.string.bluetooth)
                var animV2 = findViewById<LottieAnimationView>(ViewIds.viewV3)
                status = AppFlags.isBluetoothTested()
                setTestItem(findViewById(ViewIds.tvTest2), test2, animV2, status)

                var test3 = getString(R.string.gps)
                var animV3 = findViewById<LottieAnimationView>(ViewIds.viewV4)
                status = AppFlags.isGpsWorking()
                setTestItem(findViewById(ViewIds.tvTest3), test3, animV3, status)

                if (AppFlags.isWifiTested() && AppFlags.isBluetoothTested() && AppFlags.isGpsWorking()) {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_success.json")
                } else {
                    findViewById<LottieAnimationView>(ViewIds.viewRes)
                        .setAnimation("process_failed.json")
                }
            }
        }

    }

    // Function to set up each TextView and LottieAnimationView
    private fun setTestItem(
        tvTitle: AppCompatTextView,
        title: String,
        animationView: LottieAnimationView,
        status: Boolean
    ) {
        // The title and icon are set independently. The row icons use the same two asset names as
        // the summary view, so a row and the summary look alike for the same boolean.
        tvTitle.text = title
        if (status) {
            animationView.setAnimation("process_success.json")

        } else {
            animationView.setAnimation("process_failed.json")

        }
    }

    override fun onComplete() {
        // Reloads the banner into the same container that init used, each time the completion
        // callback reaches this listener.
        LayoutHelper.loadBannerAd(this, findViewById((ViewIds.rlTestFull)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init follows super.onCreate because every findViewById in it expects the layout's views
        // to exist already.
        init()
    }
}
