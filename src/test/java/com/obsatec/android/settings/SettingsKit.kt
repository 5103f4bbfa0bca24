/*
 * Shared helpers for the settings tests. idle advances the main looper's clock, and waitFor polls
 * a condition. SettingsScreen opens the settings root in MainActivityTV, reads row titles, and
 * returns the detail fragment that a focused row shows.
 */
package com.obsatec.android.settings

import android.os.Looper
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.obsatec.android.R
import com.obsatec.android.activity.MainActivityTV
import com.obsatec.android.fragment.SettingsRootFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * With the default 0, only tasks that are already due run.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun waitFor(cond: () -> Boolean): Boolean {
    // Up to 200 rounds, each with 10 ms of looper time, a check and 100 ms of real sleep: about 20
    // s of real sleep in total before it returns false.
    repeat(200) { idle(10); if (cond()) return true; Thread.sleep(100) }
    return false
}

class SettingsScreen {
    val activity: MainActivityTV = Robolectric.buildActivity(MainActivityTV::class.java).setup().get()
    val rows: RecyclerView

    init {
        activity.launchFragmentAtNavController(SettingsRootFragment::class.java.name, false)
        idle(100)
        // Read after the launch and idle, once SettingsRootFragment is the current fragment and
        // has its view.
        rows = (activity.currentFragment as SettingsRootFragment).requireView().findViewById(R.id.recyclerView)
    }

    /**
     * The !! throws if the row has no view holder, which happens when it is not laid out.
     */
    fun title(row: Int) = rows.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(android.R.id.title).text.toString()

    /**
     * Focusing a row is what shows its screen in detail_fragment_container. The 500 ms idle lets
     * that fragment commit before it is looked up.
     */
    fun focus(row: Int): PreferenceFragmentCompat {
        rows.findViewHolderForAdapterPosition(row)!!.itemView.requestFocus()
        idle(500)
        return activity.supportFragmentManager.findFragmentById(R.id.detail_fragment_container) as PreferenceFragmentCompat
    }
}

fun PreferenceFragmentCompat.pref(key: String): Preference = findPreference(key)!!
