/*
 * Callback for an ad reaching the screen, defaulting to nothing.
 */
package com.obdano.optimization.ad

/**
 * Called once an ad is on the screen. Override only what is needed.
 */
interface AppAdShowListener {
    fun onAdShow() {}
}
