/*
 * Callbacks for the outcome of an ad request, each defaulting to nothing.
 */
package com.obdano.optimization.ad

/**
 * What became of an ad request. Override only what is needed.
 */
interface AppAdListener {
    fun onAdLoaded() {}

    fun onAdFailed(error: String) {}
}
