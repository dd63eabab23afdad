package app.util

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.common.module.storage.AppPref
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * The ads helper: banners go into a screen's ad container, and one full-screen ad is loaded ahead
 * and shown when the screen asks for it.
 */
object LayoutHelper {
    private const val BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"
    private const val INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"

    private var interstitialAd: InterstitialAd? = null

    /**
     * Ads are on until the ad-free purchase is stored.
     */
    fun isAdEnabled(): Boolean =
        AppPref.getInstance()?.sharedPreferences?.getBoolean("REMOVE_ADS_KEY", false) != true

    /**
     * Puts a banner into the container; the container is hidden while it holds no ad.
     */
    fun loadBannerAd(activity: Activity, container: ViewGroup?) {
        if (container == null) return
        if (!isAdEnabled()) {
            container.visibility = View.GONE
            return
        }
        val adView = AdView(activity)
        adView.adUnitId = BANNER_UNIT_ID
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                container.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                container.removeView(adView)
                container.visibility = View.GONE
            }
        }
        container.removeAllViews()
        container.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    fun loadInterstitialAd(activity: Activity) {
        if (!isAdEnabled() || interstitialAd != null) return
        InterstitialAd.load(activity, INTERSTITIAL_UNIT_ID, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                }
            })
    }

    /**
     * Shows the loaded full-screen ad once; nothing happens while none is loaded.
     */
    fun showInterstitialAd(activity: Activity) {
        val ad = interstitialAd ?: return
        interstitialAd = null
        if (isAdEnabled()) ad.show(activity)
    }
}
