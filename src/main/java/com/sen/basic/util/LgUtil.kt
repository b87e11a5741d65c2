/*
 * Thin wrappers that forward a tag and message to android.util.Log.
 */
package com.sen.basic.util

import android.util.Log

object LgUtil {
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
