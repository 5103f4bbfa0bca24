/*
 * Reads and writes org.json trees through lenient accessors that do not throw. Each typed getter
 * walks a key/index path with rawData, then converts the found value with one of the asX
 * coercions. Failures become a default (empty string, 0, false, the current date, white, an empty
 * collection), and most OrNull forms return null when the path is missing. The iteration and list
 * helpers skip array elements that are not JSONObjects, and the setters swallow JSONException so
 * calls can be chained. findAndSet, merge and set change the receiver in place, while insert
 * builds a new array.
 */
package com.calvotor.common_lib.utils.extensions

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import com.obsatec.android.utils.Utils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.math.BigDecimal
import java.nio.charset.Charset
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Converts a scalar to text: a String as is, Int and Long in decimal, and a ByteArray decoded as
 * UTF-8. Any other type, including null, Boolean, Float and JSONObject, yields an empty string.
 */
inline val Any?.asString get(): String {
    var txt = ""
    when (this) {
        is String -> {
            txt = this
        }
        is Int -> {
            txt = this.toString()
        }
        is Double -> {
            txt = this.toString()
            // Double.toString switches to scientific notation for large and small magnitudes, e.g.
            // 1.0E7; BigDecimal.toPlainString turns that into 10000000 so callers never see an
            // exponent.
            if (txt.contains("E")) {
                try {
                    txt = BigDecimal(txt).toPlainString()
                } catch (e: Throwable) {
                }
            }
        }
        is Long -> {
            txt = this.toString()
        }
        is ByteArray -> {
            try {
                txt = String(this, Charset.forName("UTF-8"))
            } catch (e: Throwable) {
            }
        }
    }
    return txt
}

/**
 * Numbers are true when non-zero. Strings are true unless they are empty, "false" or "0" after
 * lowercasing, so "FALSE" is false but "no" or " 0" is true. Doubles, null and every other type
 * give false.
 */
inline val Any?.asBool get(): Boolean {
    var bool = false
    if (this is Boolean) {
        bool = this
    } else if (this is Int) {
        bool = this != 0
    } else if (this is Long) {
        bool = this != 0L
    } else if (this is String) {
        // Locale.ENGLISH makes the lowercase comparison independent of the device locale.
        val str = this.lowercase(Locale.ENGLISH)
        if (str.isNotEmpty() && str != "false" && str != "0") {
            bool = true
        }
    }
    return bool
}

/**
 * Long values are narrowed by toInt, which keeps the low 32 bits, so 4294967297L becomes 1.
 * Doubles round to nearest with halves going up, so 2.5 gives 3 and -2.5 gives -2. For NaN,
 * roundToInt throws and the result is 0. Float, Boolean and other types give 0.
 */
val Any?.asInt get(): Int {
    var int: Int
    try {
        if (this == null) {
            int = 0
        } else if (this is Int) {
            int = this
        } else if (this is Long) {
            int = this.toInt()
        } else if (this is Double) {
            int = this.roundToInt()
        } else if (this is String) {
            // Strings must be plain decimal integers: "12.7" or " 12" fail and give 0.
            int = string2int()
        } else {
            int = 0;
        }
        return int
    } catch (e: Throwable) {
    }
    return 0
}

/**
 * Parses with radix 10 and maps null, any parse failure or an overflow such as "3000000000" to 0.
 */
private fun String?.string2int(): Int {
    try {
        if (this != null) return this.toInt(10)
    } catch (e: Throwable) {
    }
    return 0
}

inline val Any?.asLong get(): Long {
    try {
        var long: Long = 0
        when (this) {
            is Int -> {
                long = this.toLong()
            }
            is Long -> {
                long = this
            }
            is Double -> {
                // NaN makes roundToLong throw IllegalArgumentException, which is caught below and
                // gives 0.
                long = this.roundToLong()
            }
            is String -> {
                // Long.decode accepts signed decimal, 0x/0X/# hexadecimal and leading-zero octal,
                // so "0x1F" gives 31 and "010" gives 8, not 10. Text with a decimal point throws
                // and returns 0.
                long = java.lang.Long.decode(this)
            }
        }
        return long
    } catch (e: Exception) {
    }
    return 0
}

