/*
 * Drives the app's torrent file features end to end under Robolectric against a separate local
 * peer process that serves named sample items. Each test first adds torrents with add, which waits
 * through poll until the engine has the task, and then works through VlcUtils playback, the
 * details screen, the share popup menus and the copy-to-downloads actions. The view helpers texts,
 * rows and tap find list rows by their exact text and click inside them. After each action the
 * test reads the intent it started through started, and each call consumes one intent, so the
 * assertions follow the order in which the actions ran. Every VlcUtils action passes through the
 * wait screen that waitStep builds before the final intent appears.
 */
package com.obsatec.android.files

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.calvotor.common_lib.utils.StorageUtils
import com.obsatec.android.PeerProcess
import com.obsatec.android.R
import com.obsatec.android.activity.*
import com.obsatec.android.core.*
import com.obsatec.android.core.storage.TorrentStorage
import com.obsatec.android.customviews.PiecesView2
import com.obsatec.android.settings.SettingsManager
import com.obsatec.android.fragment.InfoTorrentFragment
import com.obsatec.android.utils.ShareUtils
import com.obsatec.android.utils.VlcUtils
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.libtorrent4j.Priority
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Playing, picking, sharing and copying the files of the local peer's torrents. */
@RunWith(RobolectricTestRunner::class)
class TorrentFilesPeerTest {
    /**
     * The same number goes into the app's port preference and into PeerProcess in setUp, so the
     * peer and the engine agree on which port the app uses.
     */
    private val port = PeerProcess.freePort()
    private lateinit var peer: PeerProcess
    /**
     * The isInitialized check matters when the PeerProcess constructor threw: reading an unset
     * lateinit would raise its own exception and hide the real failure.
     */
    @After fun stopPeer() { if (::peer.isInitialized) peer.close() }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Copy actions are checked by looking for files under this folder, the default public download
     * path.
     */
    private val downloads = File(StorageUtils.getDefaultDownloadPathStr(app))
    private lateinit var main: MainActivityTV
    /**
     * This is a getter, so it reads the decor view again on each use and sees views that were
     * attached after setUp.
     */
    private val root get() = main.window.decorView

    /** A peer of its own for each test: the peer gives up on an app port that an earlier test's engine closed. */
    @Before fun setUp() {
        peer = PeerProcess(port)
        // The preferences are written with commit, which is synchronous, before the activity is
        // built, so an engine started afterwards reads this port and the save folder under
        // filesDir.
        SettingsManager.getPreferences(app)!!.edit().putString(app.getString(R.string.pref_key_port), "$port").putString(app.getString(R.string.pref_key_save_torrents_in), File(app.filesDir, "dl").path).commit()
        main = Robolectric.buildActivity(MainActivityTV::class.java).setup().get()
    }

