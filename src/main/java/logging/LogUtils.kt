/*
 * Passes the tag and message straight to android.util.Log at debug or error level.
 */
package logging

import android.util.Log

object LogUtils {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun logError(tag: String, message: String) {
        Log.e(tag, message)
    }
}