/**
 * Unlike asInt, a Float is accepted and widened. Strings go through string2double, and anything
 * else gives 0.0.
 */
val Any?.asDouble get(): Double {
    var double: Double
    try {
        if (this == null) {
            double = 0.0
        } else if (this is Double) {
            double = this
        } else if (this is Float) {
            double = this.toDouble()
        } else if (this is String) {
            double = string2double()
        } else if (this is Int) {
            double = this.toDouble()
        } else if (this is Long) {
            double = this.toDouble()
        } else {
            double = 0.0
        }
        return double
    } catch (e: Throwable) {
    }
    return 0.0
}

/**
 * Narrowing happens after the double conversion, so a String or Long source is parsed exactly as
 * in asDouble.
 */
inline val Any?.asFloat get() = this.asDouble.toFloat()

/**
 * Tries the locale-independent Kotlin parser first, which accepts "1234.5" and "1e3". The device
 * locale's NumberFormat is used only when that fails.
 */
private fun String?.string2double(): Double {
    try {
        try {
            this ?: return 0.0
            return this.toDouble()
        } catch (e: Throwable) {
        }
        // Fall back to the default locale's number format without grouping separators
        var num = this

        val numFormat = NumberFormat.getInstance()
        if (numFormat is DecimalFormat) {
            numFormat.decimalFormatSymbols?.groupingSeparator?.let {
                // Regex.escape is needed because the separator may be a regex metacharacter such
                // as '.'.
                num = num?.replace(Regex(Regex.escape(it.toString())), "")
            }
        }
        return numFormat.parse(num)?.toDouble() ?: 0.0
    } catch (e: Throwable) {
    }
    return 0.0
}

/**
 * A Long is taken as milliseconds since the epoch. A String goes through asLong, so non-numeric
 * text becomes Date(0), the epoch, rather than now. Int values and all other types give the
 * current time.
 */
inline val Any?.asDate
    get() = try {
        when (this) {
            is Date -> this
            is Long -> Date(this)
            is String -> Date(this.asLong)
            else -> Date()
        }
    } catch (e: Throwable) {
        Date()
    }

private inline val Any?.asColor
    get(): Int {
        // The value is first rendered by asString, so an Int color reaches Utils.stringToColor as
        // decimal digits and a Boolean as an empty string.
        return Utils.stringToColor(this.asString)
    }


// A single array or collection argument is used as the whole path
fun Any?.rawData(vararg data: Any?): Any? {
    // Walks the path one step at a time: a String step reads that key from the current JSONObject,
    // and any other step is cast to Int and indexes the current JSONArray. Example: on
    // {"items":[{"id":7}]}, rawData("items", 0, "id") returns 7. An empty path returns the
    // receiver itself.
    var node: Any? = this
    var path: Array<out Any?> = data
    path.firstOrNull().let {
        path = when (it) {
            is Array<*> -> {
                it
            }
            is Collection<*> -> {
                it.toTypedArray()
            }
            else -> {
                path
            }
        }
    }
    try {
        for (step in path) {
            // The member JSONObject.get and JSONArray.get take precedence over the vararg get
            // extensions below, so these are the library lookups that throw.
            node = when (step) {
                is String -> {
                    (node as JSONObject)[step]
                }
                else -> {
                    (node as JSONArray)[step as Int]
                }
            }
        }
        return node
    } catch (e: Throwable) {
    }
    // A missing key, an out-of-range index, a wrong node type or a non-Int index step ends here as
    // null. A stored JSON null comes back as JSONObject.NULL instead, which is non-null, so has()
    // reports it as present and string() gives "".
    return null
}

/**
 * get and getOrNull are the same lookup under two names; both return null without walking when the
 * receiver is null.
 */
inline operator fun JSONObject?.get(vararg data: Any?) = this?.rawData(*data)
inline fun JSONObject?.getOrNull(vararg data: Any?) = this?.rawData(*data)
inline operator fun JSONArray?.get(vararg data: Any?) = this?.rawData(*data)
inline fun JSONArray?.getOrNull(vararg data: Any?) = this?.rawData(*data)

