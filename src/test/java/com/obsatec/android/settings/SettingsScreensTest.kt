/*
 * Checks the settings screens under Robolectric through SettingsKit. Covered are the five root
 * rows and the screen each one shows when focused, and the default and changed storage path,
 * including a choice made in an AlertActivity. The tests also cover how the catalog URL preference
 * resolves and the scheduling time dialog's wheels with the alarm they set. On the About screen
 * they check the version row, the update check against a local CatalogServer, the startup-check
 * switch and the privacy link that opens WebViewActivity.
 */
package com.obsatec.android.settings

import android.app.AlarmManager
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.SwitchPreferenceCompat
import com.calvotor.common_lib.utils.StorageUtils
import com.obsatec.android.R
import com.obsatec.android.activity.AlertActivity
import com.obsatec.android.activity.WebViewActivity
import com.obsatec.android.fragments.AboutFragment
import com.obsatec.android.fragments.CatalogFragment
import com.obsatec.android.utils.UpdateUtils
import com.obsatec.android.view.WheelView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import stubs.catalog.CatalogServer
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    @Test
    fun rootListsFiveRowsAndFocusShowsEachScreen() {
        val s = SettingsScreen()
        assertEquals(5, s.rows.adapter!!.itemCount)
        listOf("Behaviour" to BehaviorSettingsFragment::class, "Network" to NetworkSettingsFragment::class,
            "Storage" to StorageSettingsFragment::class, "Scheduling" to SchedulingSettingsFragment::class,
            "About" to AboutFragment::class).forEachIndexed { i, (title, type) ->
            assertEquals(title, s.title(i))
            val f = s.focus(i)
            assertTrue(type.isInstance(f) && f.requireView().isShown)
            // Only the focused row is marked selected.
            assertTrue((0..4).all { s.rows.findViewHolderForAdapterPosition(it)!!.itemView.isSelected == (it == i) })
        }
    }

    @Test
    fun storagePathDefaultAndChange() {
        val s = SettingsScreen()
        val a = s.activity
        fun path() = StorageSettingsFragment.getStoragePath(a)!!.path
        val downloads = StorageUtils.getDefaultDownloadPathStr(a)
        // Points external storage at the download folder's parent, so the default path resolves to
        // downloads.
        ShadowEnvironment.setExternalStorageDirectory(File(downloads).parentFile!!.toPath())
        assertEquals(downloads, path())
        val key = a.getString(R.string.pref_key_save_torrents_in)
        // The path is set directly in the preferences, not through the UI.
        SettingsManager.getPreferences(a).edit().putString(key, "/mnt/x").commit()
        assertEquals("/mnt/x", path())
        // Row 2 is Storage, following the row order checked in the first test.
        val pref = s.focus(2).pref(key)
        assertEquals("/mnt/x", pref.summary)
        pref.performClick()
        // The click starts the alert asynchronously, so this waits for the intent.
        assertTrue(waitFor { shadowOf(a).peekNextStartedActivity() != null })
        val alert = Robolectric.buildActivity(AlertActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val choices = alert.findViewById<LinearLayout>(R.id.alertChoicesLayout)
        // With a custom path that is not among the choices, no choice is preselected.
        assertTrue((0 until choices.childCount).none { choices.getChildAt(it).isSelected })
        choices.getChildAt(0).performClick()
        idle()
        // Choice 0 resets the path to downloads, and the row summary follows.
        assertEquals(downloads, path())
        assertEquals(downloads, pref.summary)
    }

    @Test
    fun networkCatalogUrlReachesReader() {
        val s = SettingsScreen()
        val a = s.activity
        val f = s.focus(1)
        assertEquals("6881", (f.pref(a.getString(R.string.pref_key_port)) as EditTextPreference).text)
        val url = f.pref(a.getString(R.string.pref_key_catalog_url)) as EditTextPreference
        // Each pair is a value to set and the URL expected back. Null leaves the preference as it
        // is, and a blank value falls back to the same default as unset.
        listOf(null to "http://127.0.0.1:8090/", "http://h:1/" to "http://h:1/", " " to "http://127.0.0.1:8090/").forEach { (v, r) ->
            v?.let { url.text = it }
            assertEquals(r, CatalogFragment.getCatalogUrl(a))
        }
    }

    @Test
    fun timeDialogResultReachesPreferenceAndSetsAlarm() {
        val s = SettingsScreen()
        val a = s.activity
        // Row 3 is Scheduling. Start scheduling is switched on before the time row is clicked.
        val f = s.focus(3)
        f.pref(a.getString(R.string.pref_key_enable_scheduling_start)).performClick()
        val key = a.getString(R.string.pref_key_scheduling_start_time)
        val time = f.pref(key)
        time.performClick()
        idle()
        val d = ShadowDialog.getLatestDialog()
        val (up, dn) = KeyEvent.KEYCODE_DPAD_UP to KeyEvent.KEYCODE_DPAD_DOWN
        val h = d.findViewById<WheelView>(R.id.wheelView1)
        val m = d.findViewById<WheelView>(R.id.wheelView2)
        fun press(w: WheelView, vararg codes: Int) = codes.forEach { w.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it)) }
        // UP steps a wheel's value down and DOWN steps it up, both wrapping around: the hour goes
        // to 23 by UP, and the minute goes 0→59 by UP, then 59→0→1 by two DOWNs.
        press(h, up)
        assertEquals(23, h.value)
        m.requestFocus()
        press(m, up)
        assertEquals(59, m.value)
        press(m, dn, dn)
        assertEquals(1, m.value)
        d.findViewById<Button>(R.id.button1).performClick()
        idle()
        assertFalse(d.isShowing)
        // The time is stored as minutes since midnight: 23 * 60 + 1 = 1381.
        assertEquals(23 * 60 + 1, SettingsManager.getPreferences(a).getInt(key, -1))
        assertTrue(time.summary.toString().contains(":01"))
        val alarm = shadowOf(a.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(listOf(23, 1), listOf(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE]))
        // The alarm is due later today or tomorrow, never in the past and at most one day ahead.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..AlarmManager.INTERVAL_DAY)
    }

    @Test
    fun aboutVersionStartupCheckUpdatesAndPrivacy() {
        // Port 0 lets the server take any free port, which url() then reports.
        val server = CatalogServer(0, emptyList()).apply { start() }
        try {
            val app = RuntimeEnvironment.getApplication()
            SettingsManager.getPreferences(app).edit().putString(app.getString(R.string.pref_key_catalog_url), server.url()).commit()
            // With the startup check on, building the screen runs an update check against the
            // server on its own.
            UpdateUtils.setIsCheck(app, true)
            val s = SettingsScreen()
            fun msg() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()
            assertTrue(waitFor { msg() == "A newer version, 1.1, is available: ${server.url()}app/download/app-release.apk" })
            val f = s.focus(4)
            assertEquals("1.0 (1)", f.pref("pref_about_version").summary)
            assertFalse(f.pref("pref_about_feedback").isVisible)
            val sw = f.pref("pref_about_check_version_startup") as SwitchPreferenceCompat
            assertTrue(sw.isChecked)
            sw.performClick()
            assertFalse(UpdateUtils.isCheck(app))
            // Stopping the server makes the manual check that follows fail.
            server.stop()
            f.pref("pref_about_check_version").performClick()
            assertTrue(waitFor { msg() == "Could not check for updates." })
            // The current version code is 1, as the "1.0 (1)" summary shows, so only code 2 counts
            // as newer.
            assertTrue(UpdateUtils.isNewer(UpdateUtils.UpdateInfo(2, "", "")))
            assertFalse(UpdateUtils.isNewer(UpdateUtils.UpdateInfo(1, "", "")))
            f.pref("pref_about_privacy_policy").performClick()
            val intent = shadowOf(s.activity).nextStartedActivity
            val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
            val view = web.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            // The page URL carries a lang query parameter after the fixed prefix.
            assertTrue(shadowOf(view).lastLoadedUrl.startsWith("http://app.example/privacy?lang="))
        } finally {
            // The server is stopped even when an assertion fails; on success stop runs a second
            // time.
            server.stop()
        }
    }
}
