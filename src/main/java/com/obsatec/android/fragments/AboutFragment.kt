/*
 * Shows the About preference screen and sets up its entries once the fragment is created. The
 * version entry shows the build number as its summary. The update-check controls appear only when
 * AppSettings.isFull() is true. The privacy-policy link opens differently depending on
 * AppSettings.isTV(), and the feedback entry is hidden on TV.
 */
package com.obsatec.android.fragments

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.obsatec.android.R
import com.obsatec.android.activity.WebViewActivity
import com.obsatec.android.utils.AppSettings
import com.obsatec.android.utils.UpdateUtils
import com.obsatec.android.utils.Utils
import java.util.Locale

class AboutFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_about, rootKey)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The superclass onCreate runs onCreatePreferences, so the findPreference lookups below
        // can only find entries after this call.
        super.onCreate(savedInstanceState)

        findPreference<Preference>("pref_about_version")?.let {
            it.summary = Utils.getBuildNumber(activity)
        }

        // The safe cast leaves the switch null when the key is missing or belongs to another
        // preference type, and then nothing below runs for it.
        val prefAboutCheckVersionStartup = findPreference<Preference>("pref_about_check_version_startup") as? SwitchPreferenceCompat
        prefAboutCheckVersionStartup?.let {
            if (AppSettings.isFull()) {
                it.isChecked = UpdateUtils.isCheck(activity)
                it.setOnPreferenceChangeListener { _, newValue ->
                    UpdateUtils.setIsCheck(activity, newValue as? Boolean ?: false)
                    true
                }
            } else {
                it.isVisible = false
            }
        }

        val prefAboutCheckVersion = findPreference<Preference>("pref_about_check_version")
        prefAboutCheckVersion?.let {
            it.isVisible = AppSettings.isFull()
            it.setOnPreferenceClickListener {
                UpdateUtils.checkForUpdates(activity, true)
                true
            }
        }

        val prefPrivacyPolicy = findPreference<Preference>("pref_about_privacy_policy")
        prefPrivacyPolicy?.let {
            it.setOnPreferenceClickListener {
                // The query carries the default locale's country code, for example US, not its
                // language.
                val url = "http://app.example/privacy?lang=" + Locale.getDefault().country
                if (AppSettings.isTV()) {
                    WebViewActivity.show(activity, url)
                } else {
                    Utils.openUrl(activity, url)
                }
                true
            }
        }

        val prefFeedback = findPreference<Preference>("pref_about_feedback")
        prefFeedback?.let {
            if (AppSettings.isTV()) {
                it.isVisible = false
            } else {
                it.setOnPreferenceClickListener {
                    Utils.sendFeedback(activity)
                    true
                }
            }
        }
    }
}
