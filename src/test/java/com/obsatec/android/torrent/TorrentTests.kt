/*
 * Runs the torrent screens of MainActivityTV end to end under Robolectric against a real
 * PeerProcess, which serves sample items by name with their torrent file, info hash and magnet.
 * The peer starts once per test class, and each test calls start() to point the app's port and
 * save-folder preferences at it and at a fresh folder before building the activity. The engine
 * works on its own threads, so the tests move on only through waitFor. waitFor alternates real
 * sleeps with advancing the main looper until a condition holds. rows(), row() and click() find
 * and press controls in the current fragment's list, and alert() answers the dialogs the activity
 * starts.
 */
package com.obsatec.android.torrent

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obsatec.android.PeerProcess
import com.obsatec.android.R
import com.obsatec.android.activity.AlertActivity
import com.obsatec.android.activity.MainActivityTV
import com.obsatec.android.activity.VlcWaitActivity
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.adapters.TorrentListItem
import com.obsatec.android.core.AddTorrentParams
import com.obsatec.android.core.storage.TorrentStorage
import com.obsatec.android.core.TorrentHelper
import com.obsatec.android.core.TorrentMetaInfo
import com.obsatec.android.core.TorrentStateCode
import com.obsatec.android.core.TorrentStateMsg
import com.obsatec.android.core.filetree.FileNode
import com.obsatec.android.core.utils.BencodeFileTreeUtils
import com.obsatec.android.data_holder.*
import com.obsatec.android.fragment.*
import com.obsatec.android.receivers.TorrentTaskServiceReceiver
import com.obsatec.android.settings.SettingsManager
import com.obsatec.android.utils.GlobalStorage
import com.obsatec.android.utils.Utils
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.libtorrent4j.Priority
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h3000dp")
abstract class TorrentTestBase {
    companion object {
        lateinit var peer: PeerProcess
        /**
         * Every test in a class shares one peer on a free port. down() closes it only if up() got
         * as far as creating it, so a failed start raises no second error.
         */
        @JvmStatic @BeforeClass fun up() { peer = PeerProcess(PeerProcess.freePort()) }
        @JvmStatic @AfterClass fun down() { if (::peer.isInitialized) peer.close() }
    }

    val app = RuntimeEnvironment.getApplication()
    protected lateinit var act: MainActivityTV
    /**
     * JUnit makes a new instance for each test method, so each test downloads into its own new
     * temporary folder.
     */
    protected val dir: File = Files.createTempDirectory("dl").toFile()

    protected fun start(lastDir: String? = null) {
        // The preferences are committed before the activity is built, so it reads them on
        // creation. A null lastDir removes the saved picker folder, as putString with null does in
        // SharedPreferences.
        SettingsManager.getPreferences(app).edit().putString(app.getString(R.string.pref_key_port), peer.appPort.toString())
            .putString(app.getString(R.string.pref_key_save_torrents_in), dir.path)
            .putString(app.getString(R.string.pref_key_filemanager_last_dir), lastDir).commit()
        ShadowEnvironment.addExternalDir(dir.path)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        act = Robolectric.buildActivity(MainActivityTV::class.java).setup().get()
        idle()
    }

