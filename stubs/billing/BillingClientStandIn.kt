// Stand-in for the Play Billing service, which can't be reached here. It answers "not paid" to
// every query and purchase; only a test's own call to answerPaidForTests may change that.
package billing

import android.app.Activity
import android.os.Handler
import android.os.Looper

object BillingClientStandIn {
    private var paid = false

    fun answerPaidForTests(isPaid: Boolean) {
        paid = isPaid
    }

    /** Answers (purchased, pending) for the ad-free product. */
    fun queryPurchases(result: (Boolean, Boolean) -> Unit) {
        Handler(Looper.getMainLooper()).post { result(paid, false) }
    }

    fun launchPurchase(activity: Activity, result: (Boolean, Boolean) -> Unit) {
        Handler(Looper.getMainLooper()).post { result(paid, false) }
    }
}
