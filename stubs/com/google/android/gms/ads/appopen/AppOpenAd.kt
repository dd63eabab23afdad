// Stand-in for the Google Mobile Ads SDK's app-open ad: every load answers "no fill".
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback

abstract class AppOpenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    abstract fun show(activity: Activity)

    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest,
                 callback: AppOpenAdLoadCallback) {
            // Context, ad unit ID and request are ignored, whereas the SDK uses them to fetch an
            // ad.
            AdRequest.answerNoFill { callback.onAdFailedToLoad(it) }
        }
    }
}
