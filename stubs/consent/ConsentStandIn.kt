// Stand-in for the User Messaging Platform consent service, which can't be reached here:
// there is never a privacy-options form to show.
package consent

import android.app.Activity
import android.os.Handler
import android.os.Looper

object ConsentStandIn {
    fun showPrivacyOptionsForm(activity: Activity, result: (Boolean) -> Unit) {
        Handler(Looper.getMainLooper()).post { result(false) }
    }
}
