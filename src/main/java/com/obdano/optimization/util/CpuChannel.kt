/*
 * Info channels whose value is handed to a page to select what it shows.
 */
package com.obdano.optimization.util

/**
 * The info channels, each with the value handed to its page.
 */
enum class CpuChannel(val value: Int) {
    CHANNEL_RECOMMEND(1),
    CHANNEL_ENTERTAINMENT(2),
    CHANNEL_SPORT(3),
    CHANNEL_FINANCE(4),
    CHANNEL_AUTOMOTIVE(5),
    CHANNEL_LOCAL(6)
}
