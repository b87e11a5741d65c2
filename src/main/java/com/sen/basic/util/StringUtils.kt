/*
 * Formats byte counts with two decimals in the largest fitting unit up to TB.
 */
package com.sen.basic.util

import java.util.Locale

object StringUtils {
    private val UNITS = arrayOf("KB", "MB", "GB", "TB")

    /**
     * A byte count as people read it: 512 gives "512B", 1572864 gives "1.50MB".
     */
    fun size(bytes: Long): String {
        if (bytes < 1024) {
            return "${bytes}B"
        }
        var value = bytes / 1024.0
        var unit = 0
        // Each pass divides by 1024 until the value drops below 1024 or TB is reached. 1572864
        // becomes 1536.0 KB, then 1.50 MB, while 2048 stays 2.00 KB. Counts beyond that keep
        // printing in TB.
        while (value >= 1024 && unit < UNITS.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.2f%s", value, UNITS[unit])
    }
}
