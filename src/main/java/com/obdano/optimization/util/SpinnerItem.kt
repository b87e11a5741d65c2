/*
 * A spinner entry: its label and an optional CpuChannel.
 */
package com.obdano.optimization.util

data class SpinnerItem(val text: String, val cpuChannel: CpuChannel?)
