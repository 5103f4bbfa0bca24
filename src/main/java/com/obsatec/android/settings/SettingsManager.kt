package com.obsatec.android.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

object SettingsManager {

    /**
     * The preferences that the settings screens write (keys in values/pref_keys.xml).
     */
    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }
}
