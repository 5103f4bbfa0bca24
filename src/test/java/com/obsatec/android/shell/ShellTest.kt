/*
 * Drives MainActivityTV under Robolectric on a 960x540dp landscape tvdpi configuration. It checks
 * the left menu, switching screens by menu focus, teardown, the choice dialog, back handling and
 * the debug screen's magnet button. Each test builds a fresh activity and reaches menu rows by
 * adapter position, where position 0 holds the logo and 1 to 4 the items. focus() and leave() move
 * focus into the menu or back into the current screen, idling after each move so focus handlers
 * and resizes have run before the asserts.
 */
package com.obsatec.android.shell

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obsatec.android.R
import com.obsatec.android.activity.AlertActivity
import com.obsatec.android.activity.MainActivityTV
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.data_holder.LeftMenuLogoDataHolder
import com.obsatec.android.fragment.*
import com.obsatec.android.settings.SettingsManager
import com.obsatec.android.view.LeftMenuView
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class ShellTest {
    /**
     * Advances the paused main looper by one second and runs every task due by then, so delayed
     * posts are seen by the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun start() = Robolectric.buildActivity(MainActivityTV::class.java).setup().get().also { idle() }
    private fun row(a: MainActivityTV, i: Int) = a.leftMenu!!.findViewHolderForAdapterPosition(i)!!.itemView
    private fun label(a: MainActivityTV, i: Int) = row(a, i).findViewById<TextView>(R.id.textView)
    private fun focus(a: MainActivityTV, vararg rows: Int) = rows.forEach { row(a, it).requestFocus(); idle() }
    /**
     * Making the screen's root focusable in touch mode lets requestFocus take focus in touch mode
     * too, pulling it out of the menu.
     */
    private fun leave(a: MainActivityTV) = a.currentFragment!!.view!!.run { isFocusableInTouchMode = true; requestFocus(); idle() }
    private fun width(a: MainActivityTV, id: Int) = a.resources.getDimension(id).toInt()

    @Test
    fun startShowsMenuAndDownloads() {
        val a = start()
        assertTrue((a.leftMenu!!.adapter as RecyclerViewAdapter2).data!![0] is LeftMenuLogoDataHolder)
        val names = listOf(R.string.search, R.string.navigation_menu_downloads, R.string.settings, R.string.shell_menu_debug)
        assertEquals(names.map { a.getString(it) }, (1..4).map { label(a, it).text.toString() })
        // Row 2, the downloads item, starts with text colour 0xFF00AEF2; the other tests use this
        // colour to tell which row is current.
        assertEquals(0xFF00AEF2.toInt(), label(a, 2).currentTextColor)
        val f = a.currentFragment as TorrentsFragmentTV
        assertTrue(f.view!!.isShown)
        assertTrue(EventBus.getDefault().isRegistered(f))
    }

    @Test
    fun menuFocusSelectsRowAndOpensScreen() {
        val a = start()
        val menu = a.leftMenu!!
        leave(a)
        // Focus enters the menu on row 2 and then moves to row 1, which opens the search screen
        // and moves the colour to row 1 alone.
        focus(a, 2, 1)
        assertTrue(a.currentFragment is SearchFragmentTV)
        assertEquals(0xFF00AEF2.toInt(), label(a, 1).currentTextColor)
        assertNotEquals(0xFF00AEF2.toInt(), label(a, 2).currentTextColor)
        // While the menu holds focus it is left_menu_max_width wide, and focus in the screen
        // shrinks it to left_menu_min_width.
        assertEquals(width(a, R.dimen.left_menu_max_width), menu.width)
        leave(a)
        assertEquals(width(a, R.dimen.left_menu_min_width), menu.width)
        // allowedFocusHandler is static and outlives this test, so it is restored in finally even
        // when an assert fails.
        try {
            LeftMenuView.allowedFocusHandler = false
            // With the handler off, moving to row 3 neither opens another screen nor moves the
            // colour off row 1.
            focus(a, 2, 3)
            assertTrue(a.currentFragment is SearchFragmentTV)
            assertEquals(0xFF00AEF2.toInt(), label(a, 1).currentTextColor)
        } finally {
            LeftMenuView.allowedFocusHandler = true
        }
    }

    @Test
    fun destroyWithFocusInScreenThenIdleIsQuiet() {
        val c = Robolectric.buildActivity(MainActivityTV::class.java).setup()
        leave(c.get().also { idle() })
        c.pause().stop().destroy()
        idle()
        assertNull(c.get().currentFragment)
    }

    @Test
    fun choiceDialogReturnsChosenIndex() {
        val a = start()
        var chosen = -1
        AlertActivity.show(a, "T", "M", listOf("A", "B", "C"), 1) { chosen = it }
        // show() only starts AlertActivity, so the test builds that activity from the started
        // intent; the chosen index reaches the lambda when a row is clicked.
        val d = Robolectric.buildActivity(AlertActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val rows = d.findViewById<LinearLayout>(R.id.alertChoicesLayout)
        assertEquals(listOf("A", "B", "C"), (0..2).map { (rows.getChildAt(it) as TextView).text.toString() })
        assertEquals(listOf(false, true, false), (0..2).map { rows.getChildAt(it).isSelected })
        assertTrue(rows.getChildAt(1).isFocused)
        rows.getChildAt(2).performClick()
        assertEquals(2, chosen)
        assertTrue(d.isFinishing)
    }

    @Test
    fun backAsksFragmentFirst() {
        val a = start()
        SettingsManager.getPreferences(a).edit()
            .putString(a.getString(R.string.pref_key_filemanager_last_dir), "/tmp").commit()
        ShadowEnvironment.addExternalDir("sdcard")
        SelectFileFragment.show(a)
        idle()
        val f = a.currentFragment as SelectFileFragment
        // The first back press is consumed by the file picker, which stays current; only the
        // second returns to the torrent list.
        a.onBackPressed(); idle()
        assertSame(f, a.currentFragment)
        a.onBackPressed(); idle()
        assertTrue(a.currentFragment is TorrentsFragmentTV)
    }

    @Test
    fun debugAddMagnetFromClipboard() {
        val a = start()
        leave(a)
        focus(a, 2, 4)
        val button = (a.currentFragment as DebugFragment).view!!.findViewById<View>(R.id.add_magnet_button)
        val clipboard = a.getSystemService(ClipboardManager::class.java)
        // An empty clip leaves the debug screen in place and shows no snackbar. A magnet with a
        // 40-character hex hash opens the add screen with the fetch-magnet message.
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
        button.performClick(); idle()
        assertTrue(a.currentFragment is DebugFragment)
        assertNull(a.findViewById(com.google.android.material.R.id.snackbar_text))
        clipboard.setPrimaryClip(ClipData.newPlainText("", "magnet:?xt=urn:btih:" + "0123456789abcdef0123".repeat(2)))
        button.performClick(); idle()
        val add = a.currentFragment as AddTorrentFragment
        assertEquals(a.getString(R.string.decode_torrent_fetch_magnet_message),
            add.view!!.findViewById<TextView>(R.id.snackBarTextView).text.toString())
    }
}