/**
 * string falls back to "" only when the path is missing. stringOrNull returns "" rather than null
 * for a found value that asString cannot convert, such as a Boolean or a nested object.
 */
inline fun JSONObject?.string(vararg data: Any?) = this.rawData(*data)?.asString ?: ""
inline fun JSONObject?.stringOrNull(vararg data: Any?) = this.rawData(*data)?.asString

inline fun JSONArray?.string(vararg data: Any?) = this.rawData(*data)?.asString ?: ""

inline fun JSONObject?.title(vararg data: Any?) = this.titleOrNull(*data) ?: ""
/**
 * Resolves a localized object of the shape {"values":{language: text}, "defaultLocale": ...,
 * "value": ...}. It tries the device language, then the language named by defaultLocale, then the
 * plain value field. Example: with device language "fr", values {"en":"Hi"} and defaultLocale
 * "en", the result is "Hi". A plain string at the path is returned unchanged; other types give
 * null.
 */
inline fun JSONObject?.titleOrNull(vararg data: Any?): String? {
    this.rawData(*data).let {
        when (it) {
            is JSONObject -> {
                val values = it.jsonOrNull("values")
                if (values != null) {
                    var title = values.stringOrNull(Locale.getDefault().language)
                    if (title == null) {
                        // When defaultLocale is absent, string returns "" and the lookup uses the
                        // empty key.
                        title = values.stringOrNull(it.string("defaultLocale"))
                    }
                    if (title != null) return title
                }
                return it.stringOrNull("value")
            }
            is String -> {
                return it
            }
            else -> {
                return null
            }
        }
    }
}

inline fun JSONArray?.stringOrNull(vararg data: Any?) = this.rawData(*data)?.asString

/**
 * Like the typed pairs below, the OrNull form returns null only when the path is missing. A found
 * but unparsable value gives false or 0 rather than null.
 */
inline fun JSONObject?.bool(vararg data: Any?) = this.rawData(*data)?.asBool ?: false
inline fun JSONObject?.boolOrNull(vararg data: Any?) = this.rawData(*data)?.asBool

inline fun JSONArray?.bool(vararg data: Any?) = this.rawData(*data)?.asBool ?: false
inline fun JSONArray?.boolOrNull(vararg data: Any?) = this.rawData(*data)?.asBool

inline fun JSONObject?.int(vararg data: Any?) = this.rawData(*data)?.asInt ?: 0
inline fun JSONObject?.intOrNull(vararg data: Any?) = this.rawData(*data)?.asInt

inline fun JSONArray?.int(vararg data: Any?) = this.rawData(*data)?.asInt ?: 0
inline fun JSONArray?.intOrNull(vararg data: Any?) = this.rawData(*data)?.asInt

inline fun JSONObject?.dp(context: Context?, vararg data: Any?) = this.dpOrNull(context, *data) ?: 0f
/**
 * A null context gives null here, so dp then returns 0f.
 */
inline fun JSONObject?.dpOrNull(context: Context?, vararg data: Any?) = this.floatOrNull(*data)?.let { context?.dp(it) }
/**
 * Falls back to getDimension(dimen) when the path is missing or context.dp yields null. With a
 * null context both branches are null and the result is 0f.
 */
inline fun JSONObject?.dpOrDimen(context: Context?, dimen: Int, vararg data: Any?) = this.floatOrNull(*data)?.let { context?.dp(it) } ?:context?.getDimension(dimen)?:0f

inline fun JSONObject?.long(vararg data: Any?) = this.rawData(*data)?.asLong ?: 0L
inline fun JSONObject?.longOrNull(vararg data: Any?) = this.rawData(*data)?.asLong

inline fun JSONArray?.long(vararg data: Any?) = this.rawData(*data)?.asLong ?: 0L
inline fun JSONArray?.longOrNull(vararg data: Any?) = this.rawData(*data)?.asLong

