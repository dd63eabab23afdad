package app.models

import android.graphics.drawable.Drawable

/**
 * One installed app in the app lists; the icon is loaded on first bind and kept.
 */
data class AppInfo(
    val packageName: String,
    val appName: String,
    var icon: Drawable? = null
)
