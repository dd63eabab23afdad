package com.sm.phonecompatibility.datalayers.serverad

/**
 * Told whether the server ad was loaded.
 */
interface OnAdLoaded {
    fun adLoad(loaded: Boolean)
}