inline fun JSONObject?.double(vararg data: Any?) = this.rawData(*data)?.asDouble ?: 0.0
inline fun JSONObject?.doubleOrNull(vararg data: Any?) = this.rawData(*data)?.asDouble

inline fun JSONArray?.double(vararg data: Any?) = this.rawData(*data)?.asDouble ?: 0.0
inline fun JSONArray?.doubleOrNull(vararg data: Any?) = this.rawData(*data)?.asDouble

inline fun JSONObject?.float(vararg data: Any?) = this.rawData(*data)?.asFloat ?: 0f
inline fun JSONObject?.floatOrNull(vararg data: Any?) = this.rawData(*data)?.asFloat

inline fun JSONArray?.float(vararg data: Any?) = this.rawData(*data)?.asFloat ?: 0f
inline fun JSONArray?.floatOrNull(vararg data: Any?) = this.rawData(*data)?.asFloat

/**
 * A missing path gives the current time, the same as an unsupported value type inside asDate.
 */
inline fun JSONObject?.date(vararg data: Any?) = this.rawData(*data)?.asDate ?: Date()
inline fun JSONObject?.dateOrNull(vararg data: Any?) = this.rawData(*data)?.asDate

inline fun JSONArray?.date(vararg data: Any?) = this.rawData(*data)?.asDate ?: Date()
inline fun JSONArray?.dateOrNull(vararg data: Any?) = this.rawData(*data)?.asDate

/**
 * has and exists are identical; both treat a stored JSON null as present.
 */
inline fun JSONObject?.has(vararg data: Any?) = this.rawData(*data) != null
inline fun JSONObject?.exists(vararg data: Any?) = this.rawData(*data) != null

inline fun JSONArray?.has(vararg data: Any?) = this.rawData(*data) != null
inline fun JSONArray?.exists(vararg data: Any?) = this.rawData(*data) != null

/**
 * When the path is missing or does not hold an object, the new JSONObject returned is not attached
 * to the receiver, so writes to it are not stored in the tree.
 */
inline fun JSONObject?.json(vararg data: Any?) = this.rawData(*data) as? JSONObject ?: JSONObject()
inline fun JSONObject?.jsonOrNull(vararg data: Any?) = this.rawData(*data) as? JSONObject

inline fun JSONArray?.json(vararg data: Any?) = this.rawData(*data) as? JSONObject ?: JSONObject()
inline fun JSONArray?.jsonOrNull(vararg data: Any?) = this.rawData(*data) as? JSONObject


/**
 * Matching is case-sensitive: "semibold" maps to the same BOLD constant as "bold", while "Bold",
 * unknown values and a missing path give null.
 */
fun JSONObject?.textStyleOrNull(vararg path: Any?): Int? {
    val style = string(*path)
    return when (style) {
        "italic" -> {
            Typeface.ITALIC
        }
        "bold" -> {
            Typeface.BOLD
        }
        "semibold" -> {
            Typeface.BOLD
        }
        else -> {
            null
        }
    }
}

/**
 * Missing or unknown styles become Typeface.NORMAL.
 */
fun JSONObject?.textStyle(vararg path: Any?): Int {
    return textStyleOrNull(*path) ?: Typeface.NORMAL
}

/**
 * Same mapping as the JSONObject form, reading the path from an array.
 */
fun JSONArray?.textStyleOrNull(vararg path: Any?): Int? {
    val style = string(*path)
    return when (style) {
        "italic" -> {
            Typeface.ITALIC
        }
        "bold" -> {
            Typeface.BOLD
        }
        "semibold" -> {
            Typeface.BOLD
        }
        else -> {
            null
        }
    }
}


fun JSONArray?.isEmpty(): Boolean {
    return this == null || this.length() == 0
}

fun JSONArray?.isNotEmpty(): Boolean {
    return this != null && this.length() != 0
}

/**
 * An object counts as empty when its key iterator has no first element, so no keys are counted.
 */
fun JSONObject?.isEmpty(): Boolean {
    return this == null || !this.keys().hasNext()
}

fun JSONObject?.isNotEmpty(): Boolean {
    return this != null && this.keys().hasNext()
}

