/*
 * Runs the launch screen, which decides when and where the app goes after it starts. It begins
 * billing if ads were removed or a purchase is pending, then waits on a countdown timer and an
 * interstitial ad load, whichever finishes first. Either path leads to a runtime permission check
 * and then one move to the next screen. The flags proceeded, permissionRequested and adFlowDone
 * make each step happen once. If the screen is stopped or backed out of before adFlowDone is set,
 * the whole process is ended.
 */
package com.sm.phonecompatibility.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.storage.AppPref
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.sm.phonecompatibility.R
import e3.CompleteListener
import app.util.DeviceUtils
import app.util.LayoutHelper
import app.util.PermissionHelper
import ids.ViewIds
import base.BaseActivity
import kotlin.system.exitProcess

class SplashActivity : BaseActivity(), CompleteListener {
    private var timer: CountDownTimer? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Set by openNextScreen so that only one navigation happens, even when the timer, the ad
     * callback and the permission paths all reach it.
     */
    private var proceeded = false
    private var adDelay = 0
    /**
     * While false, onStop and onBackPressed end the process. It is set just before moving to the
     * next screen or opening app settings, so those moves do not close the app.
     */
    private var adFlowDone = false
    private var permissionRequested = false

    override fun getLayoutId(): Int? = R.layout.activity_splash

    override fun getCompleteListener(): CompleteListener
        = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!AppPref.instance.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            if (AppPref.instance.sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false))
                initBilling()
        } else {
            initBilling()
        }
        AppPref.instance.setValue("IS_FROM_PLAY_STORE", DeviceUtils.isInstalledFromStore(this))

        // When online, but ads are not enabled and ads were not removed, init is not called here
        // and runs only from onComplete.
        if (!DeviceUtils.isNetworkConnected(this)) {
            init()
        } else if (LayoutHelper.isAdEnabled() ||
            AppPref.instance.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        ) {
            init()
        }
    }

    private fun init() {
        val versionNameTextView = findViewById<AppCompatTextView>(ViewIds.tvVersion)
        // The timer and the ad load start only when the version view exists in the layout.
        if (versionNameTextView != null) {
            BaseActivity.setAppOpenAdAllowed(false)

            showVersion()
            loadInterstitialAd()
            configureAdDelay()
            // This is a fallback deadline with no ticks. If the ad loads first, the timer is
            // cancelled.
            timer = object : CountDownTimer(adDelay.toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() = proceedAfterAd()
            }.start()
        }
    }

    private fun loadInterstitialAd() {
        if (LayoutHelper.isAdEnabled()) {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        this@SplashActivity.interstitialAd = interstitialAd
                        cancelTimer()
                        proceedAfterAd()
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // This clears the activity's ad field, so openNextScreen has nothing to
                        // show.
                        interstitialAd = null
                        cancelTimer()
                        // Even after a failed load, the app waits another 3 s before continuing.
                        // This wait does not depend on adDelay.
                        Handler(Looper.getMainLooper()).postDelayed({
                            cancelTimer()
                            proceedAfterAd()
                        }, 3000)
                    }
                })
        }
    }

    private fun configureAdDelay() {
        val hasRemoveAds =
            AppPref.instance.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        // For example, with no remove-ads purchase, online, and installed from the store, the
        // delay is 15000 ms. Being offline or not from the store cuts it to 3000 ms.
        adDelay = if (hasRemoveAds) 3000 else 15000
        if (!DeviceUtils.isNetworkConnected(this))
            adDelay = 3000
        if (!AppPref.instance.sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false))
            adDelay = 3000
    }

    private fun showVersion() {
        val versionNameTextView =
            findViewById<AppCompatTextView>(ViewIds.tvVersion)
        versionNameTextView?.let { it.text = getString(R.string.version) + "1.0.5" }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == requestCodeForPermission) {
            val result: MutableList<String> = ArrayList()
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    result.add(permissions[i])
                }
            }
            // All permissions were granted. An empty grantResults, as from a cancelled request,
            // gives equal sizes but the isNotEmpty check stops it from proceeding.
            if (result.size == grantResults.size) {
                if (grantResults.isNotEmpty())
                    proceed()
            } else {
                showPermissionRationale(
                    requestCode,
                    getString(R.string.contact_permission_msg),
                    getString(R.string.allow_read_phone_state_permission_text_2)
                )
            }
        }
    }

    private fun showPermissionRationale(requestCode: Int, title: String, subTitle: String) {
        PermissionHelper.dismissDialog()
        PermissionHelper.showPermissionDialog(this, title, subTitle, {
            // When no rationale should be shown, asking again would not show the system dialog, so
            // app settings are opened instead. adFlowDone is set so the onStop caused by leaving
            // for settings does not end the process.
            if (!PermissionHelper.shouldShowRationale(
                    this,
                    getPermissions()
                )
            ) {
                DeviceUtils.openAppSettings(this, requestCode)
                adFlowDone = true
            } else {
                PermissionHelper.requestPermissions(
                    this,
                    getPermissions(),
                    requestCode
                )
            }
        }, {
            // The dismiss action continues to the next screen even without the permissions.
            proceed()
        }, R.drawable.ic_phone_test)
    }

    /**
     * This handles the return from app settings. The permission state is checked again, and the
     * rationale comes back if permissions are still missing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BaseActivity.setAppOpenAdAllowed(false)
        if (requestCode == requestCodeForPermission) {
            if (PermissionHelper.hasPermissions(this, getPermissions())) {
                proceed()
            } else {
                showPermissionRationale(
                    requestCode,
                    getString(R.string.contact_permission_msg),
                    getString(R.string.allow_read_phone_state_permission_text_2)
                )
            }
        }
    }

    private fun requestPermissionsOrProceed() {
        // Both the timer and the ad callbacks can reach here. The flag makes the permission
        // request happen only once.
        if (permissionRequested) return
        if (getPermissions().isNotEmpty()) {
            if (PermissionHelper.hasPermissions(
                    this,
                    getPermissions()
                )
            ) {
                openNextScreen()
            } else {
                permissionRequested = true
                PermissionHelper.dismissDialog()
                requestPermissionsSafe()
            }
        } else {
            openNextScreen()
        }
    }

    private fun cancelTimer() {
        timer?.cancel()
        timer = null
    }

    private fun proceed() {
        openNextScreen()
    }

    private fun openNextScreen() {
        if (proceeded) return
        proceeded = true
        // When offline and the isStatusChanged preference is set, DemoActivity opens instead of
        // MainActivity.
        if (!DeviceUtils.isNetworkConnected(this) &&
            AppPref.instance.sharedPreferences.getBoolean("isStatusChanged", false)
        ) {
            startActivity(Intent(this, DemoActivity::class.java))
            finish()
        } else
            launchActivity(Intent(this, MainActivity::class.java))

        // The loaded interstitial is shown only for store installs, after the next screen has been
        // launched.
        if (AppPref.instance.sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)) {
            interstitialAd?.show(this)
        }

        adFlowDone = true
        finish()
    }


    override fun onComplete() = init()

    override fun onBackPressed() {
        // Leaving before the flow finishes closes the task and ends the process.
        if (!adFlowDone)
            exitApp()
        super.onBackPressed()
    }

    override fun onStop() {
        if (!adFlowDone)
            exitApp()
        super.onStop()
    }

    private fun proceedAfterAd() = requestPermissionsOrProceed()

    private fun exitApp() {
        moveTaskToBack(true)
        finish()
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(0)
    }


}
