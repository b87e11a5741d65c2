/*
 * JSON helpers. Lists are parsed with Gson, while maps are parsed and written with fastjson.
 */
package com.sen.basic.util

import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import java.lang.reflect.Type

object JsonUtil {
    private val gson = Gson()

    /**
     * Null for an empty text.
     */
    fun parseJsonToList(json: String?, type: Type): List<*>? {
        // Gson gives null for null or empty text. It throws JsonSyntaxException on malformed text,
        // and that exception is not caught here.
        return gson.fromJson(json, type)
    }

    /**
     * Null where the text is not a JSON object. Numbers keep their type, so {"interval":60} stays 60.
     */
    fun parseJsonToMap(json: String?): MutableMap<String, Any?>? {
        return try {
            // fastjson's parse errors are RuntimeExceptions, so text that is not a JSON object
            // ends here as null rather than throwing.
            JSON.parseObject(json)
        } catch (e: RuntimeException) {
            null
        }
    }

    fun parseMapToJson(map: Map<String, Any?>): String {
        return JSON.toJSONString(map)
    }
}