/**
 * Maps both null and an object without keys to null, so callers need only one null check.
 */
val JSONObject?.notEmptyOrNull: JSONObject?
    get() {
        return if (this == null || this.isEmpty()) null else this
    }

/**
 * Elements that are not JSONObjects make getJSONObject throw and are skipped. Exceptions thrown by
 * action itself are caught too, so the loop goes on after a failing callback. Because the function
 * is inline, a plain return inside action returns from the caller.
 */
inline fun JSONArray?.forEach(action: (JSONObject) -> Unit) {
    if (this == null) return
    val length = this.length()
    for (i in 0 until length) {
        try {
            action(this.getJSONObject(i))
        } catch (e: Throwable) {
        }
    }
}

/**
 * this[i] is the member JSONArray.get, so a stored JSON null arrives as JSONObject.NULL.
 */
inline fun JSONArray?.forEachRaw(action: (Any) -> Unit) {
    if (this == null) return
    val length = this.length()
    for (i in 0 until length) {
        try {
            action(this[i])
        } catch (e: Throwable) {
        }
    }
}

/**
 * The index passed to action is the element's position in the whole array, so positions of skipped
 * elements are missing: [{}, 5, {}] calls action with 0 and 2.
 */
inline fun JSONArray?.forEachIndexed(action: (Int, JSONObject) -> Unit) {
    if (this == null) return
    val length = this.length()
    for (i in 0 until length) {
        try {
            action(i, this.getJSONObject(i))
        } catch (e: Throwable) {
        }
    }
}

/**
 * A predicate that throws is treated as a non-match for that element.
 */
inline fun JSONArray?.firstOrNull(predicate: (JSONObject) -> Boolean): JSONObject? {
    if (this == null) return null
    val length = this.length()
    for (i in 0 until length) {
        try {
            val json = this.getJSONObject(i)
            if (predicate(json)) return json
        } catch (e: Throwable) {
        }
    }
    return null
}

inline fun JSONArray?.exists(predicate: (JSONObject) -> Boolean): Boolean {
    if (this == null) return false
    val length = this.length()
    for (i in 0 until length) {
        try {
            val json = this.getJSONObject(i)
            if (predicate(json)) return true
        } catch (e: Throwable) {
        }
    }
    return false
}
/**
 * Returns null, not -1, when no object element matches.
 */
inline fun JSONArray?.indexOf(predicate: (JSONObject) -> Boolean): Int? {
    if (this == null) return null
    val length = this.length()
    for (i in 0 until length) {
        try {
            val json = this.getJSONObject(i)
            if (predicate(json)) return i
        } catch (e: Throwable) {
        }
    }
    return null
}
/**
 * Returns the first non-null result of transform. Elements that are not objects, or whose
 * transform throws, are skipped.
 */
inline fun <R> JSONArray?.firstInstance(transform: (JSONObject) -> R): R? {
    if (this == null) return null
    val length = this.length()
    for (i in 0 until length) {
        try {
            val json = this.getJSONObject(i)
            val r = transform(json)
            if (r != null) return r
        } catch (e: Throwable) {
        }
    }
    return null
}

inline fun JSONArray?.textStyle(vararg path: Any?): Int {
    return textStyleOrNull(*path) ?: Typeface.NORMAL
}

/**
 * Keeps only JSONObject elements, in array order, so [{}, "x", {}] gives a list of two.
 */
val JSONArray.asList: ArrayList<JSONObject>
    get() {
        val list = ArrayList<JSONObject>()
        for (i in 0 until this.length()) {
            try {
                list.add(this[i] as JSONObject)
            } catch (e: Throwable) {
            }
        }
        return list
    }

val JSONArray.asArray: Array<JSONObject>
    get() {
        val list = ArrayList<JSONObject>()
        for (i in 0 until this.length()) {
            try {
                list.add(this[i] as JSONObject)
            } catch (e: Throwable) {
            }
        }
        return list.toTypedArray()
    }

/**
 * Elements that getString rejects are dropped, so the list can be shorter than the array.
 */
