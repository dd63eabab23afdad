/*
 * Loads and shows one app-open ad through the Google Mobile Ads SDK. Lifecycle callbacks track the
 * current activity so that showAd has somewhere to display the ad. The loaded ad and the showing
 * flag live in the companion object, so all instances share them. showAd either displays a fresh
 * ad or, when none is ready or one is already on screen, starts a load instead; dismissing the ad
 * clears it and loads the next one.
 */
package app.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.appopen.AppOpenAd
import com.sm.phonecompatibility.application.BaseApplication
import java.util.Date

class AppOpenAdManager(private val application: BaseApplication) :
    Application.ActivityLifecycleCallbacks {

    private var currentActivity: Activity? = null
    private var lastLoadTime = 0L
    private val adExpiryHours = 4L

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    private fun isAdAvailable(): Boolean {
        return appOpenAd != null
                && isAdFresh(adExpiryHours)
    }

    /**
     * An ad is fresh if it was loaded less than numHours ago. With the 4-hour limit the cutoff is
     * 4 × 3,600,000 = 14,400,000 ms, so an ad loaded 14,400,001 ms ago is stale and gets reloaded.
     */
    private fun isAdFresh(numHours: Long): Boolean {
        val dateDifference: Long = Date().time - lastLoadTime
        val numMilliSecondsPerHour: Long = 3600000
        return (dateDifference < numMilliSecondsPerHour * numHours)
    }

    fun loadAd(connected: Boolean, adsEnabled: Boolean, isAllowed: Boolean) {

        if (connected && adsEnabled && isAllowed) {

            if (isAdAvailable()) {
                return
            }

            val loadCallback: AppOpenAd.AppOpenAdLoadCallback =
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    // Only success is handled. After a failed load, appOpenAd keeps its previous
                    // value, which is either null or a stale ad that isAdAvailable rejects.
                    override fun onAdLoaded(ad: AppOpenAd) {
                        super.onAdLoaded(ad)
                        appOpenAd = ad
                        lastLoadTime = Date().time
                    }
                }

            val request = AdRequest.Builder().build()

            AppOpenAd.load(
                application, "ca-app-pub-0000000000000000/0000000000", request,
                loadCallback
            )
        }
    }

    fun showAd(connected: Boolean, adsEnabled: Boolean, isAllowed: Boolean) {

        if (connected && adsEnabled && isAllowed) {

            if (adShowing || !isAdAvailable()) {
                // While an ad is on screen it is still cached and fresh, so this loadAd call
                // returns at once without sending a request.
                loadAd(connected, adsEnabled, isAllowed)
                return
            }

            val fullScreenContentCallback: FullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        appOpenAd = null
                        adShowing = false
                        loadAd(connected, adsEnabled, isAllowed)
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // An ad that failed to show is dropped, so the next call loads a new one.
                        appOpenAd = null
                    }

                    override fun onAdShowedFullScreenContent() {
                        adShowing = true
                    }
                }

            // With no tracked activity nothing is shown, and the cached ad stays for the next
            // call.
            currentActivity?.let { appOpenAd?.show(it) }

            appOpenAd?.fullScreenContentCallback = fullScreenContentCallback
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        currentActivity = null
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?
    ) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle
    ) {

    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: AppOpenAdManager? = null
        private var appOpenAd: AppOpenAd? = null
        private var adShowing = false


        /**
         * Only the first call constructs an instance; later calls return the cached one and ignore
         * their argument. This matters because each construction registers another set of
         * lifecycle callbacks.
         */
        fun getInstance(context: BaseApplication): AppOpenAdManager? {
            if (instance == null) {
                instance = AppOpenAdManager(context)
            }
            return instance
        }

    }
}
