/*
 * Builds the network settings screen from pref_network and sets the port preference's text field
 * to number input.
 */
package com.obsatec.android.settings

import android.os.Bundle
import android.text.InputType
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import com.obsatec.android.R

class NetworkSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_network, rootKey)

        // The listener runs each time the edit dialog binds its text field, so every opening gets
        // the numeric input type; if no port preference exists, nothing is set.
        findPreference<EditTextPreference>(getString(R.string.pref_key_port))?.setOnBindEditTextListener {
            it.inputType = InputType.TYPE_CLASS_NUMBER
        }
    }
}