val JSONArray.asStrings: ArrayList<String>
    get() {
        val list = ArrayList<String>()
        for (i in 0 until this.length()) {
            try {
                list.add(this.getString(i))
            } catch (e: Throwable) {
            }
        }
        return list
    }

/**
 * Unlike asList, this keeps every element, with JSON nulls as JSONObject.NULL.
 */
val JSONArray.asObjects: ArrayList<Any?>
    get() {
        val list = ArrayList<Any?>()
        for (i in 0 until this.length()) {
            try {
                list.add(this[i])
            } catch (e: Throwable) {
            }
        }
        return list
    }


/**
 * An empty list stands equally for a missing path, a non-array value and an array without object
 * elements.
 */
fun JSONObject?.list(vararg path: Any?): ArrayList<JSONObject> {
    return this.rawData(*path)?.let {
        (it as? JSONArray)?.let { array: JSONArray ->
            array.asList
        }
    } ?: ArrayList()
}

/**
 * Orders by sortIndex, then renderOrder, then original position, so ties keep their input order.
 * Missing keys read as 0: [{"sortIndex":2}, {}, {"sortIndex":1}] becomes [{}, {"sortIndex":1},
 * {"sortIndex":2}].
 */
val List<JSONObject>.sorted
    get() = this.mapIndexed { index, jObject -> Pair(jObject, index) }.sortedWith(Comparator { lhs, rhs ->
            val sortByIndexCompare = lhs.first.int("sortIndex") - rhs.first.int("sortIndex")
            if (sortByIndexCompare != 0) return@Comparator sortByIndexCompare

            val renderOrderCompare = lhs.first.int("renderOrder") - rhs.first.int("renderOrder")
            if (renderOrderCompare != 0) return@Comparator renderOrderCompare

            return@Comparator lhs.second - rhs.second
    }).map { it.first }

/**
 * Returns a new sorted list; the array inside the receiver keeps its order.
 */
fun JSONObject?.listSorted(vararg path: Any): List<JSONObject> {
    return this.list(*path).sorted
}

/**
 * Returns null only when the path is missing or does not hold an array. An array without object
 * elements gives an empty list.
 */
fun JSONObject?.listOrNull(vararg path: Any?): ArrayList<JSONObject>? {
    return this.rawData(*path)?.let {
        (it as? JSONArray)?.asList
    }
}

fun JSONArray?.list(vararg path: Any?): ArrayList<JSONObject> {
    return this.rawData(*path)?.let {
        (it as? JSONArray)?.asList
    }?:ArrayList()
}

fun JSONArray?.listSorted(vararg path: Any?): List<JSONObject> {
    return this.list(*path).sorted
}

fun JSONArray?.listOrNull(vararg path: Any?): ArrayList<JSONObject>? {
    return this.rawData(*path)?.let {
        (it as? JSONArray)?.asList
    }
}

fun JSONObject?.array(vararg path: Any?): Array<JSONObject> {
    return this.rawData(*path)?.let {
        (it as? JSONArray)?.asArray
    } ?: emptyArray()
}

fun JSONArray?.array(vararg path: Any?): Array<JSONObject> {
    return this.rawData(*path)?.let {
        (it as? JSONArray)?.asArray
    } ?: emptyArray()
}

/**
 * A missing path gives a new, detached JSONArray, so items added to it are not stored in the
 * receiver.
 */
fun JSONObject?.jsonArray(vararg path: Any?): JSONArray {
    return this.rawData(*path) as? JSONArray ?: JSONArray()
}

fun JSONObject?.jsonArrayOrNull(vararg path: Any?): JSONArray? {
    return this.rawData(*path) as? JSONArray
}

fun JSONArray?.jsonArray(vararg path: Any?): JSONArray {
    return this.rawData(*path) as? JSONArray ?: JSONArray()
}

fun JSONArray?.jsonArrayOrNull(vararg path: Any?): JSONArray? {
    return this.rawData(*path) as? JSONArray
}

/**
 * A missing path gives Color.WHITE. A found value goes to Utils.stringToColor through asColor.
 */
fun JSONObject?.color(vararg path: Any?): Int {
    return this.rawData(*path)?.asColor ?: Color.WHITE
}

