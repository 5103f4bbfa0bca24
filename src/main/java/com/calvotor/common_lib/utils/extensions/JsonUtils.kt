package com.calvotor.common_lib.utils.extensions

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Json {

    /**
     * The object in the text, or an empty one when the text is null or not a JSON object.
     */
    @JvmStatic
    fun create(json: String?): JSONObject {
        json ?: return JSONObject()
        return try {
            JSONObject(json)
        } catch (e: Throwable) {
            JSONObject()
        }
    }

    /**
     * An object of the pairs, in order; a null value leaves its key out.
     */
    @JvmStatic
    fun create(vararg values: Pair<String, Any?>): JSONObject {
        return JSONObject().apply {
            values.forEach { set(it.first, it.second) }
        }
    }

    /**
     * The array in the text, or an empty one when the text is null or not a JSON array.
     */
    @JvmStatic
    fun createArray(json: String?): JSONArray {
        json ?: return JSONArray()
        return try {
            JSONArray(json)
        } catch (e: Throwable) {
            JSONArray()
        }
    }

    /**
     * Reads back what JSONObject.toFile wrote to the app's private file of that name; null when
     * the file is missing or does not hold a JSON object.
     */
    @JvmStatic
    fun fromFile(context: Context?, fileName: String): JSONObject? {
        context ?: return null
        return try {
            context.openFileInput(fileName).bufferedReader().use { JSONObject(it.readText()) }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * The value under key as text, or null when the object or the key is missing.
     */
    @JvmStatic
    fun getString(json: JSONObject?, key: String): String? = json.stringOrNull(key)
}
