/*
 * Builds the scheduling screen from pref_scheduling and fills its start and shutdown time
 * preferences with the stored minutes, or SchedulerReceiver's defaults when none are stored. While
 * the fragment lives, it listens to the shared preferences. A change to either scheduling switch
 * or either time calls SchedulerReceiver.setAlarms. The listener is registered in
 * onCreatePreferences and unregistered in onDestroy.
 */
package com.obsatec.android.settings

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.obsatec.android.R
import com.obsatec.android.receivers.SchedulerReceiver
import com.obsatec.android.settings.customprefs.TimeInterface

class SchedulingSettingsFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_scheduling, rootKey)

        val prefs = SettingsManager.getPreferences(requireContext())
        // The time preferences keep no value of their own: hand them the stored times.
        (findPreference<Preference>(getString(R.string.pref_key_scheduling_start_time)) as? TimeInterface)
            ?.setTime(prefs.getInt(getString(R.string.pref_key_scheduling_start_time), SchedulerReceiver.DEFAULT_START_TIME))
        (findPreference<Preference>(getString(R.string.pref_key_scheduling_shutdown_time)) as? TimeInterface)
            ?.setTime(prefs.getInt(getString(R.string.pref_key_scheduling_shutdown_time), SchedulerReceiver.DEFAULT_SHUTDOWN_TIME))

        // Registration follows the seeding above, so setting the times on the preferences is not
        // itself seen as a change.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroy() {
        // Unregistering is skipped when the fragment no longer has a context.
        context?.let { SettingsManager.getPreferences(it).unregisterOnSharedPreferenceChangeListener(this) }
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Changes that arrive once the fragment has lost its context are ignored.
        val context = context ?: return
        // Keys are resolved from string resources on each call; a null key or any unrelated key
        // matches none of them.
        val keys = setOf(
            R.string.pref_key_enable_scheduling_start,
            R.string.pref_key_enable_scheduling_shutdown,
            R.string.pref_key_scheduling_start_time,
            R.string.pref_key_scheduling_shutdown_time
        ).map { context.getString(it) }
        // A change of a switch or a time sets the alarms anew.
        if (key in keys) {
            SchedulerReceiver.setAlarms(context.applicationContext)
        }
    }
}
