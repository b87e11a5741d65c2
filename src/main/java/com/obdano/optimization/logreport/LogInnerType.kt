/*
 * In-app log events, each with the log kind, a unique ocode and an action. Most completion screens
 * have a pair with consecutive ocodes, and the tests show both members of a pair being queued
 * together. The short-video screen has a single event.
 */
package com.obdano.optimization.logreport

/**
 * In-app events: type is the log's kind, ocode the event's own code, otype what happened.
 */
enum class LogInnerType(val type: String, val ocode: String, val otype: String) {
    // 活跃
    K_ALIVE("alive", "A0001", "active"),

    // 降温完成页
    INAPP_SY_COOL_OVER_SHOW("inapp", "A0101", "show"),
    INAPP_SY_COOL_OVER_ZX_SHOW("inapp", "A0102", "show"),

    // 加速完成页
    INAPP_SY_SPEED_OVER_SHOW("inapp", "A0201", "show"),
    INAPP_SY_SPEED_OVER_ZX_SHOW("inapp", "A0202", "show"),
    /**
     * The acceleration screen queues this alone when superType is 1. Any other superType, or none,
     * queues A0201 and A0202 instead.
     */
    INAPP_MPHONE_SPEED_OVER("inapp", "A0203", "show"),

    // 通知栏清理完成页
    INAPP_SY_NOTICE_OVER_SHOW("inapp", "A0301", "show"),
    INAPP_SY_NOTICE_OVER_ZX_SHOW("inapp", "A0302", "show"),

    // 短视频清理完成页
    INAPP_DSP_OVER_ZX_SHOW("inapp", "A0401", "show"),

    // 病毒查杀完成页
    INAPP_SY_VIRUS_OVER_SHOW("inapp", "A0501", "show"),
    INAPP_SY_VIRUS_OVER_ZX_SHOW("inapp", "A0502", "show"),

    // 省电完成页
    INAPP_SAVE_OVER_SHOW("inapp", "A0601", "show"),
    INAPP_SAVE_OVER_ZX_SHOW("inapp", "A0602", "show")
}