    /**
     * Advances the main looper's clock by 600 ms and runs every task that falls due, including
     * delayed posts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    /**
     * Runs up to 400 rounds. Each round checks cond, treats any exception as false, sleeps 100 ms
     * of real time so the engine threads can run, and idles the looper. That adds up to about 40 s
     * of real sleep before fail, and the failure message lists each torrent's name, state,
     * progress and peers.
     */
    private fun poll(what: String, cond: () -> Boolean) {
        repeat(400) { if (runCatching(cond).getOrDefault(false)) return; Thread.sleep(100); idle() }
        fail(what + TorrentHelper.getTorrentsList().map { "${it.name} ${it.stateCode} ${it.progress} ${it.peers}" })
    }
    /**
     * Depth-first walk that returns every TextView in the tree, with a group's children listed
     * before the group itself.
     */
    private fun texts(v: View): List<TextView> =
        (if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()) + listOfNotNull(v as? TextView)
    /**
     * For each TextView whose text equals text exactly, climbs to the ancestor whose parent is a
     * RecyclerView, which is the item view. Text outside any RecyclerView climbs to null and is
     * dropped, so only list rows are returned.
     */
    private fun rows(root: View, text: String) = texts(root).filter { it.text.toString() == text }.mapNotNull { t ->
        var v: View? = t
        while (v != null && v.parent !is RecyclerView) v = v.parent as? View
        v
    }
    /**
     * Clicks the view with this id in the first matching row that has one, then idles.
     * firstNotNullOf throws when no such row exists yet, and poll counts that as false and tries
     * again.
     */
    private fun tap(root: View, text: String, id: Int) { rows(root, text).firstNotNullOf { it.findViewById<View>(id) }.performClick(); idle() }
    /**
     * Pops the oldest pending started intent from the application shadow, or returns null when
     * none is pending.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    /**
     * Returns the torrent as TorrentStorage records it, with its id and downloadPath.
     */
    private fun add(name: String, skip: String? = null): Torrent {
        val item = peer.item(name)
        TorrentEngine.getInstance(app)
        // With skip == null the list stays empty. Otherwise the files are taken in index order,
        // each one whose path ends with skip gets IGNORE and the rest get DEFAULT. For example,
        // skip "episode_01.mp4" ignores only that file.
        val priorities = if (skip == null) listOf() else TorrentMetaInfo(item.torrentFile.path).fileList.sortedBy { it.getIndex() }.map { if (it.getPath().endsWith(skip)) Priority.IGNORE else Priority.DEFAULT }
        TorrentHelper.addTorrent(app, AddTorrentParams(item.torrentFile.path, false, item.infoHash, name, priorities, "", false, false))
        // getTask!! throws until the engine knows the hash, which poll turns into a retry. With
        // skip != null each element counts as true, so the wait ends once the task exists. Without
        // skip it waits for every piece.
        poll(name) { TorrentEngine.getInstance(app).getTask(item.infoHash)!!.pieces().all { skip != null || it } }
        return TorrentStorage(app).getTorrentByID(item.infoHash)!!
    }

    /** The wait screen of this intent, built; returns what it started. */
    private fun waitStep(wait: Intent): Intent? {
        // Fails unless the intent targets VlcWaitActivity.
        assertEquals(VlcWaitActivity::class.java.name, wait.component!!.className)
        val activity = Robolectric.buildActivity(VlcWaitActivity::class.java, wait).setup().get()
        idle()
        // The wait screen is expected to finish itself once the looper idles, after starting its
        // follow-up intent.
        assertTrue(activity.isFinishing)
        return started()
    }

    /**
     * Checks action and type as one pair, that the file exists on disk, and that the data is the
     * FileProvider content Uri for the "com.obsatec.android.provider" authority.
     */
    private fun assertView(intent: Intent, file: File, mime: String) {
        assertEquals(Intent.ACTION_VIEW to mime, intent.action to intent.type)
        assertTrue(file.isFile)
        assertEquals(FileProvider.getUriForFile(app, "com.obsatec.android.provider", file), intent.data)
    }

    @Test
    fun playFromDownloadsOpensWaitThenPlayer() {
        val clip = add("sample_clip.mp4")
        // The folder's episode_01.mp4 is ignored, so add returns as soon as the task exists.
        val folder = add("sample_folder", skip = "episode_01.mp4")
        assertTrue(VlcUtils.isVideoFileExists(main, clip.id))
        assertFalse(VlcUtils.isVideoFileExists(main, folder.id))
        VlcUtils.playTorrent(main, folder.id)
        // For the folder, with its video ignored, isVideoFileExists is false and playTorrent
        // starts nothing.
        assertNull(started())
        VlcUtils.playTorrent(main, clip.id)
        // The clip goes through the wait screen, and the intent that follows it is the player's.
        val player = waitStep(started())!!
        // Starting playback is expected to switch the stored torrent to sequential download.
        assertTrue(TorrentStorage(app).getTorrentByID(clip.id)!!.isSequentialDownload)
        assertEquals(Uri.fromFile(File(clip.downloadPath, "sample_clip.mp4")), player.getParcelableExtra<Uri>("extra.mediauri"))
        assertEquals(clip.id, player.getStringExtra("torrentId"))
        val activity = Robolectric.buildActivity(VlcPlayerActivity::class.java, player).setup().get()
        // Reflection is used to read PiecesView2's private pieces array.
        val pieces = PiecesView2::class.java.getDeclaredField("pieces").apply { isAccessible = true }
        // Waits until the player's pieces view holds a non-empty array with every piece marked
        // done.
        poll("pieces") { (pieces.get(activity.findViewById(R.id.piecesView)) as BooleanArray).let { it.isNotEmpty() && it.all { p -> p } } }
    }

