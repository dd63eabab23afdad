package x2

import android.os.Build
import android.widget.Magnifier
import androidx.annotation.RequiresApi

object MagnifierHelper {
    /**
     * Shows the magnified source point at the given magnifier position (API 29+), or over the
     * source point itself below that.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    fun show(magnifier: Magnifier, sourceX: Float, sourceY: Float, magnifierX: Float, magnifierY: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            magnifier.show(sourceX, sourceY, magnifierX, magnifierY)
        } else {
            magnifier.show(sourceX, sourceY)
        }
    }
}
