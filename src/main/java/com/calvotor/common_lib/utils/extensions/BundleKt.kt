/*
 * Null-tolerant helpers for writing to and reading from a Bundle. The put overloads skip null
 * values, so the key stays absent instead of holding null, and a JSONObject is stored as its
 * string form. The OrNull readers check containsKey first and then read inside try, so a missing
 * key and a failed read both give null. The plain readers fall back to an empty string or false.
 */
package com.calvotor.common_lib.utils.extensions

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import org.json.JSONObject
import java.util.HashMap

fun Bundle.put(key: String, value: String?) {
    if (value == null) return
    putString(key, value)
}

fun Bundle.put(key: String, value: Int?) {
    if (value == null) return
    putInt(key, value)
}

fun Bundle.put(key: String, value: Boolean?) {
    if (value == null) return
    putBoolean(key, value)
}

fun Bundle.put(key: String, value: JSONObject?) {
  if (value == null) return
  putString(key, value.toString())
}

fun Bundle.put(key: String, value: Parcelable?) {
    if (value == null) return
    putParcelable(key, value)
}

fun Bundle?.has(key: String): Boolean {
  return this?.containsKey(key) == true
}

fun Bundle?.string(key: String): String {
  // A missing key, a null value and a stored empty string all give the same empty result.
  return this?.getString(key) ?: ""
}

fun Bundle?.stringOrNull(key: String): String? {
  if (this?.containsKey(key) != true) return null
  return try {
    getString(key)
  } catch (e: Throwable) {
    null
  }
}

fun Bundle?.intOrNull(key: String): Int? {
  if (this?.containsKey(key) != true) return null
  return try {
    getInt(key)
  } catch (e: Throwable) {
    null
  }
}

fun Bundle?.uriOrNull(key: String): Uri? {
    if (this?.containsKey(key) != true) return null
    return try {
        Uri.parse(getString(key))
    } catch (e: Throwable) {
        null
    }
}

fun Bundle?.bool(key: String): Boolean {
  return boolOrNull(key) ?: false
}

fun Bundle?.boolOrNull(key: String): Boolean? {
  if (this?.containsKey(key) != true) return null
  return try {
    getBoolean(key)
  } catch (e: Throwable) {
    null
  }
}

fun Bundle?.mapOrNull(key: String): HashMap<*, *>? {
    if (this?.containsKey(key) != true) return null
    return try {
        // A stored value that is not a HashMap gives null through the safe cast.
        getSerializable(key) as? HashMap<*, *>
    } catch (e: Throwable) {
        null
    }
}

fun Bundle?.json(key: String): JSONObject {
  return Json.create(string(key))
}

fun Bundle?.jsonOrNull(key: String): JSONObject? {
  // An absent key or text that is not valid JSON gives null.
  return stringOrNull(key)?.let {
    try {
      JSONObject(it)
    } catch (e: Throwable) {
      null
    }
  }
}
