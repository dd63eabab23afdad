package com.sm.phonecompatibility.activities

import appupdate.VersionCheckCallback
import appupdate.VersionChecker
import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.common.module.storage.AppPref
import com.module.activities.ExitActivity
import com.module.utils.showDialogBuyAdFree
import com.module.utils.showRateAppDialog
import com.sm.phonecompatibility.R
import com.sm.phonecompatibility.datalayers.serverad.OnAdLoaded
import com.sm.phonecompatibility.notification.workmanager.NotificationWorkStart
import app.util.AppFlags
import app.util.DeviceUtils
import app.util.LayoutHelper
import app.util.PermissionHelper
import app.util.showAppUpdateDialog
import app.util.showBuyAdFreePendingDialog
import app.util.showNoInternetDialog
import e3.CompleteListener
import logging.LogUtils
import ids.ViewIds
import base.BaseActivity
import java.util.concurrent.TimeUnit

class MainActivity : BaseActivity(), CompleteListener, OnAdLoaded, View.OnClickListener {


    override fun getLayoutId(): Int? = R.layout.activity_main
    private var cameFromDemo = false

    private var lastClickTime = 0L
    /**
     * Values other than 0 or 1 start no check and show no rationale dialog.
     */
    private var selectedCheckType = 0 // 0 = 5G, 1 = 4G

