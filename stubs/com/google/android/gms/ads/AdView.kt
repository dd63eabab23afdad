// Stand-in for the Google Mobile Ads SDK's banner view: it loads nothing and answers "no fill".
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        AdRequest.answerNoFill { adListener?.onAdFailedToLoad(it) }
    }
}