    @Test
    fun detailsPlayVideoAndOpenOtherFile() {
        // add returns once the task exists and does not wait for pieces.
        val t = add("sample_folder", skip = "-")
        InfoTorrentFragment.show(main, t.id)
        // Wrapping tap in poll retries until the fragment has shown the row; the lambda returns
        // true only after a tap succeeds.
        poll("info") { tap(root, "sample_folder", R.id.fileLayout); true }
        // Tapping the folder row opened its content, and tapping the video row there starts the
        // wait screen.
        poll("folder") { tap(root, "episode_01.mp4", R.id.fileLayout); true }
        assertEquals(VlcWaitActivity::class.java.name, started().component!!.className)
        tap(root, "notes.txt", R.id.fileLayout)
        val open = started()
        // Any other file, here notes.txt, opens as ACTION_VIEW through the FileProvider authority
        // with its own mime type.
        assertEquals(listOf(Intent.ACTION_VIEW, "text/plain", "com.obsatec.android.provider"), listOf(open.action, open.type, open.data!!.authority))
    }

    /**
     * Runs show, idles, then returns the items of the latest popup window's ListView in display
     * order.
     */
    private fun menu(show: () -> Unit): List<MenuItem> {
        show(); idle()
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as MenuItem }
    }
    /**
     * Clicks the position of the first item with this id, then idles.
     */
    private fun pick(items: List<MenuItem>, id: Int) {
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        list.performItemClick(null, items.indexOfFirst { it.itemId == id }, 0); idle()
    }

    /** Picks sample_folder/notes.txt in the select screen the menu opened, and hands its result to MainActivityTV. */
    private fun selectNotes(t: Torrent) {
        // Takes the for-result request that the menu pick made main start.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val ctl = Robolectric.buildActivity(SelectFileInTorrentActivity::class.java, request).setup()
        var list = ctl.get().findViewById<View>(R.id.file_list)
        poll("tree") { rows(list, "sample_folder").isNotEmpty() }
        // Folder rows show no checkbox, so only files can be picked.
        assertEquals(View.GONE, rows(list, "sample_folder")[0].findViewById<View>(R.id.contentFileCheckBox).visibility)
        tap(list, "sample_folder", R.id.contentFileLayout)
        // Opens the folder and then leaves it through its ".." row, after which notes.txt must be
        // gone from the list.
        tap(list, "..", R.id.contentFileLayout)
        assertTrue(texts(list).none { it.text == "notes.txt" })
        tap(list, "sample_folder", R.id.contentFileLayout)
        // Recreating the activity mid-browse checks that the opened folder is kept, because the
        // next tap looks for notes.txt in it. The list view is fetched again since the old one
        // belongs to the destroyed instance.
        list = ctl.recreate().get().findViewById(R.id.file_list); idle()
        // Tapping a file finishes the screen with RESULT_OK and the extras checked below.
        tap(list, "notes.txt", R.id.contentFileLayout)
        val select = ctl.get()
        val result = shadowOf(select).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        // The path is relative to downloadPath and includes the folder, and completed is true for
        // a fully downloaded file.
        assertEquals(listOf(t.downloadPath, "sample_folder/notes.txt", true),
            listOf(result.getStringExtra("downloadPath"), result.getStringExtra("path"), result.getBooleanExtra("completed", false)))
        // Hands the result back to main, which then shares or copies according to the menu item
        // picked before.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result); idle()
    }

    @Test
    fun shareTorrentsMenuSharesAndCopies() {
        val t = add("sample_folder")
        // Rebuilt on each call because each pick uses a freshly opened popup.
        val share = { menu { ShareUtils.shareTorrents(main, root, listOf(t.id)) } }
        assertEquals(3, share().size)
        pick(share(), R.id.share_menu_share_file_item)
        selectNotes(t)
        assertView(started(), File(t.downloadPath, "sample_folder/notes.txt"), "text/plain")
        pick(share(), R.id.share_menu_select_and_copy_file_to_download_item)
        selectNotes(t)
        // The copy runs in the background, so this polls until the lengths match. The file lands
        // flat in the downloads root, without its folder.
        poll("copied") { File(downloads, "notes.txt").length() == File(t.downloadPath, "sample_folder/notes.txt").length() }
        pick(share(), R.id.share_menu_copy_torrent_to_download_item)
        // Copying the whole torrent keeps its folder structure under downloads.
        poll("torrent copied") { File(downloads, "sample_folder/episode_01.mp4").length() == File(t.downloadPath, "sample_folder/episode_01.mp4").length() }
    }

    @Test
    fun shareKnownFileHidesCopyInDownloadsAndSkipsExisting() {
        val t = add("sample_folder")
        // Puts a file with "old" content where the copy will land, to show that existing files are
        // skipped.
        val old = File(downloads, "sample_folder/notes.txt").apply { parentFile!!.mkdirs(); writeText("old") }
        val items = menu { ShareUtils.shareFileFromTorrent(main, root, t.id, t.downloadPath, "sample_folder") }
        // For a path inside the torrent, the copy-whole-torrent item is absent. The ids are sorted
        // so that menu order does not matter.
        assertEquals(listOf(R.id.share_menu_share_file_item, R.id.share_menu_select_and_copy_file_to_download_item).sorted(), items.map { it.itemId }.sorted())
        pick(items, R.id.share_menu_select_and_copy_file_to_download_item)
        poll("copied") { File(downloads, "sample_folder/episode_01.mp4").length() == File(t.downloadPath, "sample_folder/episode_01.mp4").length() }
        // The episode was copied while the existing notes.txt kept its content.
        assertEquals("old", old.readText())
        // A file that is already in downloads, with a space in its name and an upper-case
        // extension.
        val clip = File(downloads, "My Clip.MP4").apply { writeText("v") }
        val clipItems = menu { ShareUtils.shareFileFromTorrent(main, root, t.id, downloads.path, clip.name) }
        // For a file already in the downloads folder, only sharing is offered.
        assertEquals(listOf(R.id.share_menu_share_file_item), clipItems.map { it.itemId })
        pick(clipItems, R.id.share_menu_share_file_item)
        // The mime type comes out as video/mp4 despite the ".MP4" extension.
        assertView(started(), clip, "video/mp4")
    }

    @Test
    fun vlcUtilsShareAndCopyThroughWaitStep() {
        val clip = add("sample_clip.mp4")
        val clipFile = File(clip.downloadPath, "sample_clip.mp4")
        VlcUtils.shareVideoTorrent(main, clip.id)
        assertView(waitStep(started())!!, clipFile, "video/*")
        VlcUtils.shareFileTorrent(main, clip.id)
        assertView(waitStep(started())!!, clipFile, "video/mp4")
        VlcUtils.shareFileTorrent(main, clip.id, "x/sample_clip.mp4")
        // A path that is not in the torrent starts nothing, not even the wait screen.
        assertNull(started())
        VlcUtils.shareFileTorrent(main, clip.id, "sample_clip.mp4/")
        // A trailing slash on the file path is still matched to the file.
        assertView(waitStep(started())!!, clipFile, "video/mp4")
        VlcUtils.copyFileTorrent(main, clip.id)
        // The copy intent after the wait screen carries the file name as EXTRA_TITLE.
        assertEquals("sample_clip.mp4", waitStep(started())!!.getStringExtra(Intent.EXTRA_TITLE))
        val old = File(downloads, "sample_clip.mp4").apply { parentFile!!.mkdirs(); writeText("old") }
        // This file sits in the torrent's folder but is not one of the torrent's files, and it
        // must not be copied.
        File(clip.downloadPath, "more/b.txt").apply { parentFile!!.mkdirs(); writeText("b") }
        // There is no wait step or poll here; the assertions that follow expect the copy to be
        // done when the call returns.
        VlcUtils.copyWholeTorrent(main, clip.id)
        assertEquals("old", old.readText())
        // An existing target keeps its content, and files outside the torrent are not copied.
        assertFalse(File(downloads, "more").exists())
        old.delete()
        VlcUtils.copyWholeTorrent(main, clip.id)
        // Once the target is deleted, the same call copies the clip in full.
        assertEquals(clipFile.length(), old.length())
    }
}
