package com.sen.basic.bean

/**
 * The server's answer: a code (0 means taken) and a message.
 */
data class BaseBean(val code: Int = 0, val msg: String? = null)
