package com.obsatec.android.utils

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.TypedValue
import com.obsatec.android.BuildConfig
import com.obsatec.android.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

object Utils {

    private const val TAG = "App"

    @JvmStatic
    fun log(message: String?) {
        Log.d(TAG, message ?: "null")
    }

    @JvmStatic
    fun printStackTrace(e: Throwable?) {
        Log.e(TAG, e?.message ?: "error", e)
    }

    /**
     * A byte count as text in binary units: "512 B", "1.5 MB"; without fraction whole units only,
     * "2 MB".
     */
    @JvmStatic
    @JvmOverloads
    @Suppress("UNUSED_PARAMETER")
    fun calculateSize(context: Context?, size: Number, isFraction: Boolean = true): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = size.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        val locale = Locale.getDefault()
        return if (isFraction && unit > 0) {
            String.format(locale, "%.1f %s", value, units[unit])
        } else {
            String.format(locale, "%d %s", Math.round(value), units[unit])
        }
    }

    /**
     * Orders names ignoring case, then by case; null comes first.
     */
    @JvmStatic
    fun compareString(s1: String?, s2: String?): Int {
        if (s1 == null || s2 == null) {
            return if (s1 == s2) 0 else if (s1 == null) -1 else 1
        }
        val res = s1.compareTo(s2, ignoreCase = true)
        return if (res != 0) res else s1.compareTo(s2)
    }

    /**
     * Opens the address in whatever app handles it; false when none could be started.
     */
    @JvmStatic
    fun openUrl(context: Context?, url: String?): Boolean {
        if (context == null || url.isNullOrEmpty()) return false
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /** The extension after the last dot of the name, without the dot; "" when there is none. */
    @JvmStatic
    fun getFileExt(fileName: String?): String {
        val name = fileName ?: return ""
        val dot = name.lastIndexOf('.')
        return if (dot < 0 || dot == name.length - 1 || name.indexOf('/', dot) >= 0) "" else name.substring(dot + 1)
    }

    @JvmStatic
    fun isStringEmpty(s: String?): Boolean = s.isNullOrEmpty()

    /** True for a string with at least one character. */
    @JvmStatic
    fun isString(s: String?): Boolean = !s.isNullOrEmpty()

    /** The clipboard's first item as text, or null. */
    @JvmStatic
    fun getClipboard(context: Context?): String? {
        context ?: return null
        return try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
            val clip = clipboard.primaryClip ?: return null
            if (clip.itemCount == 0) null else clip.getItemAt(0).coerceToText(context)?.toString()
        } catch (e: Throwable) {
            null
        }
    }

    @JvmStatic
    fun isMagnetUrl(s: String?): Boolean = s?.trim()?.startsWith("magnet:", ignoreCase = true) == true

    /** The address with one path segment added: ("http://h/", "search") and ("http://h", "search") give "http://h/search". */
    @JvmStatic
    fun addPathToURL(url: String?, path: String?): String {
        val base = url ?: ""
        val segment = (path ?: "").trimStart('/')
        return if (base.endsWith("/")) base + segment else "$base/$segment"
    }

    @JvmStatic
    fun urlEncode(s: String?): String = URLEncoder.encode(s ?: "", "UTF-8")

    /** "#RRGGBB", "#AARRGGBB" or a colour name as a colour; 0 when it is none of these. */
    @JvmStatic
    fun stringToColor(s: String?): Int {
        if (s.isNullOrBlank()) return 0
        return try {
            Color.parseColor(s.trim())
        } catch (e: Throwable) {
            0
        }
    }

    /** Colours the status bar with the theme's dark primary colour. */
    @JvmStatic
    fun showColoredStatusBar_KitKat(activity: Activity?) {
        val window = activity?.window ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val value = TypedValue()
            if (activity.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimaryDark, value, true)) {
                window.statusBarColor = value.data
            }
        }
    }

    /** Opens a mail app with a message to the app's feedback address, the version in its subject. */
    @JvmStatic
    fun sendFeedback(context: Context?) {
        context ?: return
        try {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.shell_feedback_email))).apply {
                putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + getBuildNumber(context))
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Throwable) {
            printStackTrace(e)
        }
    }

    @JvmStatic
    fun minmax(minValue: Float, value: Float, maxValue: Float): Float = max(minValue, min(value, maxValue))

    /** The version shown to the user: "1.0 (1)". */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getBuildNumber(context: Context?): String = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

    /** The theme of the app's activities. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getAppTheme(context: Context?): Int = R.style.AppTheme

    /**
     * The body of a GET request, or null when it fails or answers with an error status. It blocks,
     * so it is called off the main thread.
     */
    @JvmStatic
    fun fetchHttpUrl(context: Context?, url: String): ByteArray? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = true
            }
            val code = connection.responseCode
            val body = if (code in 200..299) connection.inputStream.use { it.readBytes() } else null
            context?.let { LoggerUtils.log(it, "fetch", url, code, body?.let { b -> "${b.size} bytes" } ?: "") }
            body
        } catch (e: Throwable) {
            printStackTrace(e)
            null
        } finally {
            connection?.disconnect()
        }
    }
}
