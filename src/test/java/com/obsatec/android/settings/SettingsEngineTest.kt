/*
 * Checks that settings reach the running torrent engine. A Before method skips every test through
 * Assume unless PeerProcess reports the native library. One test changes the listen port on the
 * Network screen and probes it with TCP connects. The other adds a torrent built from a local
 * file, checks that it seeds from the chosen storage folder, then fires the scheduler's shutdown
 * and start alarms through the AlarmManager shadow.
 */
package com.obsatec.android.settings

import android.app.AlarmManager
import androidx.preference.EditTextPreference
import com.obsatec.android.PeerProcess
import com.obsatec.android.R
import com.obsatec.android.core.AddTorrentParams
import com.obsatec.android.core.TorrentHelper
import com.obsatec.android.core.TorrentStateCode
import com.obsatec.android.receivers.SchedulerReceiver
import org.junit.Assert.*
import org.junit.Assume
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.libtorrent4j.TorrentBuilder
import org.libtorrent4j.TorrentInfo
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class SettingsEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun key(id: Int) = app.getString(id)

    /**
     * Assume reports the test as skipped, not failed, when the library is missing.
     */
    @Before
    fun native() = Assume.assumeTrue(PeerProcess.hasNativeLibrary())

    /**
     * A connect succeeds only if something accepts on that port at that moment.
     */
    private fun listens(p: Int) = runCatching { Socket("127.0.0.1", p).close() }.isSuccess

    @Test
    fun portSettingReachesEngine() {
        // Both sockets are open at the same time, so the two ephemeral ports differ. Both are
        // released before use.
        val (p1, p2) = ServerSocket(0).use { a -> ServerSocket(0).use { b -> a.localPort to b.localPort } }
        SettingsManager.getPreferences(app).edit().putString(key(R.string.pref_key_port), "$p1").commit()
        val s = SettingsScreen()
        // Building the screen is expected to bring the engine up on p1.
        assertTrue(waitFor { listens(p1) })
        (s.focus(1).pref(key(R.string.pref_key_port)) as EditTextPreference).text = "$p2"
        // After the preference changes, the engine must accept on p2 and no longer on p1.
        assertTrue(waitFor { listens(p2) && !listens(p1) })
    }

    @Test
    fun newTorrentsGoToStorageFolderAndAlarmsPauseResumeThem() {
        val dir = Files.createTempDirectory("st").toFile()
        val data = File(dir, "a.bin").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }
        val bytes = TorrentBuilder().path(data).generate().entry().bencode()
        // The .torrent file is written beside dir, not inside it, so the storage folder holds only
        // the data.
        val file = File("$dir.torrent").apply { writeBytes(bytes) }
        val id = TorrentInfo(bytes).infoHash().toHex()
        // The data already lies in the save folder, so once added the torrent is expected to reach
        // SEEDING without downloading anything.
        SettingsManager.getPreferences(app).edit().putString(key(R.string.pref_key_save_torrents_in), dir.path)
            .putBoolean(key(R.string.pref_key_enable_scheduling_start), true)
            .putBoolean(key(R.string.pref_key_enable_scheduling_shutdown), true).commit()
        TorrentHelper.addTorrent(app, AddTorrentParams(file.path, false, id, null, emptyList(), "", false, false))
        fun state() = TorrentHelper.getTorrentsList().firstOrNull { it.torrentId == id }?.stateCode
        assertTrue(waitFor { state() == TorrentStateCode.SEEDING })
        assertEquals(dir.path, TorrentHelper.findTorrentById(id)!!.downloadPath)
        SchedulerReceiver.setAlarms(app)
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Fires the one scheduled alarm whose pending intent has this action; single throws if
        // none or several match.
        fun fire(action: String) = am.fireAlarm(am.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == action })
        fire(SchedulerReceiver.ACTION_SHUTDOWN)
        assertTrue(waitFor { state() == TorrentStateCode.PAUSED })
        fire(SchedulerReceiver.ACTION_START)
        assertTrue(waitFor { state() == TorrentStateCode.SEEDING })
        // After both alarms have fired, two alarms are still scheduled.
        assertEquals(2, am.scheduledAlarms.size)
    }
}
