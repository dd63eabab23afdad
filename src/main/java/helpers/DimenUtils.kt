package helpers

import android.content.res.Resources

/**
 * Converts between dp and px with the screen's density.
 */
object DimenUtils {
    private val density: Float
        get() = Resources.getSystem().displayMetrics.density

    fun dpToPx(dp: Double): Int = Math.round(dp * density).toInt()

    fun toDp(px: Float): Float = px / density
}
