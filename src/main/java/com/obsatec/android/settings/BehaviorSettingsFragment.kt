/*
 * Shows the behavior settings screen, built entirely from the pref_behavior XML resource with no
 * further setup or listeners.
 */
package com.obsatec.android.settings

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.obsatec.android.R

class BehaviorSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_behavior, rootKey)
    }
}
