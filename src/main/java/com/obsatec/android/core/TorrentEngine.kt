/*
 * Runs one libtorrent session for the app and keeps it in step with TorrentStorage: pause,
 * priority and sequential calls act on the running handle and save the change in the stored
 * Torrent. Adds and metadata handling queue on a single-thread executor. Magnet metadata fetches
 * run on a cached pool and leave their bytes in fetchedMetadata until addNow takes them. Session
 * alerts become TorrentStateMsg bundles posted through the receiver. Handles are looked up only
 * through find, which returns null after stop, and getInstance keeps one engine per application
 * context.
 */
package com.obsatec.android.core

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.obsatec.android.MediaGetApplication
import com.obsatec.android.R
import com.obsatec.android.adapters.TorrentListItem
import com.obsatec.android.core.exceptions.FreeSpaceException
import com.obsatec.android.core.stateparcel.AdvanceStateParcel
import com.obsatec.android.core.storage.TorrentStorage
import com.obsatec.android.file.UriUtils
import com.obsatec.android.receivers.TorrentTaskServiceReceiver
import com.obsatec.android.settings.SettingsManager
import com.obsatec.android.settings.StorageSettingsFragment
import com.obsatec.android.utils.Event
import com.calvotor.common_lib.utils.StorageUtils
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.libtorrent4j.AddTorrentParams as SessionAddTorrentParams
import org.libtorrent4j.AlertListener
import org.libtorrent4j.FileStorage
import org.libtorrent4j.PieceIndexBitfield
import org.libtorrent4j.Priority
import org.libtorrent4j.SessionHandle
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.Sha1Hash
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.TorrentStatus
import org.libtorrent4j.alerts.AddTorrentAlert
import org.libtorrent4j.alerts.Alert
import org.libtorrent4j.alerts.AlertType
import org.libtorrent4j.alerts.StateUpdateAlert
import org.libtorrent4j.alerts.TorrentAlert

/**
 * The torrent engine: one libtorrent session, listening on all IPv4 addresses (127.0.0.1
 * included) at the port of the setting pref_key_port. The torrents of TorrentStorage are added
 * to it when it starts; state changes go out through TorrentTaskServiceReceiver.
 */
class TorrentEngine private constructor(context: Context) {

    /**
     * getInstance compares this field by identity with the application context it resolves in the
     * same way. The fallback covers a context whose applicationContext is still null.
     */
    private val appContext: Context = context.applicationContext ?: context
    private val storage = TorrentStorage(appContext)
    private val receiver = TorrentTaskServiceReceiver.getInstance()
    private val session = SessionManager(false)
    /**
     * Volatile so that find, called on alert and executor threads, sees a stop made on another
     * thread.
     */
    @Volatile private var stopped = false

    /** Adds run one after another, off the caller's thread. */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val fetchExecutor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * At most one running fetch per info-hash; each fetch removes itself when it completes.
     */
    private val fetches = ConcurrentHashMap<String, CompletableFuture<ByteArray?>>()
    /**
     * Metadata bytes of finished fetches, kept until addNow for the same info-hash removes them.
     */
    private val fetchedMetadata = ConcurrentHashMap<String, ByteArray>()
    /**
     * Parsed .torrent files by id, dropped when the torrent is deleted or its metadata arrives.
     */
    private val metaInfoCache = ConcurrentHashMap<String, TorrentMetaInfo>()

