/*
 * Tests the TV catalog end to end against a local CatalogServer. setUp points the catalog URL
 * preference at the server before building MainActivityTV. The tests type on KeyboardView, use
 * voice input, open cards and torrent rows, and check the poster, size and magnet helpers. Server
 * replies arrive on other threads, so waitFor alternates main-looper idling with real sleeps until
 * a condition holds.
 */
package com.obsatec.android.catalog

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obsatec.android.PeerProcess
import com.obsatec.android.R
import com.obsatec.android.activity.MainActivityTV
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.data_holder.CatalogDataHolderTV
import com.obsatec.android.data_holder.TorrentItemDataHolder
import com.obsatec.android.data_holder.poster
import com.obsatec.android.dialogs.ProgressDialog
import com.obsatec.android.fragment.AddTorrentFragment2
import com.obsatec.android.fragment.CatalogItemFragment
import com.obsatec.android.fragment.SearchFragmentTV
import com.obsatec.android.fragment.TorrentsFragmentTV
import com.obsatec.android.fragment.torrentSize
import com.obsatec.android.fragment.torrentUrl
import com.obsatec.android.fragments.AppFragment
import com.obsatec.android.settings.SettingsManager
import com.obsatec.android.utils.GlobalStorage
import com.obsatec.android.view.KeyboardView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assume
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.catalog.CatalogServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class CatalogTest {
    /**
     * Three 40-character info hashes given to the server, such as "aaa…a". hashes[0] is the one
     * the first movie torrent row must turn into a magnet link.
     */
    private val hashes = listOf("a", "b", "c").map { it.repeat(40) }
    private val server = CatalogServer(0, hashes)
    private lateinit var act: MainActivityTV

    @Before fun setUp() {
        server.start()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the activity built on the next line already reads the
        // server's URL.
        SettingsManager.getPreferences(app).edit().putString(app.getString(R.string.pref_key_catalog_url), server.url()).commit()
        act = Robolectric.buildActivity(MainActivityTV::class.java).setup().get()
    }

    @After fun tearDown() = server.stop()

    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Up to 200 rounds of a 50 ms looper idle plus a 50 ms real sleep, about 10 s in all, before
     * failing. The sleep gives the network threads time, and the idle runs what they post back.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(200) { idle(); if (what()) return; Thread.sleep(50) }
        throw AssertionError("timed out")
    }
    /**
     * Collects the text of every TextView under v, depth first, so content can be checked without
     * knowing view ids.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * Waits until the row at pos is bound, then clicks its clickLayout, the view that carries the
     * row's click handler.
     */
    private fun click(rv: RecyclerView, pos: Int) {
        waitFor { rv.findViewHolderForAdapterPosition(pos) != null }
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.clickLayout).performClick()
    }
    private fun openSearch(): View {
        act.launchFragmentAtNavController(SearchFragmentTV::class.java.name, false)
        idle()
        return (act.currentFragment as SearchFragmentTV).requireView()
    }
    private fun View.rv(id: Int) = findViewById<RecyclerView>(id)

    @Test fun searchTypesAndFindsFromThreeCharacters() {
        var v = openSearch()
        val kb = v.findViewById<KeyboardView>(R.id.keyboardView)
        val title = v.findViewById<TextView>(R.id.titleTextView)
        val cards = v.rv(R.id.recyclerView2)
        val suggests = v.rv(R.id.recyclerView)
        // Finds the keyboard child tagged "keyboard" whose label equals k. first() throws if the
        // current mode has no such key.
        fun type(vararg keys: String) = keys.forEach { k ->
            (0 until kb.childCount).map { kb.getChildAt(it) }.first { it.tag == "keyboard" && (it as TextView).text == k }.performClick()
        }
        fun tap(id: Int) { kb.findViewById<View>(id).performClick(); idle(600) }
        assertEquals("Search", title.text.toString())
        type("S", "A")
        // Two letters are below the search threshold, so even after a second no cards load.
        idle(1000)
        assertEquals(0, cards.adapter!!.itemCount)
        type("M")
        // At three letters ("SAM") the search runs and yields five cards and four suggestions.
        waitFor { cards.adapter!!.itemCount == 5 }
        assertEquals("SAM", title.text.toString())
        assertEquals(4, suggests.adapter!!.itemCount)
        assertTrue(texts(cards).containsAll(listOf("Sample Movie", "2019")))
        tap(R.id.backspaceButton)
        assertEquals(0, cards.adapter!!.itemCount)
        // After going back to "SA", the cards must stay empty even once real time has passed.
        Thread.sleep(500); idle()
        assertEquals(0, cards.adapter!!.itemCount)
        // Typing M and erasing it at once must not leave a "SAM" search to fill the cards later.
        type("M"); tap(R.id.backspaceButton)
        Thread.sleep(1000); idle()
        assertEquals(0, cards.adapter!!.itemCount)
        // The space key adds a literal space, so the query "SAMPLE S" matches only the series.
        type("M", "P", "L", "E"); tap(R.id.spaceButton); type("S")
        waitFor { cards.adapter!!.itemCount == 1 && texts(cards).contains("Sample Series") }
        assertEquals("SAMPLE S", title.text.toString())
        tap(R.id.clearButton)
        assertEquals("Search", title.text.toString())
        assertEquals(0, cards.adapter!!.itemCount)
        type("C", "L", "I")
        waitFor { texts(suggests) == listOf("Sample Clip") }
        // Clicking a suggestion copies its text into the query.
        click(suggests, 0)
        assertEquals("Sample Clip", title.text.toString())
        // lngButton switches letters to RU. modeButton then switches to digits, relabels itself
        // "ABC" and hides lngButton.
        tap(R.id.lngButton)
        assertEquals(KeyboardView.Mode.RU, kb.mode)
        tap(R.id.clearButton); type("П", "Р", "И")
        waitFor { texts(cards).contains("Пример фильма") }
        tap(R.id.modeButton)
        assertEquals("ABC", kb.findViewById<TextView>(R.id.modeButton).text.toString())
        assertEquals(View.GONE, kb.findViewById<View>(R.id.lngButton).visibility)
        type("1")
        assertEquals("ПРИ1", title.text.toString())
        // Leaving digit mode must bring back RU, and backspace drops the "1". After navigating to
        // the torrents screen and back, the query "ПРИ", RU mode and the results are all restored.
        tap(R.id.modeButton); tap(R.id.backspaceButton)
        assertEquals(KeyboardView.Mode.RU, kb.mode)
        act.launchFragmentAtNavController(TorrentsFragmentTV::class.java.name, false)
        idle()
        v = openSearch()
        assertEquals("ПРИ", v.findViewById<TextView>(R.id.titleTextView).text.toString())
        assertEquals(KeyboardView.Mode.RU, v.findViewById<KeyboardView>(R.id.keyboardView).mode)
        waitFor { texts(v.rv(R.id.recyclerView2)).contains("Пример фильма") }
    }

    @Test fun voiceKeyAsksRecordAudioAndTypesTopResult() {
        val v = openSearch()
        val voice = v.findViewById<View>(R.id.voiceButton)
        val kb = v.findViewById<KeyboardView>(R.id.keyboardView)
        // Without the permission, the first press only requests RECORD_AUDIO. The grant does not
        // replay the press, so the voice key is pressed again.
        voice.performClick(); idle(600)
        assertTrue(shadowOf(act).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        shadowOf(act.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        voice.performClick(); idle()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("mini series", "many"))
        })
        assertEquals("mini series", v.findViewById<TextView>(R.id.titleTextView).text.toString())
        idle(600); voice.performClick(); idle()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertFalse(kb.backPressed())
        waitFor { texts(v.rv(R.id.recyclerView2)).contains("Sample Mini Series") }
    }

    @Test fun cardOpensCatalogItemAndTorrentRowOpensAddScreen() {
        val v = openSearch()
        val cards = v.rv(R.id.recyclerView2)
        // Sets the text directly and fires onChange, skipping key presses.
        v.findViewById<KeyboardView>(R.id.keyboardView).apply { text = "Movie"; onChange!!.invoke() }
        waitFor { cards.adapter!!.itemCount == 1 }
        click(cards, 0)
        // Running pending transactions makes the progress dialog findable before the item loads.
        // It must be gone once CatalogItemFragment shows.
        act.supportFragmentManager.executePendingTransactions()
        assertNotNull(ProgressDialog.find(act))
        waitFor { act.currentFragment is CatalogItemFragment }
        idle(500)
        assertNull(ProgressDialog.find(act))
        val list = act.currentFragment!!.requireView().rv(R.id.recyclerView)
        val shown = texts(list)
        assertTrue(shown.toString(), shown.containsAll(listOf("Sample Movie", "2019", "7.4", "A short generated video, seeded by the local peer.")))
        val rows = (list.adapter as RecyclerViewAdapter2).data.filterIsInstance<TorrentItemDataHolder>()
        assertEquals(listOf("Sample.Movie.1080p.mkv", "Sample.Clip.720p.mp4", "Sample.Folder"), rows.map { it.json.getString("title") })
        // Only amd64/x86_64 pass hasNativeLibrary. Elsewhere the add-torrent steps are skipped and
        // the test ends here.
        Assume.assumeTrue(PeerProcess.hasNativeLibrary())
        val pos = (list.adapter as RecyclerViewAdapter2).data.indexOf(rows[0])
        // Scrolling binds the row, so click() finds its view holder.
        list.scrollToPosition(pos); idle(100)
        click(list, pos)
        waitFor { act.currentFragment is AddTorrentFragment2 }
        (act.currentFragment as AppFragment).save()
        // The test reads back the Uri built from hashes[0], which save() leaves in GlobalStorage
        // under the fragment class's canonical name plus "_magnetUri".
        assertEquals(Uri.parse("magnet:?xt=urn:btih:" + hashes[0]),
            GlobalStorage.getInstance(act)!!.get(AddTorrentFragment2::class.java.canonicalName + "_magnetUri"))
    }

    @Test fun unknownItemShowsTorrentNotFound() {
        val cards = openSearch().rv(R.id.recyclerView2)
        // A hand-made card the server has no item for. Clicking it must show "Torrent not found",
        // dismiss the progress dialog and stay on search.
        val json = JSONObject("""{"id":"999","title":"Nothing","catalogue_url":"/movies/999","poster":{}}""")
        (cards.adapter as RecyclerViewAdapter2).setData(listOf(CatalogDataHolderTV(json, null)))
        click(cards, 0)
        waitFor { texts(act.window.decorView).contains("Torrent not found") }
        idle(500)
        assertNull(ProgressDialog.find(act))
        assertTrue(act.currentFragment is SearchFragmentTV)
    }

    @Test fun rules() {
        val media = server.url() + "media/"
        val all = JSONObject("""{"poster":{"145x217":"s","290x434":"m","528x752":"l","source":"o"}}""")
        // poster prefixes the server's media URL. With false it takes "145x217", with true
        // "528x752", and it falls back to "source" when the sizes are absent.
        assertEquals(media + "s", all.poster(act, false, "poster"))
        assertEquals(media + "l", all.poster(act, true, "poster"))
        assertEquals(media + "o", JSONObject("""{"poster":{"source":"o"}}""").poster(act, true, "poster"))
        assertEquals("", JSONObject("""{"poster":{}}""").poster(act, false, "poster"))
        // torrentSize uses decimal units and ignores case: "1.5 GB" is 1.5×10^9 and "3.17 mb" is
        // 3,170,000. An unknown unit such as "bytes" gives 0.
        fun size(s: String) = JSONObject().put("size", s).torrentSize("size")
        assertEquals(1_500_000_000L, size("1.5 GB"))
        assertEquals(3_170_000L, size("3.17 mb"))
        assertEquals(2_000_000_000_000L, size("2 TB"))
        assertEquals(700_000L, size("700 KB"))
        assertEquals(0L, size("12 bytes"))
        // torrentUrl puts "magnet:?xt=urn:btih:" before the value, and gives null when the key is
        // absent.
        assertEquals("magnet:?xt=urn:btih:abc", JSONObject().put("infohash", "abc").torrentUrl("infohash"))
        assertNull(JSONObject().torrentUrl("infohash"))
        // The header joins name and original_name with " / ".
        CatalogItemFragment.show(act, """{"data":{"name":"A","original_name":"B"}}""", """{"data":[]}""", false)
        waitFor { act.currentFragment is CatalogItemFragment }
        assertTrue(texts(act.currentFragment!!.requireView()).contains("A / B"))
    }
}
