/*
 * Builds the storage settings screen and manages the download folder preference. Its summary shows
 * getStoragePath. A click lists StorageUtils' volumes in AlertActivity with the current one
 * preselected, then stores the chosen volume's path and shows it. getStoragePath reads the stored
 * path and falls back to StorageUtils' default download folder when it is missing or empty.
 */
package com.obsatec.android.settings

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.obsatec.android.R
import com.obsatec.android.activity.AlertActivity
import com.calvotor.common_lib.utils.StorageUtils
import java.io.File

class StorageSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_storage, rootKey)

        findPreference<Preference>(getString(R.string.pref_key_save_torrents_in))?.let { pref ->
            pref.summary = getStoragePath(context)?.path
            pref.setOnPreferenceClickListener {
                selectFolder(pref)
                // Returning true marks the click as handled.
                true
            }
        }
    }

    /**
     * Offers the volumes the way the add screen's folder row does; the chosen volume's path
     * becomes the download folder.
     */
    private fun selectFolder(pref: Preference) {
        val context = context ?: return

        StorageUtils.getVolumesAsync(context) { list ->
            val current = getStoragePath(context)?.path
            // Matches by exact path, so a stored folder that is not a volume root gives -1.
            val index = list.indexOfFirst { it.uri.path == current }

            AlertActivity.show(
                context,
                context.getString(R.string.select_folder_to_save),
                null,
                list.map { it.name },
                index
            ) { chosenIndex ->
                val path = list.getOrNull(chosenIndex)?.uri?.path ?: return@show
                SettingsManager.getPreferences(context).edit()
                    .putString(context.getString(R.string.pref_key_save_torrents_in), path)
                    .apply()
                pref.summary = path
            }
        }
    }

    companion object {
        /**
         * The download folder as a file URI (as the volumes are): the stored path, else
         * StorageUtils' default download folder.
         */
        @JvmStatic
        fun getStoragePath(context: Context?): Uri? {
            context ?: return null
            // An empty stored string counts as unset and falls back to the default.
            val path = SettingsManager.getPreferences(context)
                .getString(context.getString(R.string.pref_key_save_torrents_in), null)
                ?.takeIf { it.isNotEmpty() }
                ?: StorageUtils.getDefaultDownloadPathStr(context)
            return Uri.fromFile(File(path))
        }
    }
}