    protected fun idle(ms: Long = 600) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * cond is checked before each pass, and the test fails once sec seconds of wall time have
     * passed, naming what and listing every torrent's name, state, progress and peers. Each pass
     * sleeps 250 ms for the engine threads and then runs 250 ms of main-looper tasks, so sec = 10
     * gives about 40 passes.
     */
    protected fun waitFor(sec: Int = 90, what: String = "", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + sec * 1000
        while (!cond()) { assertTrue("timeout $what " + list().map { "${it.name} ${it.stateCode} ${it.progress} ${it.peers}" }, System.currentTimeMillis() < end); Thread.sleep(250); idle(250) }
    }
    protected fun frag() = act.currentFragment
    protected fun rv() = frag()!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * Pairs each adapter item with its row view and skips positions that have no bound view
     * holder, so rows beyond the 3000dp-tall screen are not found. Null adapter data gives an
     * empty list.
     */
    protected fun rows(): List<Pair<RecyclerViewAdapter2.DataHolder, View>> {
        val r = rv(); val data = (r.adapter as RecyclerViewAdapter2).getData() ?: return listOf()
        return data.indices.mapNotNull { i -> r.findViewHolderForAdapterPosition(i)?.let { data[i] to it.itemView } }
    }
    /**
     * && binds tighter than ||, so each holder type is matched with its own name. A torrent row
     * matches by its content text, an add-screen row by the bencode file or else the content file
     * name, and a picker row by title. Gives null when nothing matches.
     */
    protected fun row(name: String) = rows().firstOrNull { (d, v) ->
        d is TorrentDataHolderTV && text(v, R.id.contentTextView) == name || d is AddTorrentFileDataHolder &&
            (d.bencodeFile ?: d.torrentContentFile)?.name == name || d is FileDataHolderTV && d.title == name }?.second
    /**
     * With id 0 the view itself is clicked, otherwise its child with that id; the looper then
     * idles 600 ms so the click's effects show.
     */
    protected fun click(v: View?, id: Int = 0) { (if (id == 0) v else v!!.findViewById(id))!!.performClick(); idle() }
    protected fun click(id: Int) = click(frag()!!.requireView(), id)
    protected fun text(v: View?, id: Int) = v!!.findViewById<TextView>(id).text.toString()
    protected fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())
    protected fun shown(s: String) = texts(act.window.decorView).contains(s)
    protected fun filterRow() = rows().first { it.first is TorrentFilterDataHolderTV }.second
    protected fun list() = TorrentHelper.getTorrentsList()
    protected fun item(hash: String) = list().firstOrNull { it.torrentId == hash }
    /**
     * Formats a byte count with the false flag, matching the rows' size column; the speed column
     * is checked with the two-argument overload.
     */
    protected fun size(n: Long) = Utils.calculateSize(app, n, false)
    protected fun alert(choose: Int): List<String> {
        // Takes the next intent the activity started, which Robolectric removes from its queue,
        // and builds AlertActivity from it. It reads the title and the choice texts, clicks choice
        // number choose and returns what it read.
        val a = Robolectric.buildActivity(AlertActivity::class.java, shadowOf(act).nextStartedActivity).setup().get()
        val choices = a.findViewById<ViewGroup>(R.id.alertChoicesLayout)
        val all = listOf(a.findViewById<TextView>(R.id.alertTitleTextView).text.toString()) + texts(choices)
        click(choices.getChildAt(choose)); return all
    }
    protected fun params(i: PeerProcess.Item, paused: Boolean) = AddTorrentParams(i.torrentFile.path, false, i.infoHash, i.name,
        listOf(), "", false, paused)
}

class TorrentMagnetTest : TorrentTestBase() {
    @Test
    fun magnetMetadataOfAnotherTorrentClosesTheAddScreen() {
        start()
        act.onSelectTorrentUri(Uri.parse("magnet:?xt=urn:btih:" + "1".repeat(40)))
        waitFor(10, "add screen") { frag() is AddTorrentFragment }
        idle()
        TorrentTaskServiceReceiver.getInstance().post(Bundle().apply {
            putSerializable(TorrentStateMsg.TYPE, TorrentStateMsg.Type.MAGNET_FETCHED)
            putParcelable(TorrentStateMsg.META_INFO, TorrentMetaInfo(peer.item("sample_folder").torrentFile.path))
        })
        idle()
        assertTrue(frag() is TorrentsFragmentTV)
        assertTrue(list().isEmpty())
    }

    @Test
    fun magnetFromClipboardDownloadsAndTheSameAgainIsReported() {
        val clip = peer.item("sample_clip.mp4")
        start()
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", clip.magnet))
        click(filterRow(), R.id.addTorrentLayout)
        assertEquals(listOf(app.getString(R.string.add_magnet_from_clipboard), app.getString(R.string.add_torrent_title)), alert(0).drop(1))
        waitFor(5, "add screen") { frag() is AddTorrentFragment }
        assertEquals(View.VISIBLE, frag()!!.requireView().findViewById<View>(R.id.magnetSnackBar).visibility)
        waitFor(60, "metadata") { row(clip.name) != null }
        click(R.id.addButton)
        waitFor(120, "download") { item(clip.infoHash)?.progress == 100 }
        assertTrue(File(dir, clip.name).length() > 0)
        // Opening the same torrent by file and pressing add shows the already-exists message,
        // which is gone after back and 5 s of idling. Adding through TorrentHelper reports it
        // again, and the list still holds one torrent.
        act.onSelectTorrentUri(Uri.fromFile(clip.torrentFile))
        waitFor(20, "add screen") { frag() is AddTorrentFragment && row(clip.name) != null }
        click(R.id.addButton)
        assertTrue(shown(app.getString(R.string.shell_torrent_already_exists, clip.name)))
        act.onBackPressed(); idle(5000)
        assertFalse(shown(app.getString(R.string.shell_torrent_already_exists, clip.name)))
        TorrentHelper.addTorrent(app, params(clip, false))
        waitFor(10, "reported") { shown(app.getString(R.string.shell_torrent_already_exists, clip.name)) }
        assertEquals(1, list().size)
    }
}

