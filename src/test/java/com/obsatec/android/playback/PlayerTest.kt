/*
 * Checks VlcPlayerActivity opened on a plain file path, without any torrent engine. The lazy
 * controller builds a host activity, uses VlcPlayerActivity.show to get the launch intent, builds
 * the player from it and idles once; current then reads the fragment in fragment_container. Audio
 * and subtitle choices go through an AlertActivity built from the next started intent in choose.
 * Renderer broadcasts sent through LocalBroadcastManager swap the local and renderer fragments,
 * but only while the activity is started.
 */
package com.obsatec.android.playback

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.masterwok.simplevlcplayer.fragments.LocalPlayerFragment
import com.masterwok.simplevlcplayer.fragments.RendererPlayerFragment
import com.masterwok.simplevlcplayer.services.MediaPlayerService
import com.obsatec.android.R
import com.obsatec.android.activity.AlertActivity
import com.obsatec.android.activity.VlcPlayerActivity
import com.obsatec.android.utils.AdsUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The player without the engine: VlcPlayerActivity opened for a plain file. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Lazy, so the player is built on first use. JUnit makes a new test instance per test, so each
     * test gets its own player.
     */
    private val controller by lazy {
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // The path contains a space, and the fragment's mediaUri must equal Uri.fromFile of that
        // same path.
        VlcPlayerActivity.show(host, "/tmp/a b.mkv")
        Robolectric.buildActivity(VlcPlayerActivity::class.java, shadowOf(host).nextStartedActivity).setup().also { idle() }
    }
    private val activity get() = controller.get()
    private fun current() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    @Test
    fun localFragmentShownAtOnceAndBackStopsService() {
        // The test expects no rewarded video for this activity, and the local fragment is checked
        // right away.
        assertFalse(AdsUtils.isRewardedVideo(activity))
        val fragment = current() as LocalPlayerFragment
        assertEquals(Uri.fromFile(File("/tmp/a b.mkv")), fragment.mediaUri)
        assertEquals(MediaPlayerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        activity.onBackPressed()
        // Back stops the MediaPlayerService that opening the player started, and finishes the
        // activity.
        assertEquals(MediaPlayerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(activity.isFinishing)
    }

    /**
     * Clicks button, builds the alert from the intent that click started, checks the row labels in
     * order, and checks that exactly one row, selected, is marked; single throws on zero or
     * several. It then clicks row pick and idles.
     */
    private fun choose(button: View, names: List<String>, selected: Int, pick: Int) {
        button.performClick()
        val alert = Robolectric.buildActivity(AlertActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val rows = alert.findViewById<LinearLayout>(R.id.alertChoicesLayout)
        assertEquals(names, (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() })
        assertEquals(selected, (0 until rows.childCount).single { rows.getChildAt(it).isSelected })
        rows.getChildAt(pick).performClick()
        idle()
    }

    @Test
    fun trackChoiceReachesFragmentAsId() {
        val fragment = current() as LocalPlayerFragment
        val names = listOf("Disable", "Track 1 - [English]", "Track 2 - [Russian]")
        choose(fragment.componentControls!!.audioButton, names, 1, 0)
        // Picking "Disable", row 0, stores -1 as the audio track id.
        assertEquals(-1, fragment.selectedAudioTrackId)
        choose(fragment.componentControls!!.subtitlesButton, names, 0, 1)
        // Row 1 for subtitles stores 3, so the fragment keeps the track's id rather than the row
        // index.
        assertEquals(3, fragment.selectedSpuTrackId)
    }

    @Test
    fun tvKeysHideAndShowControls() {
        val controls = (current() as LocalPlayerFragment).componentControls!!
        // Returns whether onKeyDown reported the key as handled.
        fun key(code: Int) = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        assertTrue(key(KeyEvent.KEYCODE_BACK))
        assertEquals(View.GONE, controls.visibility)
        // While the controls are visible, back only hides them: it is consumed and the activity
        // keeps running.
        assertFalse(activity.isFinishing)
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(View.VISIBLE, controls.visibility)
        assertTrue(key(KeyEvent.KEYCODE_BACK))
        // After controls are hidden again, SPACE is handled and brings them back.
        assertTrue(key(KeyEvent.KEYCODE_SPACE))
        assertEquals(View.VISIBLE, controls.visibility)
    }

    @Test
    fun rendererBroadcastsSwitchFragmentsWhileStarted() {
        val lbm = LocalBroadcastManager.getInstance(activity)
        lbm.sendBroadcast(Intent("action.rendererselectionaction")); idle()
        assertTrue(current() is RendererPlayerFragment)
        lbm.sendBroadcast(Intent("action.rendererclearedaction")); idle()
        assertTrue(current() is LocalPlayerFragment)
        // Once stopped, the selection broadcast sent below must have no effect, and after start
        // the local fragment is still shown.
        controller.pause().stop()
        lbm.sendBroadcast(Intent("action.rendererselectionaction")); idle()
        controller.start()
        assertTrue(current() is LocalPlayerFragment)
    }
}
