/*
 * Hosts the device-information menu: each tapped row opens a detail screen, and some taps are
 * gated by a permission, a system setting or a dialog first. onClick routes a view id to an open
 * method. Several paths call showAdIfNeeded, which flips adShown so that an interstitial shows on
 * alternate navigations. The Wi-Fi row runs a chain: location permission, then GPS, then a Wi-Fi
 * connection check, and only then WifiInfoActivity. onRequestPermissionsResult re-enters that
 * chain after a grant, or shows a rationale after a denial.
 */
package com.sm.phonecompatibility.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.location.LocationManager
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NotificationManagerCompat
import com.sm.phonecompatibility.R
import com.sm.phonecompatibility.activities.deviceInfo.AppInfoActivity
import com.sm.phonecompatibility.activities.deviceInfo.BatteryInfoActivity
import com.sm.phonecompatibility.activities.deviceInfo.CPUInfoActivity
import com.sm.phonecompatibility.activities.deviceInfo.DeviceInfoDetailsActivity
import com.sm.phonecompatibility.activities.deviceInfo.DisplayInfoActivity
import com.sm.phonecompatibility.activities.deviceInfo.MemoryInfoActivity
import com.sm.phonecompatibility.activities.deviceInfo.NotificationLogActivity
import com.sm.phonecompatibility.activities.deviceInfo.WifiInfoActivity
import e3.CompleteListener
import app.util.GlInfoRenderer
import app.util.LayoutHelper
import app.util.PermissionHelper
import app.util.DeviceUtils
import app.util.showLocationConfirmationDialog
import app.util.showNoInternetDialog
import app.util.showTwoOptionsIconDialog
import ids.ViewIds
import base.BaseActivity

class DeviceInfoActivity : BaseActivity(), CompleteListener, View.OnClickListener {