class TorrentDetailsTest : TorrentTestBase() {
    @Test
    fun detailsChangeTheEngineSurviveRestartAndDelete() {
        val folder = peer.item("sample_folder")
        start()
        TorrentHelper.addTorrent(app, params(folder, false))
        waitFor(120, "download") { item(folder.infoHash)?.progress == 100 }
        waitFor(10, "row") { row(folder.name) != null }
        // The torrent row opens its info screen, and fileLayout on the folder row opens the
        // folder. Deselecting notes.txt sets its priority to IGNORE while every other file stays
        // DEFAULT.
        click(row(folder.name), R.id.torrentLayout)
        assertTrue(frag() is InfoTorrentFragment)
        click(row(folder.name), R.id.fileLayout)
        click(row("notes.txt"), R.id.selectLayout)
        val files = TorrentMetaInfo(folder.torrentFile.path).fileList
        assertEquals(files.map { if (it.path.endsWith("notes.txt")) Priority.IGNORE else Priority.DEFAULT },
            TorrentHelper.findTorrentById(folder.infoHash)!!.filePriorities)
        click(R.id.infoButton)
        assertTrue(texts(rv()).containsAll(listOf(folder.infoHash, "2")))
        // Ticking the first check row turns on sequential download in the running torrent at once,
        // and TorrentStorage saves it together with the IGNORE priority.
        click(rows().first { it.first is AddTorrentBoolDataHolder }.second, R.id.checkLayout)
        assertTrue(TorrentHelper.findTorrentById(folder.infoHash)!!.isSequentialDownload)
        assertEquals(listOf(true, Priority.IGNORE), TorrentStorage(app).getTorrentByID(folder.infoHash)!!.run {
            listOf(isSequentialDownload, filePriorities[files.indexOfFirst { it.path.endsWith("notes.txt") }]) })
        val sequential = { rows().first { it.first is AddTorrentBoolDataHolder }.second }
        // The box is cleared here, yet after the play control below it is checked again, as the
        // assertion after infoButton shows.
        click(sequential(), R.id.checkLayout)
        click(R.id.filesButton)
        // selectLayout unchecks the episode and videoLayout checks it again while starting
        // VlcWaitActivity, so its priority ends DEFAULT.
        click(row("episode_01.mp4"), R.id.selectLayout)
        click(row("episode_01.mp4"), R.id.videoLayout)
        assertTrue(row("episode_01.mp4")!!.findViewById<android.widget.CheckBox>(R.id.checkbox).isChecked)
        assertEquals(Priority.DEFAULT, TorrentHelper.findTorrentById(folder.infoHash)!!.filePriorities[files.indexOfFirst { it.path.endsWith("episode_01.mp4") }])
        assertEquals(VlcWaitActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        click(R.id.infoButton)
        assertTrue(sequential().findViewById<android.widget.CheckBox>(R.id.checkbox).isChecked)
        act.onBackPressed(); idle()
        waitFor(10, "row") { frag() is TorrentsFragmentTV && row(folder.name) != null }
        // The delete dialog's title names the torrent. Choice 1 keeps it; choice 0 later removes
        // the torrent, its downloaded files and its row.
        click(row(folder.name), R.id.deleteLayout)
        assertEquals(app.getString(R.string.dialog_remove_torrents_title1, folder.name), alert(1)[0])
        idle()
        assertNotNull(item(folder.infoHash))
        click(row(folder.name), R.id.deleteLayout)
        alert(0)
        waitFor(20, "deleted") { item(folder.infoHash) == null && !File(dir, files[0].path).exists() && row(folder.name) == null }
    }
}

class TorrentRowsRuleTest : TorrentTestBase() {
    @Test
    fun rowsShowStateAndFilterRuleAndTreeSelection() {
        start()
        val f = frag() as TorrentsFragmentTV
        fun item(n: String, s: TorrentStateCode, p: Int) = TorrentListItem(n, n, s, p, 2000, 800, 2048, 3, 3725)
        val data = listOf(item("a", TorrentStateCode.DOWNLOADING, 40), item("b", TorrentStateCode.SEEDING, 100),
            item("c", TorrentStateCode.PAUSED, 100), item("d", TorrentStateCode.FINISHED, 50))
        val names = { rows().mapNotNull { (it.first as? TorrentDataHolderTV)?.item?.name } }
        // Filter index 0 and 3 show all four items, 1 only the downloading a, and 2 the seeding,
        // paused and finished b, c and d.
        for ((i, expected) in listOf(0 to "abcd", 1 to "a", 2 to "bcd", 3 to "abcd")) {
            GlobalStorage.getInstance(app)!!.set(GlobalStorage.FilterIndex, i)
            f.setData(data); idle()
            assertEquals(expected, names().joinToString(""))
        }
        val a = row("a")!!
        // A downloading row shows the sixth argument, 800, as its size and 3725 s as 1:02:05 (3600
        // + 120 + 5). A seeding row at 100% shows the fifth argument, 2000, an empty seeds column
        // and the completed icon.
        assertEquals(listOf(size(800), "40%", Utils.calculateSize(app, 2048L), "3", "1:02:05"),
            listOf(R.id.sizeTextView, R.id.progressTextView, R.id.speedTextView, R.id.seedsTextView, R.id.etaTextView).map { text(a, it) })
        assertEquals(listOf(size(2000), "", View.VISIBLE), row("b")!!.run {
            listOf(text(this, R.id.sizeTextView), text(this, R.id.seedsTextView), findViewById<View>(R.id.completedImageView).visibility) })
        // The sample_folder tree holds one directory. With every file selected and notes.txt
        // cleared, the directory is no longer selected, and only the episode's size and index
        // count as selected.
        val tree = BencodeFileTreeUtils.buildFileTree(TorrentMetaInfo(peer.item("sample_folder").torrentFile.path).fileList)
        val dirNode = tree.children.single()
        assertEquals(FileNode.Type.DIR, dirNode.type)
        tree.select(true)
        dirNode.getChild("notes.txt")!!.select(false)
        assertFalse(dirNode.isSelected)
        assertEquals(dirNode.getChild("episode_01.mp4")!!.size(), tree.selectedFileSize())
        assertEquals(listOf(dirNode.getChild("episode_01.mp4")!!.index), BencodeFileTreeUtils.getFiles(tree).filter { it.isSelected }.map { it.index })
    }
}

class TorrentAddFileTest : TorrentTestBase() {
    @Test
    fun addTorrentFileChosenFilesFlagsThenRowsPause() {
        val folder = peer.item("sample_folder")
        // The picker opens in the folder where sample_folder.torrent lies. With no magnet on the
        // clipboard, the add control goes straight to the picker, without the dialog.
        start(folder.torrentFile.parent)
        click(filterRow(), R.id.addTorrentLayout)
        assertTrue(frag() is SelectFileFragment)
        click(row("sample_folder.torrent"))
        waitFor(20, "add screen") { frag() is AddTorrentFragment && row("sample_folder") != null }
        val files = TorrentMetaInfo(folder.torrentFile.path).fileList
        val ep = files.first { it.path.endsWith("episode_01.mp4") }
        val total = files.sumOf { it.size }
        val volume = { text(frag()!!.view, R.id.volumeTextView) }
        // The volume text is selected size over total size. It starts at total of total, and after
        // only the episode is selected it becomes the episode's size of total. Deselecting the
        // whole folder makes add fail with error_no_files_selected.
        assertEquals(app.getString(R.string.files_size, Utils.calculateSize(app, total.toDouble()), Utils.calculateSize(app, total.toDouble())), volume())
        click(row("sample_folder"), R.id.selectLayout)
        click(R.id.addButton)
        assertTrue(shown(app.getString(R.string.error_no_files_selected)))
        click(row("sample_folder"), R.id.fileLayout)
        assertEquals(listOf("..", "episode_01.mp4", "notes.txt"), rows().map { text(it.second, R.id.titleTextView) })
        click(row("episode_01.mp4"), R.id.selectLayout)
        assertEquals(app.getString(R.string.files_size, Utils.calculateSize(app, ep.size.toDouble()), Utils.calculateSize(app, total.toDouble())), volume())
        click(R.id.infoButton)
        // Every check row on the info tab is toggled. The added torrent then has sequential
        // download off, is paused, and has only the episode at DEFAULT priority.
        rows().filter { it.first is AddTorrentBoolDataHolder }.forEach { click(it.second, R.id.checkLayout) }
        assertTrue(texts(rv()).containsAll(listOf(folder.infoHash, "2")))
        click(R.id.addButton)
        waitFor(20, "added") { TorrentHelper.findTorrentById(folder.infoHash) != null }
        assertTrue(frag() is TorrentsFragmentTV)
        val t = TorrentHelper.findTorrentById(folder.infoHash)!!
        assertEquals(files.map { if (it === ep) Priority.DEFAULT else Priority.IGNORE }, t.filePriorities)
        assertEquals(listOf(dir.path, false, true), listOf(t.downloadPath, t.isSequentialDownload, t.isPaused))
        waitFor(20, "row") { row("sample_folder") != null }
        // Reads which drawable resource the pause button was made from: ic_torrent_pause while the
        // torrent is paused, ic_torrent_download once the click resumes it.
        val pause = { shadowOf(row("sample_folder")!!.findViewById<android.widget.ImageView>(R.id.pauseButton).drawable).createdFromResId }
        waitFor(10, "paused icon") { pause() == R.drawable.ic_torrent_pause }
        click(row("sample_folder"), R.id.pauseButton)
        waitFor(10, "resumed icon") { pause() == R.drawable.ic_torrent_download }
        waitFor(120, "download") { row("sample_folder")?.findViewById<View>(R.id.completedImageView)?.visibility == View.VISIBLE }
        // Only the selected episode is downloaded, so the row's size and the file on disk both
        // equal its size.
        assertEquals(size(ep.size), text(row("sample_folder"), R.id.sizeTextView))
        assertEquals(ep.size, File(dir, ep.path).length())
        click(row("sample_folder"), R.id.pauseButton)
        assertEquals(TorrentStateCode.PAUSED, item(folder.infoHash)!!.stateCode)
        val movie = peer.item("sample_movie.mkv")
        // A second torrent is added paused. Filter button 2 then lists only it, button 3 only
        // sample_folder and button 1 both, compared as sorted names.
        TorrentHelper.addTorrent(app, params(movie, true))
        waitFor(20, "movie row") { row(movie.name) != null }
        val names = { rows().filter { it.first is TorrentDataHolderTV }.map { text(it.second, R.id.contentTextView) }.sorted() }
        for ((b, expected) in listOf(R.id.buttonLayout2 to listOf(movie.name), R.id.buttonLayout3 to listOf("sample_folder"),
                R.id.buttonLayout1 to listOf("sample_folder", movie.name))) {
            click(filterRow(), b); waitFor(10, "filter $b ${names()}") { names() == expected }
        }
    }
}

class TorrentAddPlayTest : TorrentTestBase() {
    private fun assertPlays(path: String) {
        // Waits for the next activity the app starts, which Robolectric takes off its queue, and
        // expects VlcWaitActivity. It runs that screen until it finishes, then checks that the
        // activity it started carries the file under the download folder as extra.mediauri.
        var wait: Intent? = null
        waitFor(20, "wait screen") { shadowOf(app).nextStartedActivity?.also { wait = it } != null }
        assertEquals(VlcWaitActivity::class.java.name, wait!!.component!!.className)
        val screen = Robolectric.buildActivity(VlcWaitActivity::class.java, wait).setup().get()
        waitFor(60, "player") { screen.isFinishing }
        assertEquals(Uri.fromFile(File(dir, path)), shadowOf(app).nextStartedActivity.getParcelableExtra<Uri>("extra.mediauri"))
    }

