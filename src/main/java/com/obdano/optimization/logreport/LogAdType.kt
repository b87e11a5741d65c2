package com.obdano.optimization.logreport

/**
 * Ad slots: adcode is the slot's code, adtype the kind of ad it shows.
 */
enum class LogAdType(val adcode: String, val adtype: String) {
    // 完成页信息流广告
    INAPP_SY_SPEED_SHOW_AD("C0101", "native")
}
