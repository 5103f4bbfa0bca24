package com.obsatec.android.fragments

import android.content.Context
import com.calvotor.common_lib.utils.extensions.stringOrNull
import com.obsatec.android.R
import com.obsatec.android.settings.SettingsManager

/**
 * The catalog screen; the app uses only its companion's getCatalogUrl, the catalog server's
 * address that the search and catalog screens ask.
 */
class CatalogFragment : AppFragment() {

    companion object {
        /** The address while the setting is unset: a catalog server on this machine. */
        const val DEFAULT_CATALOG_URL = "http://127.0.0.1:8090/"

        /**
         * The catalog server's address: the setting pref_key_catalog_url (Network settings), or
         * DEFAULT_CATALOG_URL when it is unset or blank or there is no context.
         */
        @JvmStatic
        fun getCatalogUrl(context: Context?): String {
            context ?: return DEFAULT_CATALOG_URL
            val key = context.getString(R.string.pref_key_catalog_url)
            return SettingsManager.getPreferences(context).stringOrNull(key)
                ?.takeIf { it.isNotBlank() } ?: DEFAULT_CATALOG_URL
        }
    }
}
