package com.obsatec.android.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.obsatec.android.BuildConfig
import com.obsatec.android.R
import com.obsatec.android.core.Torrent
import com.obsatec.android.fragments.CatalogFragment
import com.obsatec.android.settings.SettingsManager
import com.calvotor.common_lib.utils.extensions.baseContext
import com.calvotor.common_lib.utils.extensions.scope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

object UpdateUtils {
    /** The About screen's "check on start-up" switch writes this key too. */
    private const val PREF_CHECK_ON_STARTUP = "pref_about_check_version_startup"

    /**
     * What the update-information address answers: the newest version and where to get it.
     */
    class UpdateInfo(val versionCode: Int, val versionName: String, val url: String)

    @JvmStatic
    fun isCheck(context: Context?): Boolean {
        context ?: return false
        return SettingsManager.getPreferences(context).getBoolean(PREF_CHECK_ON_STARTUP, false)
    }

    @JvmStatic
    fun setIsCheck(context: Context?, value: Boolean) {
        context ?: return
        SettingsManager.getPreferences(context).edit().putBoolean(PREF_CHECK_ON_STARTUP, value).apply()
    }

    /**
     * Asks `<catalog>/app/update` for the newest version and says whether it is newer than this
     * app's. When the user asked (isManual), every outcome is said; the start-up check says only
     * a newer version.
     */
    @JvmStatic
    @JvmOverloads
    fun checkForUpdates(context: Context?, isManual: Boolean = false) {
        context ?: return
        val url = Utils.addPathToURL(Utils.addPathToURL(CatalogFragment.getCatalogUrl(context), "app"), "update")
        context.scope?.launch {
            val body = withContext(Dispatchers.IO) {
                Utils.fetchHttpUrl(context.applicationContext, url)?.let { String(it, Charsets.UTF_8) }
            }
            val info = parseUpdate(body)
            val message = when {
                info == null -> if (isManual) context.getString(R.string.settings_update_failed) else null
                isNewer(info) -> context.getString(R.string.settings_update_available, info.versionName, info.url)
                else -> if (isManual) context.getString(R.string.settings_update_latest) else null
            }
            message ?: return@launch
            val activity = context.baseContext ?: return@launch
            if (activity.isFinishing) return@launch
            AlertDialog.Builder(activity, R.style.BaseTheme_Dialog_Dark)
                .setTitle(R.string.pref_about_check_version_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }

    /**
     * Reads `{"version_code": Int, "version_name": String, "url": String}`; null when the body
     * is missing or is not that.
     */
    @JvmStatic
    fun parseUpdate(body: String?): UpdateInfo? {
        body ?: return null
        return try {
            val json = JSONObject(body)
            UpdateInfo(json.getInt("version_code"), json.optString("version_name"), json.optString("url"))
        } catch (e: Throwable) {
            null
        }
    }

    @JvmStatic
    @JvmOverloads
    fun isNewer(info: UpdateInfo, versionCode: Int = BuildConfig.VERSION_CODE): Boolean {
        return info.versionCode > versionCode
    }

    /**
     * Opens a file of the torrent (path inside its download folder) in a viewer app, through the
     * app's FileProvider. Failures, such as no app for the type, open nothing.
     */
    @JvmStatic
    fun openFile(context: Context?, torrent: Torrent?, path: String?) {
        context ?: return
        torrent ?: return
        path ?: return
        runCatching {
            val file = File(torrent.downloadPath, path)
            val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        }
    }
}
