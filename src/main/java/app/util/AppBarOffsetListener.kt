/*
 * Turns each offset callback into a progress fraction and one of three states; onStateChanged
 * fires only when the state differs from the last one, and onProgress fires on every callback.
 */
package app.util

import com.google.android.material.appbar.AppBarLayout
import kotlin.math.abs

/**
 * Follows an AppBarLayout's collapse: progress runs from 0 (expanded) to 1 (collapsed).
 */
abstract class AppBarOffsetListener : AppBarLayout.OnOffsetChangedListener {

    enum class OffsetState { EXPANDED, COLLAPSED, IDLE }

    var progress = 0f
        private set
    private var state = OffsetState.IDLE

    abstract fun onProgress(state: OffsetState, progress: Float)

    abstract fun onStateChanged(appBarLayout: AppBarLayout, state: OffsetState)

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val range = appBarLayout.totalScrollRange
        // A range of 0 gives 0 rather than a division by zero; for example, an offset of -150 over
        // a range of 300 gives 0.5.
        progress = if (range == 0) 0f else abs(verticalOffset).toFloat() / range
        val newState = when {
            verticalOffset == 0 -> OffsetState.EXPANDED
            abs(verticalOffset) >= range -> OffsetState.COLLAPSED
            else -> OffsetState.IDLE
        }
        if (newState != state) {
            state = newState
            onStateChanged(appBarLayout, newState)
        }
        onProgress(state, progress)
    }
}