    @Test
    fun playControlOnTheAddScreenPlaysThatVideoOnceAdded() {
        val clip = peer.item("sample_clip.mp4")
        val movie = peer.item("sample_movie.mkv")
        start()
        act.onSelectTorrentUri(Uri.fromFile(peer.item("sample_series").torrentFile))
        waitFor(20, "add screen") { frag() is AddTorrentFragment && row("sample_series") != null }
        click(row("sample_series"), R.id.fileLayout)
        // The play control on a file of a torrent not yet added adds the torrent, returns to the
        // list and plays that episode.
        click(row("episode_02.mkv"), R.id.videoLayout)
        waitFor(20, "row") { frag() is TorrentsFragmentTV && row("sample_series") != null }
        assertPlays("sample_series/episode_02.mkv")
        act.onSelectTorrentUri(Uri.parse(clip.magnet))
        waitFor(60, "metadata") { frag() is AddTorrentFragment && row(clip.name) != null }
        // On a magnet's add screen, once metadata lists the clip, its play control plays it in the
        // same way.
        click(row(clip.name), R.id.videoLayout)
        assertPlays(clip.name)
        act.onSelectTorrentUri(Uri.fromFile(movie.torrentFile))
        waitFor(20, "add screen") { frag() is AddTorrentFragment && row(movie.name) != null }
        // Adding with the add button must start no player: after 2 s of idling, no activity has
        // been started.
        click(R.id.addButton)
        waitFor(20, "row") { frag() is TorrentsFragmentTV && row(movie.name) != null }
        idle(2000)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
