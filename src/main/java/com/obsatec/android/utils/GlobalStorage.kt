package com.obsatec.android.utils

import android.content.Context
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory key/value store shared by the whole app for as long as the process lives: screens
 * keep their state here (AppFragment.save) and pass values to each other.
 */
class GlobalStorage private constructor() {

    companion object {
        /** Int: the downloads filter, 0 all, 1 hide finished, 2 hide unfinished. */
        const val FilterIndex = "FilterIndex"
        /** Int: KeyboardView.Mode value of the search keyboard. */
        const val SearchKeyboardMode = "SearchKeyboardMode"
        /** JSONObject: the active subscription's purchase. */
        const val SUB_RECORD_JSON = "SUB_RECORD_JSON"
        /** List: the subscription products' details. */
        const val SKU_DETAILS = "SKU_DETAILS"
        const val IS_SHOW_FEEDBACK = "IS_SHOW_FEEDBACK"
        const val BILLING_CLIENT_COUNTRY_CODE = "BILLING_CLIENT_COUNTRY_CODE"

        private val instance = GlobalStorage()

        /**
         * The one store; null only without a context.
         */
        @JvmStatic
        fun getInstance(context: Context?): GlobalStorage? {
            return if (context != null) instance else null
        }
    }

    private val values = ConcurrentHashMap<String, Any>()

    /** A null value removes the key. */
    fun set(key: String, value: Any?) {
        if (value == null) values.remove(key) else values[key] = value
    }

    /** The value under key; with remove it is taken out as well. */
    fun get(key: String, remove: Boolean = false): Any? {
        return if (remove) values.remove(key) else values[key]
    }

    fun has(key: String): Boolean = values.containsKey(key)

    fun remove(key: String) {
        values.remove(key)
    }

    /** Removes every key that the predicate accepts. */
    fun removeAll(predicate: (String) -> Boolean) {
        values.keys.filter(predicate).forEach { values.remove(it) }
    }

    /** 0 when missing or not a number. */
    fun getInt(key: String): Int {
        return when (val value = values[key]) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: 0
            else -> 0
        }
    }

    fun getString(key: String): String? = values[key]?.toString()

    /**
     * The JSON object under key (one stored as text is parsed); null when missing or not JSON.
     */
    fun getJson(key: String, remove: Boolean = false): JSONObject? {
        return when (val value = get(key, remove)) {
            is JSONObject -> value
            is String -> try {
                JSONObject(value)
            } catch (e: Throwable) {
                null
            }
            else -> null
        }
    }
}