    /**
     * Shared by every path that calls showAdIfNeeded, so the alternation runs across all rows, not
     * per row.
     */
    private var adShown: Boolean = false
    private val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    )
    /**
     * The same code is passed to the permission request, the location-settings request and the
     * app-settings launch. onRequestPermissionsResult handles only this code.
     */
    private val locationRequestCode = 3

    override fun getLayoutId() = R.layout.activity_device_info

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Hands this activity out as the CompleteListener, so onComplete repeats the same banner and
     * interstitial loading that init does.
     */
    override fun getCompleteListener(): CompleteListener
        = this

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for every returning result, including the notification-listener settings screen
        // launched with code 20; requestCode is not checked.
        BaseActivity.setAppOpenAdAllowed(false)
    }
    override fun onBackPressed() {
        super.onBackPressed()
        // super runs first, so the interstitial is requested while this activity is already
        // finishing.
        LayoutHelper.showInterstitialAd(this)
    }

    /**
     * Some rows call showAdIfNeeded here, and others call it inside their open method, so each
     * successful navigation calls it once. The Wi-Fi and notification rows call it only after
     * their checks pass.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.llWifInfo -> checkWifiPermission()
            R.id.llDevice -> openDeviceDetails()
            R.id.llBattery -> {
                openBatteryInfo()
                showAdIfNeeded()
            }
            R.id.llMemory -> {
                openMemoryInfo()
                showAdIfNeeded()
            }
            R.id.llApps -> openAppInfo()
            R.id.llDispay -> {
                openDisplayInfo()
                showAdIfNeeded()
            }
            R.id.llCpu -> {
                openCpuInfo()
                showAdIfNeeded()
            }
            R.id.llNotification -> openNotificationLog()
        }
    }


    override fun onComplete() {
        LayoutHelper.loadBannerAd(this, findViewById<FrameLayout>(ViewIds.flNativeAd))
        LayoutHelper.loadInterstitialAd(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            locationRequestCode -> {
                // Keeps the permissions whose matching grant result is granted. With both location
                // permissions granted, 2 equals 2 and the check runs again. With one denied, 1 is
                // not 2 and the rationale branch runs.
                val granted = permissions.filterIndexed { index, _ ->
                    grantResults[index] == PackageManager.PERMISSION_GRANTED
                }
                if (granted.size == grantResults.size) {
                    // An empty result, such as an interrupted request, gives 0 equals 0, but this
                    // guard stops any retry.
                    if (grantResults.isNotEmpty()) {
                        checkWifiPermission()
                    }
                } else {
                    if (!PermissionHelper.hasPermissions(this, locationPermissions)) {
                        val title = getString(R.string.location_permission)
                        val msg = getString(R.string.wifi_strength_permission_msg)
                        showPermissionRationale(requestCode, title, msg, locationPermissions)
                    }
                }
            }
        }
    }

    private fun init() {
        LayoutHelper.loadBannerAd(this, findViewById<FrameLayout>(ViewIds.flNativeAd))
        LayoutHelper.loadInterstitialAd(this)
        setUpClickListeners()
        setUpToolbar()
        try {
            // The translucent format is set on the holder before the renderer is attached. Any
            // exception here is ignored, so a layout without the GL view still loads.
            findViewById<GLSurfaceView?>(ViewIds.glSurfaceView)?.holder?.setFormat(PixelFormat.TRANSLUCENT)
            findViewById<GLSurfaceView?>(ViewIds.glSurfaceView)?.setRenderer(GlInfoRenderer())
        } catch (e: Exception) {
        }

    }

    private fun openDeviceDetails() {
        launchActivity(Intent(this, DeviceInfoDetailsActivity::class.java))
        showAdIfNeeded()
    }

    private fun openBatteryInfo() {
        launchActivity(Intent(this, BatteryInfoActivity::class.java))
    }

    private fun openMemoryInfo() {
        launchActivity(Intent(this, MemoryInfoActivity::class.java))
    }

    private fun openNotificationLog() {
        // The notification log is opened only when this app's package is listed as an enabled
        // notification listener. Otherwise the user is asked to enable it in system settings.
        val enabledListeners =
            NotificationManagerCompat.getEnabledListenerPackages(applicationContext)
        if (!enabledListeners.contains(applicationContext.packageName)) {
            showTwoOptionsIconDialog(
                this,
                { onNotificationSettingsAllow() },
                { onNotificationDialogCancel() },
                getString(R.string.notification_permission_text),
                getString(R.string.allow),
                getString(R.string.cancel),
                R.drawable.ic_device_info
            )
        } else {
            launchActivity(Intent(this, NotificationLogActivity::class.java))
            showAdIfNeeded()
        }
    }

    /**
     * Empty callback: cancelling the dialog only closes it.
     */
    private fun onNotificationDialogCancel() {

    }

    private fun onNotificationSettingsAllow() {
        // The result of this launch reaches onActivityResult, which does not inspect code 20.
        startActivityForResult(
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            ), 20
        )
    }

    private fun openAppInfo() {
        launchActivity(Intent(this, AppInfoActivity::class.java))
        showAdIfNeeded()
    }

    private fun openDisplayInfo() {
        launchActivity(Intent(this, DisplayInfoActivity::class.java))
    }

    private fun openCpuInfo() {
        launchActivity(Intent(this, CPUInfoActivity::class.java))
    }

    private fun setUpClickListeners() {

        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llDevice)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llBattery)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llMemory)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llDispay)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llNotification)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llCpu)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llApps)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llWifInfo)?.setOnClickListener(this)
    }

    // Shows an interstitial on every other call
    private fun showAdIfNeeded() {
        // On the first call adShown is false, so the ad shows and the flag becomes true. The
        // second call only resets it to false, and the third call shows again.
        if (adShown.not()) {
            LayoutHelper.showInterstitialAd(this)
            adShown = true
        } else {
            adShown = false
        }
    }

    private fun checkWifiPermission() {
        // Order of gates: permissions first, then GPS, then the Wi-Fi connection inside
        // openWifiDetails.
        if (PermissionHelper.hasPermissions(this, locationPermissions)) {
            if (isGpsEnabled(this)) {
                openWifiDetails()
            } else {
                showLocationConfirmationDialog(this, { onLocationDialogAllow() }, { onWifiDialogCancel() })
            }
        } else {
            PermissionHelper.requestPermissions(
                this,
                locationPermissions,
                locationRequestCode
            )
        }
    }

    private fun onLocationDialogAllow() {
        // Asks the system to turn on location. It reuses locationRequestCode, which
        // onActivityResult does not branch on.
        DeviceUtils.requestLocationSettings(this, locationRequestCode)
    }

    private fun openWifiDetails() {
        // Even with permission and GPS on, no screen opens without a Wi-Fi connection; a dialog is
        // shown instead.
        if (DeviceUtils.isWifiConnected(this)) {
            launchActivity(Intent(this, WifiInfoActivity::class.java))
            showAdIfNeeded()
        } else {
            val msg = getString(R.string.no_wifi_connection)
            showNoInternetDialog(this, msg)
        }
    }

    private fun onWifiDialogCancel() {

    }

    private fun isGpsEnabled(activity: Activity): Boolean {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider counts. Network-based location being on still leads to the
        // confirmation dialog.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private fun showPermissionRationale(
        requestCode: Int,
        title: String,
        msg: String,
        permissions: Array<String>
    ) {
        // The previous helper dialog is dismissed before a new one is shown, so repeated denials
        // do not open a second one.
        PermissionHelper.dismissDialog()
        PermissionHelper.showPermissionDialog(
            this,
            title,
            msg,
            { onPermissionRationaleAllow(permissions, requestCode) },
            { onRationaleCancel() },
            R.drawable.ic_device_info
        )
    }

    private fun onPermissionRationaleAllow(
        permissions: Array<String>,
        requestCode: Int
    ) {
        // When no rationale should be shown, a new request would not present a prompt, so the app
        // settings screen is opened instead. Otherwise the permissions are requested again.
        if (PermissionHelper.shouldShowRationale(this, permissions).not()) {
            DeviceUtils.openAppSettings(this, requestCode)
        } else {
            PermissionHelper.requestPermissions(this, permissions, requestCode)
        }
    }

    /**
     * Empty callback: declining the rationale leaves the Wi-Fi screen closed.
     */
    private fun onRationaleCancel() {

    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView?>(ViewIds.tvToolbarTitle)?.text = getString(R.string.device_info)
        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.visibility = View.VISIBLE
    }
}
