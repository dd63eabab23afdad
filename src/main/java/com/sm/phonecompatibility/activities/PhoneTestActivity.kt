/*
 * Acts as the hub for the phone tests: each tile opens its test screen, or offers a retest when
 * AppFlags already records that test as done. Confirming a retest clears that test's flags and
 * then calls the same open method, which now finds the test not done and launches it. The camera
 * tile first needs the CAMERA permission, which moves through a system request,
 * onRequestPermissionsResult, a rationale dialog and possibly the app settings screen, with
 * onActivityResult checking again on return. Banner and interstitial ads load in init and again in
 * onComplete, and an interstitial is shown after back navigation.
 */
package com.sm.phonecompatibility.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.sm.phonecompatibility.R
import com.sm.phonecompatibility.activities.phoneTest.CameraTestActivity
import com.sm.phonecompatibility.activities.phoneTest.ConnectivityTestActivity
import com.sm.phonecompatibility.activities.phoneTest.DisplayTestActivity
import com.sm.phonecompatibility.activities.phoneTest.HardwareTestActivity
import com.sm.phonecompatibility.activities.phoneTest.MotionTestActivity
import com.sm.phonecompatibility.activities.phoneTest.PortsTestActivity
import com.sm.phonecompatibility.activities.phoneTest.ScreenTestActivity
import com.sm.phonecompatibility.activities.phoneTest.SensorListingActivity
import com.sm.phonecompatibility.activities.phoneTest.SensorTestActivity
import com.sm.phonecompatibility.activities.phoneTest.SoundTestActivity

import app.util.AppFlags
import app.util.DeviceUtils
import app.util.LayoutHelper
import app.util.PermissionHelper
import app.util.showTwoOptionsIconDialog
import ids.ViewIds

import e3.CompleteListener
import base.BaseActivity

/**
 * Handles its own clicks and also serves as the CompleteListener it returns from
 * getCompleteListener.
 */
class PhoneTestActivity : BaseActivity(), CompleteListener, View.OnClickListener {
    /**
     * Set to true by onRetestConfirmed before any flags are reset.
     */
    private var retestPending = false
    /**
     * Checked before the camera test opens, both on a tap and after a permission or settings
     * result.
     */
    private val cameraPermissions = arrayOf(Manifest.permission.CAMERA)
    /**
     * Every openXTest method follows the same pattern: a false tested flag starts the test
     * activity, and a true flag shows the retest dialog with the localized test name. That name is
     * later matched against the when branches in onRetestConfirmed.
     */
    private fun openCameraTest() {
        if (!AppFlags.isCameraTested()) {
            launchActivity(Intent(this, CameraTestActivity::class.java))
        } else {
            val testName = getString(R.string.camera)
            showRetestDialog(testName)
        }
    }

    private fun openConnectivityTest() {
        if (!AppFlags.isConnectivityTested()) {
            launchActivity(Intent(this, ConnectivityTestActivity::class.java))
        } else {
            val testName = getString(R.string.connectivity)
            showRetestDialog(testName)
        }
    }

    private fun openDisplayTest() {
        if (!AppFlags.isDisplayTested()) {
            launchActivity(Intent(this, DisplayTestActivity::class.java))
        } else {
            val testName = getString(R.string.display)
            showRetestDialog(testName)
        }
    }

    private fun openHardwareTest() {
        if (!AppFlags.isHardwareTested()) {
            launchActivity(Intent(this, HardwareTestActivity::class.java))
        } else {
            val testName = getString(R.string.hardware)
            showRetestDialog(testName)
        }
    }

    /**
     * The sensor listing has no tested flag, so it always opens directly and never reaches the
     * retest dialog.
     */
    private fun openSensorListing() {
        launchActivity(Intent(this, SensorListingActivity::class.java))
    }
    private fun openMotionTest() {
        if (!AppFlags.isMotionTested()) {
            launchActivity(Intent(this, MotionTestActivity::class.java))
        } else {
            val testName = getString(R.string.motion)
            showRetestDialog(testName)
        }
    }

