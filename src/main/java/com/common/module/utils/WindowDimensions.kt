package com.common.module.utils

import android.content.Context

/**
 * The screen width in pixels, which the dialogs size themselves from.
 */
var SCREEN_WIDTH: Int = 0

fun setBaseWindowDimensions(context: Context) {
    SCREEN_WIDTH = context.resources.displayMetrics.widthPixels
}