fun JSONObject?.colorOrNull(vararg path: Any?): Int? {
    return this.rawData(*path)?.asColor
}

fun JSONArray?.color(vararg path: Any?): Int {
    return this.rawData(*path)?.asColor ?: Color.WHITE
}

fun JSONArray?.colorOrNull(vararg path: Any?): Int? {
    return this.rawData(*path)?.asColor
}

/**
 * Reads the name as a string and resolves it with context.findDrawable. Any exception there
 * becomes null, as do a null context and a missing path.
 */
fun JSONObject?.findDrawable(context: Context?, vararg path: Any?): Int? {
    return try {
        this?.stringOrNull(*path)?.let {
            context?.findDrawable(it)
        }
    } catch (e: Throwable) {
        null
    }
}

fun JSONArray?.findDrawable(context: Context?, vararg path: Any?): Int? {
    return try {
        this?.stringOrNull(*path)?.let {
            context?.findDrawable(it)
        }
    } catch (e: Throwable) {
        null
    }
}

/**
 * Integer.toHexString prints the unsigned value without leading zeros, so Color.WHITE (-1) gives
 * "ffffffff" and 0xFF gives "ff".
 */
inline val Int.colorToStr get() = Integer.toHexString(this)

inline val Int.toHex get() = this.colorToStr

/**
 * A JSONException from put, e.g. for a NaN or infinite number, is swallowed and the key is left
 * unchanged. A null value makes put remove the key. Returns the receiver for chaining.
 */
fun JSONObject.set(key: String, value: Any?): JSONObject {
    try {
        this.put(key, value)
    } catch (e: Throwable) {
    }
    return this;
}

/**
 * this.has is the member JSONObject.has(String), which counts a key holding JSON null as present,
 * so such a key is not overwritten.
 */
fun JSONObject.setIfNotExists(key: String, value: Any?) {
    try {
        if (!this.has(key)) this.put(key, value)
    } catch (e: Throwable) {
    }
}

/**
 * put(index, ...) pads the array with nulls when index is past the end; a negative index throws
 * and is ignored.
 */
fun JSONArray.set(index: Int, value: Any?): JSONArray {
    try {
        this.put(index, value)
    } catch (e: Throwable) {
    }
    return this;
}

fun JSONArray.set(value: Any?): JSONArray {
    try {
        this.put(value)
    } catch (e: Throwable) {
    }
    return this;
}

/**
 * Unlike set, a null value leaves an existing key in place instead of removing it.
 */
fun JSONObject.setIfNotNull(key: String, value: Any?): JSONObject {
    if (value != null)
        try {
            this.put(key, value)
        } catch (e: Throwable) {
        }
    return this;
}

/**
 * Builds a new array and leaves the receiver unchanged; the values go right after the element at
 * index. Example: [a,b,c].insert(1, [x,y]) gives [a,b,x,y,c]. An index outside 0 until length adds
 * no values, so the result is a plain copy.
 */
@Throws(JSONException::class)
fun JSONArray.insert(index: Int, values: Collection<*>): JSONArray {
    val array = JSONArray();
    val length = this.length();
    for (i in 0 until length) {
        // this[i] is the member get, which can throw JSONException, hence the @Throws declaration.
        array.put(this[i])
        if (index == i) {
            values.forEach {
                array.put(it);
            }
        }
    }

    return array;
}

/**
 * Uses the last path step as the key to write and the earlier steps as the path to its parent
 * object; a first element that is itself an array is used as the whole path. Returns the parent
 * that received the value, or null when the last step is not a String or the walk fails.
 */
