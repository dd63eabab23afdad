// Stand-in for the app's Play Store version lookup: the store page can't be reached here, so it
// reports the installed version as the published one unless a test sets storeVersionForTests.
package appupdate

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper

interface VersionCheckCallback {
    fun onVersionChecked(
        packageInfo: PackageInfo,
        playStoreVersion: String?,
        playStoreDate: String?,
        isPublish: Boolean
    )
}

class VersionChecker(private val context: Context) {

    companion object {
        var storeVersionForTests: String? = null
    }

    /**
     * Answers on the main thread; isPublish is true only for a published version other than the
     * installed one.
     */
    fun checkVersion(packageInfo: PackageInfo, callback: VersionCheckCallback) {
        val installed = packageInfo.versionName ?: ""
        val store = storeVersionForTests ?: installed
        Handler(Looper.getMainLooper()).post {
            callback.onVersionChecked(packageInfo, store, "", store != installed)
        }
    }
}