    private fun openPortsTest() {
        if (!AppFlags.isPortsTested()) {
            launchActivity(Intent(this, PortsTestActivity::class.java))
        } else {
            val testName = getString(R.string.ports)
            showRetestDialog(testName)
        }
    }

    private fun openScreenTest() {
        if (!AppFlags.isScreenTested()) {
            launchActivity(Intent(this, ScreenTestActivity::class.java))
        } else {
            val testName = getString(R.string.screen)
            showRetestDialog(testName)
        }

    }

    private fun openSensorTest() {
        if (!AppFlags.isSensorTested()) {
            launchActivity(Intent(this, SensorTestActivity::class.java))
        } else {
            val testName = getString(R.string.sensor)
            showRetestDialog(testName)
        }
    }

    private fun openSoundTest() {
        if (!AppFlags.isSoundTested()) {
            launchActivity(Intent(this, SoundTestActivity::class.java))
        } else {
            val testName = getString(R.string.microphone)
            showRetestDialog(testName)
        }
    }
    /**
     * Holds the same CAMERA permission as cameraPermissions and is used only on the rationale path
     * after a denial.
     */
    private val cameraPermissionList = arrayOf(Manifest.permission.CAMERA)
    /**
     * Ties the camera permission request, the rationale dialog and the settings round trip to the
     * branches in onRequestPermissionsResult and onActivityResult.
     */
    private val cameraRequestCode = 1
    private val secondaryRequestCode = 2
    /**
     * Sends every tile and the end icon to onClick, which tells them apart by view id.
     */
    private fun setOnClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llCamera)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llSound)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llPorts)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llScreen)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llSensor)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llHardware)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llMotion)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llDisplay)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llConnectivity)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llListOfSensors).setOnClickListener(this)
    }

    /**
     * Loads the ads, then wires the clicks, then sets the toolbar title and shows the end icon.
     */
    private fun init() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        LayoutHelper.loadInterstitialAd(this)
        setOnClickListeners()
        setUpToolbar()
    }

    /**
     * The default back handling runs first, and the interstitial is requested after it.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        LayoutHelper.showInterstitialAd(this)
    }

    /**
     * Each resetXFlags method sets the main tested flag to false along with that test's
     * sub-results. Clearing the main flag is what lets the following openXTest call launch the
     * activity instead of showing the dialog again.
     */
    private fun resetCameraFlags() {
        AppFlags.setCameraTested(false)
        AppFlags.setRearCameraPassed(false)
        AppFlags.setFrontCameraPassed(false)
        AppFlags.setFlashPassed(false)
    }

    /**
     * Besides the per-radio results, this also clears TestStarted and GpsWorking.
     */
    private fun resetConnectivityFlags() {
        AppFlags.setConnectivityTested(false)
        AppFlags.setWifiTested(false)
        AppFlags.setBluetoothTested(false)
        AppFlags.setGpsTested(false)
        AppFlags.setTestStarted(false)
        AppFlags.setGpsWorking(false)
    }

    private fun resetDisplayFlags() {
        AppFlags.setDisplayTested(false)
    }

    private fun resetHardwareFlags() {
        AppFlags.setHardwareTested(false)
        AppFlags.setVibrationTested(false)
        AppFlags.setLightSensorTested(false)
        AppFlags.setFingerprintTested(false)
        AppFlags.setProximityTested(false)
        AppFlags.setFingerprintPassed(false)

    }

    private fun resetMotionFlags(){
        AppFlags.setMotionTested(false)
        AppFlags.setAccelerometerTested(false)
        AppFlags.setGyroscopeTested(false)
        AppFlags.setCompassTested(false)
    }

    private fun resetPortsFlags(){
        AppFlags.setPortsTested(false)
        AppFlags.setHeadsetPortTested(false)
        AppFlags.setChargingPortTested(false)
    }

    private fun resetScreenFlags(){
        AppFlags.setTouchTested(false)
        AppFlags.setBrightnessTested(false)
        AppFlags.setScreenTested(false)
    }

    private fun resetSensorFlags(){
        AppFlags.setSensorTested(false)
        AppFlags.setVolumeUpTested(false)
        AppFlags.setVolumeDownTested(false)
        AppFlags.setPowerButtonTested(false)
    }

    private fun resetSoundFlags(){
        AppFlags.setSpeakerTested(false)
        AppFlags.setSoundTestAttempted(false)
        AppFlags.setSoundTested(false)
        AppFlags.setMicrophoneTested(false)
    }

    /**
     * The message is built as the retest prompt, a space, the test name, and a trailing string. OK
     * passes the same testName on to onRetestConfirmed, and Cancel goes to a handler that does
     * nothing.
     */
    private fun showRetestDialog(testName: String) {
        showTwoOptionsIconDialog(
            this,
            { onRetestConfirmed(this,testName,it) },
            { onRetestCancelled(it) },
            getString(R.string.do_you_want_to_retest) + " " + testName + getString(R.string.another_text_for_retest),
            getString(R.string.ok),
            getString(R.string.cancel),
            R.drawable.ic_phone_test
        )
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.phone_test)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
    }
    /**
     * Does nothing, so cancelling leaves every stored flag and result unchanged.
     */
    private fun onRetestCancelled(
        view: View
    ) {

    }

    // Clears the stored results of the chosen test and opens it again
    private fun onRetestConfirmed(
        phoneTestActivity: PhoneTestActivity,
        testName: String,
        view: View
    ) {
        phoneTestActivity.retestPending = true
        // Matches by comparing against the same getString values the open methods used. For
        // example, tapping the camera tile after a finished run shows the dialog with the camera
        // name. OK then runs resetCameraFlags, so isCameraTested becomes false, and openCameraTest
        // launches CameraTestActivity. A name with no matching branch resets nothing and opens
        // nothing.
        when (testName){
            (phoneTestActivity.getString(R.string.camera)) -> {
                phoneTestActivity.resetCameraFlags()
                phoneTestActivity.openCameraTest()
            }
            (phoneTestActivity.getString(R.string.microphone)) -> {
                resetSoundFlags()
                phoneTestActivity.openSoundTest()
            }
            (phoneTestActivity.getString(R.string.ports)) -> {
                resetPortsFlags()
                phoneTestActivity.openPortsTest()
            }
            (phoneTestActivity.getString(R.string.screen)) -> {
                resetScreenFlags()
                phoneTestActivity.openScreenTest()
            }
            (phoneTestActivity.getString(R.string.sensor)) -> {
                resetSensorFlags()
                phoneTestActivity.openSensorTest()
            }
            (phoneTestActivity.getString(R.string.hardware)) -> {
                resetHardwareFlags()
                phoneTestActivity.openHardwareTest()
            }
            (phoneTestActivity.getString(R.string.motion)) -> {
                resetMotionFlags()
                phoneTestActivity.openMotionTest()
            }
            (phoneTestActivity.getString(R.string.display)) -> {
                resetDisplayFlags()
                phoneTestActivity.openDisplayTest()
            }
            (phoneTestActivity.getString(R.string.connectivity)) -> {
                resetConnectivityFlags()
                phoneTestActivity.openConnectivityTest()
            }
        }
    }

    /**
     * Dismisses any dialog PermissionHelper is showing before opening the new one. Confirming
     * continues in onPermissionRationaleConfirmed with the same permissions and request code.
     */
    private fun requestPermissionWithRationale(
        requestCode: Int,
        title: String,
        message: String,
        permissions: Array<String>
    ) {
        PermissionHelper.dismissDialog()
        PermissionHelper.showPermissionDialog(
            this,
            title,
            message,
            { onPermissionRationaleConfirmed(this, permissions, requestCode, it) },
            { onPermissionRationaleCancelled(it) },
            R.drawable.ic_phone_test
        )
    }

    /**
     * Does nothing, so the camera test stays closed until the user taps the tile again.
     */
    private fun onPermissionRationaleCancelled(view: View) {

    }

    // Sends the user to the app settings when the system prompt can no longer be shown
    private fun onPermissionRationaleConfirmed(
        phoneTestActivity: PhoneTestActivity,
        permissions: Array<String>,
        requestCode: Int,
        view: View
    ) {
        // The request code passed to settings is cameraRequestCode in the camera flow, so the
        // return lands in the cameraRequestCode branch of onActivityResult.
        if (!PermissionHelper.shouldShowRationale(phoneTestActivity, permissions)) {
            DeviceUtils.openAppSettings(phoneTestActivity,requestCode)
        } else {
            PermissionHelper.requestPermissions(phoneTestActivity, permissions, requestCode)
        }
    }
    /**
     * Returns this activity, so its onComplete is the CompleteListener callback.
     */
    override fun getCompleteListener() = this
    /**
     * Supplies this activity's layout resource to BaseActivity.
     */
    override fun getLayoutId(): Int
        = R.layout.activity_phone_test
    /**
     * Uses the deprecated onActivityResult callback, and the annotation suppresses the warning.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This runs for every request code, before the branch.
        BaseActivity.setAppOpenAdAllowed(false)
        when(requestCode) {
            cameraRequestCode -> {
                // The permission is checked again rather than trusting resultCode, since the user
                // may have changed it on the settings screen.
                if(PermissionHelper.hasPermissions(this, cameraPermissions)) {
                    openCameraTest()
                }
            }
        }
    }

    /**
     * Only the camera tile checks a permission before opening. The other test tiles go straight to
     * their open method, which picks launch or retest dialog.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> {
                onBackPressed()
            }

            R.id.llCamera -> {
                if (PermissionHelper.hasPermissions(this, cameraPermissions)) {
                    openCameraTest()
                } else {
                    // The answer arrives in onRequestPermissionsResult under cameraRequestCode.
                    PermissionHelper.requestPermissions(this, cameraPermissions, cameraRequestCode)
                }
            }

            R.id.llSound -> {
                openSoundTest()
            }

            R.id.llPorts -> {
                openPortsTest()
            }

            R.id.llScreen -> {
                openScreenTest()
            }

            R.id.llSensor -> {
                openSensorTest()
            }

            R.id.llHardware -> {
                openHardwareTest()
            }

            R.id.llMotion -> {
                openMotionTest()
            }

            R.id.llDisplay -> {
                openDisplayTest()
            }

            R.id.llConnectivity -> {
                openConnectivityTest()
            }

            R.id.llListOfSensors -> {
                openSensorListing()
            }

        }
    }

    /**
     * Repeats the two ad loads from init.
     */
    override fun onComplete() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        LayoutHelper.loadInterstitialAd(this)
    }

    /**
     * init runs after super.onCreate and looks up views by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Handles only cameraRequestCode, and any other code is ignored after the super call.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode) {
            cameraRequestCode -> {
                 // Collects the permissions whose matching entry in grantResults is
                 // PERMISSION_GRANTED.
                 val grantedPermissions = mutableListOf<String>()
                  grantResults.forEachIndexed { index, result ->
                      if(result == PackageManager.PERMISSION_GRANTED) {
                          grantedPermissions.add(permissions[index])
                      }
                  }
                // Every result was granted. For the single CAMERA permission, [GRANTED] gives 1 ==
                // 1 and opens the test, while [DENIED] gives 0 != 1 and goes to the else branch.
                if(grantedPermissions.size == grantResults.size) {
                    // An empty grantResults also gives equal sizes of 0, so this check stops the
                    // test from opening when no result came back.
                    if (grantResults.isEmpty().not()) {
                        openCameraTest()
                    }
                } else {
                    // The rationale dialog appears only if the camera is still not granted at this
                    // point.
                    if (!PermissionHelper.hasPermissions(this, cameraPermissionList)) {
                        val title = getString(R.string.camera_permission)
                        val message = getString(R.string.camera_permission_alert_msg)
                        requestPermissionWithRationale(requestCode, title, message, cameraPermissionList)
                    }
                }
            }
        }
    }

}
