/*
 * Typed get, put and remove over a single private SharedPreferences file. The Kotlin type of the
 * default or of the value picks the matching SharedPreferences getter or setter. Unsupported types
 * throw IllegalArgumentException.
 */
package com.sen.basic.util

import android.content.Context
import android.content.SharedPreferences

/**
 * One SharedPreferences file for the whole app. get and put are typed by the default or the value:
 * String, Int, Long, Boolean and Set<String>.
 */
object SPUtils {
    private const val FILE_NAME = "xsql_share_data"

    /**
     * The !! throws NullPointerException for a null context, so callers passing
     * BaseApplication.context need the Application to have started.
     */
    private fun sp(context: Context?): SharedPreferences {
        return context!!.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(context: Context?, key: String, default: T): T {
        val sp = sp(context)
        // The default's runtime type chooses the getter. get(ctx, k, 0) reads an Int and get(ctx,
        // k, 0L) reads a Long. A key stored under another type makes SharedPreferences throw
        // ClassCastException.
        return when (default) {
            is String -> sp.getString(key, default)
            is Int -> sp.getInt(key, default)
            is Long -> sp.getLong(key, default)
            is Boolean -> sp.getBoolean(key, default)
            is Set<*> -> sp.getStringSet(key, default as Set<String>)
            else -> throw IllegalArgumentException("不支持的类型: $default")
        } as T
    }

    @Suppress("UNCHECKED_CAST")
    fun put(context: Context?, key: String, value: Any) {
        val editor = sp(context).edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Set<*> -> editor.putStringSet(key, value as Set<String>)
            else -> throw IllegalArgumentException("不支持的类型: $value")
        }
        // apply() updates memory at once and writes to disk later, so a get straight after a put
        // already sees the new value.
        editor.apply()
    }

    fun remove(context: Context?, key: String) {
        sp(context).edit().remove(key).apply()
    }
}
