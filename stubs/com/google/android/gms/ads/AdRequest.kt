// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves.
// No ad server can be reached: every load in this stand-in ends in "no fill", and the app's
// server-ad hand-off (BaseActivity.showHome) likewise reports that no server ad was loaded.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3

        internal fun answerNoFill(callback: (LoadAdError) -> Unit) {
            Handler(Looper.getMainLooper()).post {
                callback(LoadAdError(ERROR_CODE_NO_FILL, "No fill."))
            }
        }
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