    /**
     * May be null; then the port is always DEFAULT_PORT and no change listener is registered.
     */
    private val preferences: SharedPreferences? = SettingsManager.getPreferences(appContext)
    private val portKey: String = appContext.getString(R.string.pref_key_port)
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == portKey) {
            // Only a change of the port key re-applies the listen address to the running session.
            session.applySettings(SettingsPack().listenInterfaces(listenInterfaces()))
        }
    }

    private val alertListener = object : AlertListener {
        // Only these alert types reach alert(). Any type added here needs its own branch there
        // unless it is a TorrentAlert, because the else branch casts to TorrentAlert.
        override fun types(): IntArray = intArrayOf(
            AlertType.ADD_TORRENT.swig(),
            AlertType.METADATA_RECEIVED.swig(),
            AlertType.STATE_CHANGED.swig(),
            AlertType.TORRENT_FINISHED.swig(),
            AlertType.TORRENT_PAUSED.swig(),
            AlertType.TORRENT_RESUMED.swig(),
            AlertType.TORRENT_REMOVED.swig(),
            AlertType.TORRENT_ERROR.swig(),
            AlertType.STATE_UPDATE.swig()
        )

        override fun alert(alert: Alert<*>) {
            when (alert.type()) {
                AlertType.STATE_UPDATE -> {
                    // One UPDATE_TORRENTS message, with no id, covers all torrents in the update;
                    // an update that lists none posts nothing.
                    if ((alert as StateUpdateAlert).status().isNotEmpty()) post(TorrentStateMsg.Type.UPDATE_TORRENTS, null)
                }
                AlertType.TORRENT_REMOVED -> post(TorrentStateMsg.Type.TORRENT_REMOVED, null)
                // The params name the torrent even when adding it failed and the handle is invalid.
                AlertType.ADD_TORRENT -> post(TorrentStateMsg.Type.TORRENT_ADDED, (alert as AddTorrentAlert).params().infoHashes.best.toHex())
                else -> {
                    // The hex info-hash has the same form as Torrent.id, so receivers can look the
                    // torrent up in storage.
                    val id = (alert as TorrentAlert<*>).handle().infoHash().toHex()
                    if (alert.type() == AlertType.METADATA_RECEIVED) {
                        // Queued on the executor instead of running on the alert thread: it writes
                        // storage and a .torrent file, and it stays in order with pending adds.
                        execute { onMetadataReceived(id) }
                    } else {
                        post(TorrentStateMsg.Type.UPDATE_TORRENT, id)
                    }
                }
            }
        }
    }

    init {
        session.addListener(alertListener)
        // Posix disk I/O: the memory-mapped one installs a SIGSEGV/SIGBUS handler over the JVM's.
        session.start(SessionParams(SettingsPack().listenInterfaces(listenInterfaces())).apply { setPosixDiskIO() })
        preferences?.registerOnSharedPreferenceChangeListener(preferenceListener)
        // The outer task reads storage on the executor, and each torrent then gets its own task.
        // So one that throws, such as an unreadable .torrent file, is logged by execute and the
        // rest are still added. A torrent with no saved .torrent file goes in with info null.
        execute { storage.getAllTorrents().forEach { execute { addToSession(it, loadTorrentInfo(it.id)) } } }
    }

    /** The running torrent with this id, or null. */
    fun getTask(id: String?): TorrentDownload? = find(id)?.let { TorrentDownload(it) }

    fun findTorrent(id: String?): Torrent? = storage.getTorrentByID(id)

    fun getTorrentMetaInfo(id: String?): TorrentMetaInfo? {
        id ?: return null
        // Returns null for a null id and for a torrent with no saved .torrent file, such as a
        // magnet whose metadata hasn't arrived.
        metaInfoCache[id]?.let { return it }
        val file = storage.torrentFile(id).takeIf { it.exists() } ?: return null
        return TorrentMetaInfo(file.absolutePath).also { metaInfoCache[id] = it }
    }

    /**
     * Adds the torrent (or reports TorrentAlreadyExistEvent when it is there). A magnet link whose
     * metadata is still being fetched is added once the fetch ends, with the metadata if it came.
     */
    fun addTorrent(params: AddTorrentParams) {
        // Only a magnet add with a fetch still running waits for that fetch. whenComplete runs on
        // success, null result and failure alike. addNow then uses the fetched bytes if the fetch
        // stored them, or else adds from the link alone.
        val fetch = if (params.fromMagnet) fetches[params.sha1hash] else null
        if (fetch != null) {
            fetch.whenComplete { _, _ -> execute { addNow(params) } }
        } else {
            execute { addNow(params) }
        }
    }

    /**
     * Reads the magnet link and starts fetching its metadata through the session; the result
     * comes as a MAGNET_FETCHED message. Returns at once with what the link itself tells.
     */
    fun fetchMagnet(uri: String): AddTorrentParams {
        val params = SessionAddTorrentParams.parseMagnetUri(uri)
        val id = params.infoHashes.best.toHex()
        // A second call for the same link while a fetch runs joins the running future instead of
        // starting another.
        val fetch = fetches.computeIfAbsent(id) {
            CompletableFuture.supplyAsync<ByteArray?>({
                // Null when no metadata came before the timeout; then nothing is stored or posted.
                session.fetchMagnet(uri, FETCH_MAGNET_TIMEOUT_S, File(appContext.cacheDir, "magnet"))?.also {
                    // Stored before posting, so an addTorrent made in answer to MAGNET_FETCHED
                    // finds the bytes.
                    fetchedMetadata[id] = it
                    post(TorrentStateMsg.Type.MAGNET_FETCHED, id, TorrentMetaInfo(TorrentInfo(it)))
                }
            }, fetchExecutor)
        }
        // remove(id, fetch) removes only this future, never a newer fetch of the same hash.
        fetch.whenComplete { _, _ -> fetches.remove(id, fetch) }
        // The empty download path makes addNow fall back to the storage setting or the default
        // folder; the priorities are whatever the link gives.
        return AddTorrentParams(uri, true, id, params.name, params.filePriorities().toList(), "", false, false)
    }

    /**
     * Holds the same lock as stop, so a listing never overlaps stopping.
     */
    @Synchronized
    fun getTorrentsList(): List<TorrentListItem> =
        storage.getAllTorrents().map { listItem(it, find(it.id)?.status()) }

    /** Pauses a running torrent or resumes a paused one; returns the new paused state. */
    fun pauseResumeTorrent(id: String): Boolean {
        val torrent = storage.getTorrentByID(id) ?: return false
        val handle = find(id)
        // The current paused state comes from the live handle's flags, or from storage when the
        // torrent isn't running, and is then inverted. For example, a running handle without
        // PAUSED gives non_zero false, so isPaused becomes true and pause() runs. With no handle
        // and a stored isPaused of true, only the stored flag changes, to false.
        val isPaused = !(handle?.status()?.flags()?.and_(TorrentFlags.PAUSED)?.non_zero() ?: torrent.isPaused)
        if (isPaused) handle?.pause() else handle?.resume()
        torrent.isPaused = isPaused
        storage.updateTorrent(torrent)
        return isPaused
    }

    fun deleteTorrents(ids: List<String>, withFiles: Boolean) {
        ids.forEach { id ->
            find(id)?.let { if (withFiles) session.remove(it, SessionHandle.DELETE_FILES) else session.remove(it) }
            storage.deleteTorrent(id)
            metaInfoCache.remove(id)
            post(TorrentStateMsg.Type.TORRENT_REMOVED, id)
        }
    }

    /**
     * Sets the files' priorities (a null entry keeps the file's current one). Throws
     * FreeSpaceException when the files that stop being skipped need more than the download
     * folder has free.
     */
    fun changeFilesPriority(id: String, priorities: Array<Priority?>) {
        val torrent = storage.getTorrentByID(id) ?: return
        val handle = find(id) ?: return
        val files = handle.torrentFile()?.files() ?: return
        val current = handle.filePriorities()
        val received = handle.fileProgress()
        // One entry per file: the requested priority, else the current one, else DEFAULT.
        // Requested entries past the file count are ignored.
        val result = List(files.numFiles()) { priorities.getOrNull(it) ?: current.getOrNull(it) ?: Priority.DEFAULT }
        var required = 0L
        result.forEachIndexed { i, priority ->
            if (priority != Priority.IGNORE && current.getOrNull(i) == Priority.IGNORE) {
                // Only files leaving IGNORE count, and only for the bytes they still miss: a
                // skipped 700 MB file with 100 MB received needs 600 MB.
                required += files.fileSize(i) - received.getOrElse(i) { 0L }
            }
        }
        // Checked before any change, so a FreeSpaceException leaves both the handle and storage as
        // they were.
        if (required > UriUtils.getDirAvailableBytes(appContext, Uri.fromFile(File(torrent.downloadPath)))) {
            throw FreeSpaceException()
        }
        handle.prioritizeFiles(result.toTypedArray())
        torrent.filePriorities = result
        storage.updateTorrent(torrent)
    }

    fun setSequentialDownload(id: String, isSequential: Boolean) {
        val torrent = storage.getTorrentByID(id) ?: return
        find(id)?.let {
            // A torrent not in the session gets only the stored flag, which addToSession turns
            // into SEQUENTIAL_DOWNLOAD the next time it is added.
            if (isSequential) it.setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD) else it.unsetFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD)
        }
        torrent.isSequentialDownload = isSequential
        storage.updateTorrent(torrent)
    }

    /** Bytes received and availability of each file, or null while the torrent has no metadata. */
    fun makeAdvancedState(id: String?): AdvanceStateParcel? {
        val handle = find(id) ?: return null
        val files = handle.torrentFile()?.files() ?: return null
        val status = handle.status(TorrentHandle.QUERY_PIECES)
        val peerCopies = handle.pieceAvailability()
        val availability = DoubleArray(files.numFiles()) { fileAvailability(files, it, status, peerCopies) }
        // find returned a handle, so id is a non-empty string here.
        return AdvanceStateParcel(id!!, handle.fileProgress(), availability)
    }

    private fun addNow(params: AddTorrentParams) {
        val id = params.sha1hash
        // A duplicate is found by info-hash in storage and only reported; any fetched bytes stay
        // in fetchedMetadata.
        if (storage.exists(id)) {
            Event.post(Event.TorrentAlreadyExistEvent().apply { torrentId = id })
            return
        }
        // A magnet takes and removes its fetched bytes, which are null if the fetch got none. A
        // .torrent source is read from its path, and a read failure ends the task through execute
        // with nothing added.
        val bytes = if (params.fromMagnet) fetchedMetadata.remove(id) else File(params.source).readBytes()
        val info = bytes?.let { TorrentInfo(it) }
        val priorities = when {
            // The given priorities are kept when the metadata is unknown or the counts match;
            // otherwise each file gets DEFAULT. For example, a link with no priorities and
            // metadata of three files gives three DEFAULTs.
            info == null || params.filePriorities.size == info.numFiles() -> params.filePriorities
            else -> List(info.numFiles()) { Priority.DEFAULT }
        }
        // The name falls back from the given one to the metadata's, then to the id. An empty
        // download path falls back to the storage setting, then to the default path.
        val torrent = Torrent(
            id = id,
            name = params.name?.takeIf { it.isNotEmpty() } ?: info?.name() ?: id,
            downloadPath = params.pathToDownload.takeIf { it.isNotEmpty() }
                ?: StorageSettingsFragment.getStoragePath(appContext)?.path
                ?: StorageUtils.getDefaultDownloadPathStr(appContext),
            filePriorities = priorities,
            isSequentialDownload = params.sequentialDownload,
            isPaused = params.addPaused,
            source = if (params.fromMagnet) params.source else null
        )
        // Saving the bytes lets loadTorrentInfo add the torrent with its metadata at the next
        // start instead of from the link.
        bytes?.let { storage.saveTorrentFile(id, it) }
        storage.addTorrent(torrent)
        addToSession(torrent, info)
    }

    private fun addToSession(torrent: Torrent, info: TorrentInfo?) {
        val params = if (info != null) {
            SessionAddTorrentParams().apply { torrentInfo = info }
        } else {
            // Without metadata only the magnet link can add the torrent; a torrent with neither,
            // whose source is null, isn't added at all.
            SessionAddTorrentParams.parseMagnetUri(torrent.source ?: return)
        }
        params.savePath = torrent.downloadPath
        // Priorities are passed only when their count matches the files; otherwise the session
        // keeps its defaults.
        if (info != null && torrent.filePriorities.size == info.numFiles()) {
            params.filePriorities(torrent.filePriorities.toTypedArray())
        }
        var flags = TorrentFlags.UPDATE_SUBSCRIBE.or_(TorrentFlags.APPLY_IP_FILTER)
        if (torrent.isPaused) flags = flags.or_(TorrentFlags.PAUSED)
        if (torrent.isSequentialDownload) flags = flags.or_(TorrentFlags.SEQUENTIAL_DOWNLOAD)
        params.flags = flags
        // Asynchronous: the outcome arrives as an ADD_TORRENT alert, which posts TORRENT_ADDED.
        SessionHandle(session.swig()).asyncAddTorrent(params)
    }

    /** A torrent added from a magnet link got its metadata: keep it, and set its files' priorities. */
    private fun onMetadataReceived(id: String) {
        val torrent = storage.getTorrentByID(id) ?: return  // a fetch of metadata only
        val handle = find(id) ?: return
        val info = handle.torrentFile() ?: return
        // The saved file lets the next start add the torrent with its metadata instead of the
        // link.
        storage.saveTorrentFile(id, handle.createTorrent())
        // With a matching count, the stored priorities apply now. Otherwise the stored list
        // becomes all DEFAULT and the session keeps its own priorities.
        if (torrent.filePriorities.size == info.numFiles()) {
            handle.prioritizeFiles(torrent.filePriorities.toTypedArray())
        } else {
            torrent.filePriorities = List(info.numFiles()) { Priority.DEFAULT }
        }
        torrent.name = info.name()
        storage.updateTorrent(torrent)
        // Dropped so that getTorrentMetaInfo parses the newly saved file.
        metaInfoCache.remove(id)
        post(TorrentStateMsg.Type.UPDATE_TORRENT, id)
    }

    private fun loadTorrentInfo(id: String): TorrentInfo? =
        storage.torrentFile(id).takeIf { it.exists() }?.let { TorrentInfo(it) }

    /**
     * A null or empty id, or a stopped engine, gives null without asking the session.
     */
    private fun find(id: String?): TorrentHandle? =
        if (id.isNullOrEmpty() || stopped) null else session.find(Sha1Hash.parseHex(id))

    private fun listItem(torrent: Torrent, status: TorrentStatus?): TorrentListItem {
        if (status == null) {
            val state = if (torrent.isPaused) TorrentStateCode.PAUSED else TorrentStateCode.UNKNOWN
            return TorrentListItem(torrent.id, torrent.name, state, 0, 0L, 0L, 0L, 0, -1L)
        }
        val total = status.totalWanted()
        val done = status.totalWantedDone()
        val speed = status.downloadPayloadRate().toLong()
        // Seconds left: 0 when something is wanted and all of it is done, -1 with no download
        // speed, and otherwise the remaining bytes over the speed by integer division. For
        // example, 30 MiB wanted and 10 MiB done at 1 MiB/s gives 20,971,520 / 1,048,576 = 20. A
        // torrent wanting 0 bytes gets -1 at zero speed.
        val eta = when {
            total in 1..done -> 0L
            speed <= 0 -> -1L
            else -> (total - done) / speed
        }
        // progress() runs from 0 to 1 and is truncated to a whole percent.
        return TorrentListItem(torrent.id, torrent.name, stateCode(status), (status.progress() * 100).toInt(),
            total, done, speed, status.numPeers(), eta)
    }

    private fun stateCode(status: TorrentStatus): TorrentStateCode = when {
        // Error is tested before paused, and both before the session state, so a paused torrent
        // with an error shows ERROR.
        status.errorCode().isError -> TorrentStateCode.ERROR
        status.flags().and_(TorrentFlags.PAUSED).non_zero() -> TorrentStateCode.PAUSED
        else -> when (status.state()) {
            TorrentStatus.State.CHECKING_FILES, TorrentStatus.State.CHECKING_RESUME_DATA -> TorrentStateCode.CHECKING
            TorrentStatus.State.DOWNLOADING_METADATA -> TorrentStateCode.DOWNLOADING_METADATA
            TorrentStatus.State.DOWNLOADING -> TorrentStateCode.DOWNLOADING
            TorrentStatus.State.FINISHED -> TorrentStateCode.FINISHED
            TorrentStatus.State.SEEDING -> TorrentStateCode.SEEDING
            else -> TorrentStateCode.UNKNOWN
        }
    }

    /**
     * Copies of a file among the peers and this client: the fewest copies of any of its pieces,
     * plus the share of its pieces that have more than that.
     */
    private fun fileAvailability(files: FileStorage, index: Int, status: TorrentStatus, peerCopies: IntArray): Double {
        if (files.fileSize(index) <= 0) return 0.0
        val have: PieceIndexBitfield = status.pieces()
        // A file on pieces 4 to 6, with peer copies 2, 3 and 2 and this client holding piece 5,
        // gives copies [2, 4, 2]. The minimum of 2 plus one of three pieces above it gives 2.33.
        val copies = (files.pieceIndexAtFile(index)..files.lastPieceIndexAtFile(index)).map { piece ->
            val isHere = if (piece < have.size()) have.getBit(piece) else status.isSeeding
            peerCopies.getOrElse(piece) { 0 } + if (isHere) 1 else 0
        }
        val min = copies.minOrNull() ?: return 0.0
        return min + copies.count { it > min }.toDouble() / copies.size
    }

    private fun listenInterfaces(): String {
        val port = preferences?.getString(portKey, DEFAULT_PORT.toString())?.trim()?.toIntOrNull() ?: DEFAULT_PORT
        return "0.0.0.0:$port"
    }

    private fun post(type: TorrentStateMsg.Type, id: String?, metaInfo: TorrentMetaInfo? = null) {
        receiver.post(Bundle().apply {
            putSerializable(TorrentStateMsg.TYPE, type)
            putString(TorrentStateMsg.TORRENT_ID, id)
            // Only MAGNET_FETCHED messages carry meta info.
            metaInfo?.let { putParcelable(TorrentStateMsg.META_INFO, it) }
        })
    }

    private fun execute(block: () -> Unit) {
        executor.execute {
            // Exceptions are logged, not rethrown, so a failing task doesn't end the executor's
            // thread and the next queued task still runs.
            try {
                block()
            } catch (e: Exception) {
                Log.e(TAG, "torrent engine task failed", e)
            }
        }
    }

    @Synchronized
    private fun stop() {
        // stopped is set first, so find returns null to calls made during shutdown. shutdownNow
        // drops queued adds and interrupts the threads of running fetches.
        stopped = true
        preferences?.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        executor.shutdownNow()
        fetchExecutor.shutdownNow()
        session.removeListener(alertListener)
        session.stop()
    }

    companion object {
        private const val TAG = "TorrentEngine"
        private const val DEFAULT_PORT = 6881
        private const val FETCH_MAGNET_TIMEOUT_S = 60

        @Volatile
        private var instance: TorrentEngine? = null

        /**
         * The engine of the application that the context belongs to; the first call starts it. A
         * new Application instance stops the previous engine.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): TorrentEngine {
            val appContext = context.applicationContext ?: context
            instance?.let {
                // The same application context gets the same engine. Otherwise the old engine is
                // stopped before the new one is built, so the two sessions never run at the same
                // time.
                if (it.appContext === appContext) return it
                it.stop()
            }
            return TorrentEngine(appContext).also { instance = it }
        }

        /**
         * The engine of the running application, for callers that have no context at hand; the
         * application class keeps that application.
         */
        @JvmStatic
        fun getInstance(): TorrentEngine {
            val application: Context? = MediaGetApplication.instance
            // With no application instance, the engine already made is returned; if there is none,
            // this throws.
            return if (application != null) getInstance(application) else instance
                ?: throw IllegalStateException("no application to start the torrent engine with")
        }
    }
}