    private val readPhoneStatePermissions = arrayOf(
        Manifest.permission.READ_PHONE_STATE
    )
    private val permissionRequestCode = 2
    private var notificationPermissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)

    override fun getCompleteListener(): CompleteListener = this


    /**
     * super is not called, so back never finishes this activity directly and always opens
     * ExitActivity.
     */
    override fun onBackPressed() {
        launchActivity(Intent(this, ExitActivity::class.java))
    }

    /**
     * Checks for an app update via the Play Store version.
     */
    private fun checkForUpdate() {
        val versionChecker = VersionChecker(this)
        val packageInfo: PackageInfo? = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }

        versionChecker.checkVersion(packageInfo!!, object : VersionCheckCallback {
            override fun onVersionChecked(
                packageInfo: PackageInfo,
                playStoreVersion: String?,
                playStoreDate: String?,
                isPublish: Boolean
            ) {
                LogUtils.log("playStoreVersion", playStoreVersion!!)
                LogUtils.log("playStoreDate", playStoreDate!!)
                LogUtils.log("isPublish", isPublish.toString())

                // No dialog is shown when isPublish is false, whatever version string came back.
                if (isPublish) {
                    this@MainActivity.showAppUpdateDialog(playStoreVersion) {
                        DeviceUtils.openPlayStore(this@MainActivity)
                        // After sending the user to the Play Store, this screen is finished so
                        // returning does not land on the old home screen.
                        finish()
                    }
                }
            }
        })
    }

    /**
     * Delegates to [launchNextScreen].
     */
    private fun navigateToHome() {
        launchNextScreen()
    }

    /**
     * Starts the selected 5G or 4G compatibility check based on user selection.
     */
    private fun startSelectedCheck() {
        when (selectedCheckType) {
            // The check screen opens through launchActivity and this screen stays open behind it.
            0 -> launchActivity(Intent(this, FiveGCheckActivity::class.java))
            1 -> launchActivity(Intent(this, FourGCheckActivity::class.java))
        }
    }

    /**
     * Checks if required permissions are granted, then starts the selected check.
     * If not granted, requests them from the user.
     */
    private fun checkPermissionAndStart() {
        if (PermissionHelper.hasPermissions(this, readPhoneStatePermissions)) {
            startSelectedCheck()
        } else {
            // The outcome arrives in onRequestPermissionsResult with permissionRequestCode.
            PermissionHelper.requestPermissions(this, readPhoneStatePermissions, permissionRequestCode)
        }
    }

    /**
     * Opens the Device Information screen.
     */
    private fun openDeviceInfo() {
        launchActivity(Intent(this, DeviceInfoActivity::class.java))
    }

    /**
     * Opens the Phone Test screen.
     */
    private fun openPhoneTest() {
        launchActivity(Intent(this, PhoneTestActivity::class.java))
    }

    /**
     * Opens the Settings screen.
     */
    private fun openSettings() {
        launchActivity(Intent(this, SettingActivity::class.java))
    }

    /**
     * Sets click listeners on all interactive views in the home screen.
     */
    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivRateHome)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivSettings)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivInApp)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llDeviceInfo)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llPhoneTest)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.ll5gCheck)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.ll4gCheck)?.setOnClickListener(this)
    }

    /**
     * Shows the remove ads / buy ad-free dialog if network is available,
     * otherwise shows a no-internet dialog.
     */
    private fun showRemoveAdsDialog() {
        if (DeviceUtils.isNetworkConnected(this)) {
            // The buy dialog opens only with a network connection, otherwise the user sees the
            // no-connection message.
            showDialogBuyAdFree { onBuyAdFreeClick(it) }
        } else {
            showNoInternetDialog(this, getString(R.string.no_connection))
        }
    }

    /**
     * Initializes screen: sets click listeners and toolbar, schedules notifications, checks updates,
     * checks a pending purchase and requests notification permission.
     */
    private fun init() {
        // Only the presence of the extra matters, not its value.
        cameFromDemo = intent.hasExtra("comeFromDemo")
        setClickListeners()
        setUpToolbar()
        scheduleNotificationWork()
        checkForUpdate()
        navigateToHome()
        checkPendingPurchase()
        requestNotificationPermission()
    }

    /**
     * Handles the buy ad-free button click inside the dialog.
     */
    private fun onBuyAdFreeClick(view: View) {
        proceedAfterAdFree()
    }

    /**
     * Shows the app rating dialog.
     */
    private fun showRateAppDialog() {
        showRateAppDialog { onRateAppDialogRate(it) }
    }

    /**
     * Handles the rating dialog submit button - opens the Play Store.
     */
    private fun onRateAppDialogRate(view: View) {
        DeviceUtils.openPlayStore(this)
    }

    /**
     * Passes this activity to the base [showHome] handler.
     */
    private fun launchNextScreen() {
        showHome(this)
    }

    /**
     * Requests notification permission on Android 13+ if not already granted.
     */
    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so nothing is requested on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!PermissionHelper.hasPermissions(this, notificationPermissions)) {
                // Code 1234 differs from permissionRequestCode, so onRequestPermissionsResult
                // ignores the notification result and it never starts a 5G or 4G check.
                PermissionHelper.requestPermissions(this, notificationPermissions, 1234)
            }
        }
    }


    /**
     * Checks if a purchase is pending and shows an alert dialog if so.
     */
    private fun checkPendingPurchase() {
        val preferences = AppPref.getInstance().sharedPreferences

        val isPending = preferences.getBoolean("IS_PURCHASE_PENDING", false)
        if (isPending) {
            showBuyAdFreePendingDialog(this)
        }
    }



    /**
     * Shows a permission rationale dialog for 5G check with settings or re-request option.
     */
    private fun showPermissionDialog5G(
        requestCode: Int, title: String, message: String, permissions: Array<String>
    ) {
        // The helper is reset before each 5G rationale dialog is built.
        PermissionHelper.dismissDialog()

        PermissionHelper.showPermissionDialog(
            context = this,
            title = title,
            message = message,
            onAcceptClick = { view -> onPermissionAccepted5G(permissions, requestCode, view) },
            onDeclineClick = { view -> onPermissionDeclined5G(view) },
            dialogIconId = R.drawable.ic_5g_check
        )


    }

    /**
     * Handles permission declined for 5G check - no action taken.
     */
    private fun onPermissionDeclined5G(view: View) {

    }

    /**
     * Handles permission accepted for 5G check - opens settings or re-requests.
     */
    private fun onPermissionAccepted5G(
        permissions: Array<String>,
        requestCode: Int,
        view: View
    ) {
        // A false rationale result after a denial means the system will not show its prompt again,
        // so the user is sent to app settings instead. The request code is passed on so
        // onActivityResult routes the return back here.
        if (!PermissionHelper.shouldShowRationale(
                this,
                permissions
            )
        ) {
            DeviceUtils.openAppSettings(this, requestCode)
        } else {
            PermissionHelper.requestPermissions(
                this,
                permissions,
                requestCode
            )
        }
    }

    /**
     * Shows a permission rationale dialog for 4G check with settings or re-request option.
     */
    private fun showPermissionDialog4G(
        requestCode: Int, title: String, message: String, permissions: Array<String>
    ) {
        // The helper is reset before each 4G rationale dialog is built.
        PermissionHelper.dismissDialog()

        PermissionHelper.showPermissionDialog(
            context = this,
            title = title,
            message = message,
            onAcceptClick = { view -> onPermissionAccepted4G(permissions, requestCode, view) },
            onDeclineClick = { view -> onPermissionDeclined4G(view) },
            dialogIconId = R.drawable.ic_4g_check
        )


    }
    private fun onPermissionDeclined4G(view: View){

    }


    /**
     * Configures the toolbar with remove-ad icon, title, settings, and rate icons,
     * and shows the device manufacturer and model.
     */
    private fun setUpToolbar() {
        findViewById<AppCompatImageView>(ViewIds.ivInApp)?.visibility = View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.app_name)
        findViewById<AppCompatImageView>(ViewIds.ivSettings)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivRateHome)?.visibility = View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.tvManufacturer).text = Build.MANUFACTURER
        findViewById<AppCompatTextView>(ViewIds.tvDeviceModel).text = Build.MODEL
    }

    /**
     * Handles permission accepted for 4G check - opens settings or re-requests.
     */
    private fun onPermissionAccepted4G(permissions: Array<String>, requestCode: Int, view: View) {
        if (!PermissionHelper.shouldShowRationale(this, permissions)) {
            DeviceUtils.openAppSettings(this, requestCode)
        } else {
            PermissionHelper.requestPermissions(this, permissions, requestCode)
        }
    }

    /**
     * Opens the demo screen when the status-changed flag is set and this screen
     * was not opened from the demo.
     */
    override fun adLoad(loaded: Boolean) {
        // A screen opened with the comeFromDemo extra never moves to DemoActivity. Otherwise a
        // true isStatusChanged flag replaces this screen, and finish() takes it off the back
        // stack.
        if (!cameFromDemo) {
            val sharedPrefs = AppPref.getInstance().sharedPreferences
            if (sharedPrefs.getBoolean("isStatusChanged", false)) {
                startActivity(Intent(this, DemoActivity::class.java))
                finish()
            }
        }

    }

    /**
     * Schedules a one-time notification work after the delay given by [DeviceUtils.getMinutesUntilWindow].
     */
    private fun scheduleNotificationWork() {
        // Unique work: an onCreate while a request is still pending keeps that one instead of
        // scheduling another notification. A value of 90 delays that run by 90 minutes.
        val delayMinutes = DeviceUtils.getMinutesUntilWindow()
        val workRequest =
            OneTimeWorkRequest.Builder(NotificationWorkStart::class.java).setInitialDelay(
                    delayMinutes,
                    TimeUnit.MINUTES
                ).build()
        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork(NotificationWorkStart::class.java.name, ExistingWorkPolicy.KEEP, workRequest)
    }


    /**
     * @param requestCode The integer request code originally supplied when starting the activity.
     * @param resultCode The integer result code returned by the child activity
     * through its setResult().
     * @param data An Intent, which can return result data to the caller
     * (various data can be attached to Intent "extras").
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This runs for every activity result, not only the permission request code.
        BaseActivity.setAppOpenAdAllowed(false)
        // openAppSettings is called with the same request code 2, so coming back from the settings
        // screen checks the permission again. The selected check starts if the user granted the
        // permission there.
        if (requestCode == permissionRequestCode) {
            checkPermissionAndStart()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivInApp -> showRemoveAdsDialog()
            R.id.ivRateHome -> showRateAppDialog()
            R.id.ivSettings -> openSettings()
            R.id.llDeviceInfo -> {
                // All four tiles share one lastClickTime, so a tap on any tile within 1500 ms of
                // the last accepted tile tap is dropped. For example, a tap at 10,000 ms blocks
                // taps until 11,500 ms, so a tap at 11,200 ms is ignored and one at 11,600 ms goes
                // through. The three toolbar icons are not throttled.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1500L) return
                lastClickTime = SystemClock.elapsedRealtime()
                openDeviceInfo()
            }
            R.id.llPhoneTest -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1500L) return
                lastClickTime = SystemClock.elapsedRealtime()
                AppFlags.setFlagN(false)
                openPhoneTest()
            }
            R.id.ll5gCheck -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1500L) return
                lastClickTime = SystemClock.elapsedRealtime()
                // selectedCheckType must be set before the permission check, because the
                // permission result and the rationale dialog read it later to decide which screen
                // or icon to use.
                selectedCheckType = 0
                checkPermissionAndStart()
            }
            R.id.ll4gCheck -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1500L) return
                lastClickTime = SystemClock.elapsedRealtime()
                selectedCheckType = 1
                checkPermissionAndStart()
            }
        }
    }

    /**
     * Loads ads and handles remove-ads view visibility.
     */
    override fun onComplete() {
        if (LayoutHelper.isAdEnabled()) {
            LayoutHelper.loadBannerAd(this, findViewById(ViewIds.rlAds))
        } else {
            findViewById<RelativeLayout>(ViewIds.rlAds)?.visibility = View.GONE
        }

        val sharedPreferences =
            AppPref.getInstance().sharedPreferences

        val isAdFree = sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (isAdFree) {
            findViewById<AppCompatImageView>(ViewIds.ivInApp)?.visibility = View.GONE
            findViewById<ConstraintLayout>(ViewIds.clAdFree)?.visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(ViewIds.clAdFree)?.visibility = View.GONE
        }
        // The pending-purchase check also runs in init, so the pending dialog can appear once at
        // start and again on each completed callback.
        checkPendingPurchase()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == permissionRequestCode) {
            // permissionList holds only the granted permissions, so equal sizes mean every
            // requested permission was granted. An empty grantResults also counts as all granted,
            // so checkPermissionAndStart runs again and requests the permission again if it is
            // still missing.
            val permissionList = grantResults.indices.filter {
                grantResults[it] == PackageManager.PERMISSION_GRANTED
            }.map { permissions[it] }

            if (permissionList.size == grantResults.size) {
                checkPermissionAndStart()
            } else {
                // Show targeted dialog based on selectedCheckType
                when (selectedCheckType) {
                    0 -> showPermissionDialog5G(
                        requestCode,
                        getString(R.string.read_phone_state_permission),
                        getString(R.string.read_phone_state_alert_msg),
                        readPhoneStatePermissions
                    )

                    1 -> showPermissionDialog4G(
                        requestCode,
                        getString(R.string.read_phone_state_permission),
                        getString(R.string.read_phone_state_alert_msg),
                        readPhoneStatePermissions
                    )
                }
            }
        }
    }

    override fun onResume() {
        if (LayoutHelper.isAdEnabled()) {
            LayoutHelper.loadBannerAd(this, findViewById(ViewIds.rlAds))
        } else {
            findViewById<RelativeLayout>(ViewIds.rlAds)?.visibility = View.GONE
        }
        val sharedPreferences = AppPref.getInstance().sharedPreferences
        // A missing REMOVE_ADS_KEY counts as not ad-free.
        val isAdFree = sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)

        if (isAdFree){
            findViewById<AppCompatImageView>(ViewIds.ivInApp)?.visibility = View.GONE
            findViewById<ConstraintLayout>(ViewIds.clAdFree)?.visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(ViewIds.clAdFree)?.visibility = View.GONE
        }

        // This runs after the ad-free block, so a missing or false IS_FROM_PLAY_STORE hides the
        // in-app icon even when ads are not removed. It overrides the VISIBLE state set in
        // setUpToolbar.
        val isPlayStore =   sharedPreferences.getBoolean("IS_FROM_PLAY_STORE",false)
        if (!isPlayStore ){
            findViewById<AppCompatImageView>(ViewIds.ivInApp)?.visibility = View.GONE
        }




        // The base resume runs only after the ad container and icon visibility have been set.
        super.onResume()

    }

}