fun JSONObject.findAndSet(path: Array<Any?>, value: Any?, createIfNeed: Boolean = true): JSONObject? {
    var node: Any = this;
    val steps = (path.firstOrNull() as? Array<Any?>) ?: path;
    val name: String = steps.lastOrNull() as? String ?: return null;
    val parts = ArrayList<Any>();
    // Null steps are dropped from the parent path, along with the last step.
    steps.forEachIndexed { index, step ->
        val p = if (index == steps.size - 1) null
        else step;
        if (p != null) parts.add(p);
    }
    // If the parent already exists as an object, only the final key is set.
    val parent = node.rawData(*parts.toTypedArray()) as? JSONObject;
    if (parent != null) {
        parent.set(name, value);
        return parent;
    } else {
        if (createIfNeed) {
            try {
                // Example: on {}, the path ["a","b","c"] with value 5 creates a and b and gives
                // {"a":{"b":{"c":5}}}, returning the b object. String steps create missing objects
                // and replace non-object values with new objects; Int steps only index existing
                // arrays and never create them.
                parts.forEach {
                    when (it) {
                        is String -> {
                            node = (node as JSONObject).opt(it) as? JSONObject ?: run {
                                val json = JSONObject();
                                (node as JSONObject).set(it, json);
                                json;
                            };
                        }
                        else -> {
                            node = (node as JSONArray)[it as Int];
                        }
                    }
                }
                (node as JSONObject).put(name, value);
                return node as JSONObject;
            } catch (e: Throwable) {
                Utils.printStackTrace(e);
            }
        }
    }
    return null;
}

/**
 * Returns every element of the array at path, or an empty list when the path is missing or does
 * not hold an array.
 */
fun JSONObject.asObjects(vararg path: Any?): ArrayList<Any?> {
    val list = ArrayList<Any?>();
    this.jsonArrayOrNull(*path)?.let {
        val length = it.length();
        for (i in 0 until length) {
            try {
                list.add(it[i]);
            } catch (e: Throwable) {
            }
        }
    }
    return list;
}

val JSONObject.copy: JSONObject
    get() {
        // Builds the copy by passing the receiver's JSON text to Json.create.
        return Json.create(this.toString());
    }

val JSONArray.copy: JSONArray
    get() {
        return Json.createArray(this.toString());
    }

/**
 * Writes the JSON text to an app-private internal file through openFileOutput with MODE_PRIVATE,
 * which replaces any existing file of that name. Returns false for a null context or any I/O
 * failure; use closes the writer and its stream in both cases.
 */
fun JSONObject.toFile(context: Context?, fileName: String): Boolean {
    context?: return false;
    return try {
        val outputStream: FileOutputStream = context.openFileOutput(
            fileName,
            Context.MODE_PRIVATE
        )
        OutputStreamWriter(outputStream).use { outputStreamWriter ->
            outputStreamWriter.write(this.toString())
            outputStreamWriter.flush()
        }

        true
    } catch (e: Throwable) {
        false
    }
}

fun JSONArray.toFile(context: Context?, fileName: String): Boolean {
    context?: return false;
    return try {
        val outputStream: FileOutputStream = context.openFileOutput(
            fileName,
            Context.MODE_PRIVATE
        )
        OutputStreamWriter(outputStream).use { outputStreamWriter ->
            outputStreamWriter.write(this.toString())
            outputStreamWriter.flush()
        }

        true
    } catch (e: Throwable) {
        false
    }
}

/**
 * Merges json into the receiver in place, recursing where both sides hold objects, while arrays
 * and scalars are replaced whole. Example: this {"a":{"x":1},"b":2} and json {"a":{"y":3},"b":4}
 * give {"a":{"x":1,"y":3},"b":4}. With isReplace false the result is {"a":{"x":1,"y":3},"b":2}.
 */
fun JSONObject?.merge(json: JSONObject?, isReplace: Boolean = true) {
    this?: return
    json?: return
    val keys: Iterator<String> = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        try {
            val current = this.getOrNull(key)
            val incoming = json.getOrNull(key)
            if (current is JSONObject && incoming is JSONObject) {
                current.merge(incoming, isReplace)
            } else if (isReplace) {
                // incoming is stored by reference, so later changes to it through json also show
                // here.
                this.put(key, incoming)
            } else {
                // A key holding JSON null reads as JSONObject.NULL, which is non-null, so that key
                // is kept rather than filled.
                if (current == null) {
                    this.put(key, incoming)
                }
            }
        } catch (e: Throwable) {
        }
    }
}
