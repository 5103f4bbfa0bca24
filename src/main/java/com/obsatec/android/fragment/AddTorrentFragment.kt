/*
 * Shows a TV screen where the user reviews a torrent's files and options before adding it. A new
 * screen starts from the companion's show(), which keeps the metadata in shared fields and
 * navigates with an isFromBundle flag; without that flag, onCreateView restores every field from
 * GlobalStorage keys written by save(). The file list becomes a BencodeFileTree, with curDir
 * marking the folder being browsed, and setData rebuilds the adapter rows for whichever tab is
 * selected. For magnet links, startMagnetHandling fetches basic info in a coroutine, and
 * serviceReceiver, registered only between onStart and onStop, waits for the full metadata. add()
 * runs its checks in order and hands AddTorrentParams to addTorrent, which navigates back and
 * posts an event.
 */
package com.obsatec.android.fragment

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.obsatec.android.R
import com.obsatec.android.activity.MainActivityTV
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.core.AddTorrentParams
import com.obsatec.android.core.BencodeFileItem
import com.obsatec.android.core.TorrentHelper
import com.obsatec.android.core.TorrentMetaInfo
import com.obsatec.android.core.TorrentStateMsg
import com.obsatec.android.core.filetree.BencodeFileTree
import com.obsatec.android.core.filetree.FileNode
import com.obsatec.android.core.utils.BencodeFileTreeUtils
import com.obsatec.android.core.utils.FileTreeDepthFirstSearch
import com.obsatec.android.data_holder.AddTorrentBoolDataHolder
import com.obsatec.android.data_holder.AddTorrentFileDataHolder
import com.obsatec.android.data_holder.AddTorrentInfoDataHolder
import com.obsatec.android.data_holder.AddTorrentPathDataHolder
import com.obsatec.android.dialogs.ProgressDialog
import com.obsatec.android.file.UriUtils
import com.obsatec.android.fragments.AppFragment
import com.obsatec.android.receivers.TorrentTaskServiceReceiver
import com.obsatec.android.settings.StorageSettingsFragment
import com.obsatec.android.utils.Event
import com.obsatec.android.utils.GlobalStorage
import com.obsatec.android.utils.OnSingleClickListener
import com.obsatec.android.utils.Utils
import com.obsatec.android.utils.Utils2
import com.obsatec.android.view.AppFrameLayout
import com.obsatec.android.view.FocusSearchDelegate
import com.obsatec.android.view.LeftMenuView
import com.calvotor.common_lib.utils.extensions.navController
import com.calvotor.common_lib.utils.extensions.put
import com.calvotor.common_lib.utils.extensions.scope
import com.calvotor.common_lib.utils.extensions.setVisible

import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.libtorrent4j.Priority

open class AddTorrentFragment : AppFragment() {

    private var rootLayout: View? = null
    private var recyclerView: RecyclerView? = null
    private var magnetSnackBar: ViewGroup? = null
    private val adapter = RecyclerViewAdapter2()
    private var files: List<BencodeFileItem> = listOf()
    private var filePriorities: List<Priority> = listOf()
    private var isMagnetFetching = false  // fetching of magnet link was started at all
    private var magnetHash: String? = null      // sha1Hash from magnet metaInfo
    internal var torrentMetaInfo: TorrentMetaInfo? = null // TorrentMetaInfo from magnet link
    private var addButton: View? = null
    private var filesButton: AppFrameLayout? = null
    private var infoButton: View? = null
    private var volumeTextView: TextView? = null
    /**
     * Root of the browsable tree, rebuilt by makeFileTree or restored whole from storage; it
     * starts as an empty unnamed directory so it is never null.
     */
    private var fileTree: BencodeFileTree = BencodeFileTree("", 0L, FileNode.Type.DIR)
    /**
     * Folder currently listed; getChildren compares it to fileTree by identity to decide whether a
     * ".." row is shown, so it must point into fileTree.
     */
    private var curDir: BencodeFileTree = BencodeFileTree("", 0L, FileNode.Type.DIR)
    /**
     * Holds the two switch values; the same instance is handed to both switch rows in setData and
     * read back in add().
     */
    private var params = Params()
    /**
     * Download folder picked in the path row; it is set only when Utils2.checkCanWrite accepts the
     * folder, and it is the first choice in currentDir.
     */
    private var downloadUri: Uri? = null


    /**
     * Registration happens only for magnet links, and the isRegistered checks keep a repeated
     * onStart from registering twice or onStop from unregistering an absent subscriber.
     */
    override fun onStart() {
        super.onStart()
        if (isFromMagnet) {
            val eventBus = TorrentTaskServiceReceiver.getInstance()
            if (!eventBus.isRegistered(serviceReceiver)) {
                eventBus.register(serviceReceiver)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        if (isFromMagnet) {
            val eventBus = TorrentTaskServiceReceiver.getInstance()
            if (eventBus.isRegistered(serviceReceiver)) {
                eventBus.unregister(serviceReceiver)
            }
        }
    }

    /**
     * Delivered on the main thread because of ThreadMode.MAIN; every message type other than
     * MAGNET_FETCHED is ignored.
     */
    private val serviceReceiver = object : TorrentTaskServiceReceiver.Callback {
        @Subscribe(threadMode = ThreadMode.MAIN)
        override fun onReceive(bundle: Bundle?) {
            when (bundle?.getSerializable(TorrentStateMsg.TYPE)) {
                TorrentStateMsg.Type.MAGNET_FETCHED -> {
                    val mi = bundle?.getParcelable<TorrentMetaInfo>(TorrentStateMsg.META_INFO)
                    // magnetHash is assigned only after startMagnetHandling's coroutine finishes,
                    // so a message whose hash differs from the stored value, including one that
                    // arrives while magnetHash is still null, takes the else branch.
                    if (mi != null && mi.sha1Hash == magnetHash) {
                        // We've got the metadata for the corresponding magnet link - start showing info.
                        metaInfo = mi
                        files = mi.fileList
                        activity?.apply { ProgressDialog.hide(this) }
                        // The tree must be rebuilt before setData, because setData lists the
                        // children of curDir, which makeFileTree resets to the new root.
                        makeFileTree()
                        setData()
                        magnetSnackBar(false)
                        isMagnetFetching = false  // The operation is finished.
                    } else {
                        // It is for another torrent.
                        (activity as? MainActivityTV)?.apply {
                            ProgressDialog.hide(this)
                            // A mismatched or empty result closes this screen instead of leaving
                            // it waiting.
                            navController?.popBackStack()
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_add_torrent_tv, container, false)
        rootLayout = view.findViewById(R.id.rootLayout)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView?.adapter = adapter
        magnetSnackBar = view.findViewById(R.id.magnetSnackBar)
        addButton = view.findViewById<View?>(R.id.addButton)?.apply {
            setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View) {
                    add()
                }
            })
        }
        // The files tab starts selected, so the first setData lists folders and files.
        filesButton = view.findViewById<AppFrameLayout?>(R.id.filesButton).apply {
            this?.isSelected = true
            this?.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View) {
                    filesButton?.isSelected = true
                    infoButton?.isSelected = false
                    setData()
                }
            })
            this?.setFocusSearchDelegate(object : FocusSearchDelegate {
                override fun focusSearch(direction: Int, currentResult: View?): View? {
                    // When moving left finds no target inside the screen, focus goes to the side
                    // menu; any other search result is kept as it is.
                    if (direction == View.FOCUS_LEFT && currentResult == null) {
                        val context = this@apply?.context
                        if (context != null) {
                            return LeftMenuView.instance(context)
                        }
                    }
                    return currentResult
                }
            })
        }
        infoButton = view.findViewById<View?>(R.id.infoButton).apply {
            this?.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View) {
                    filesButton?.isSelected = false
                    infoButton?.isSelected = true
                    setData()
                }
            })
        }
        volumeTextView = view.findViewById(R.id.volumeTextView)

        // The flag is set only by show(), so a fresh launch takes its data from the companion
        // fields and builds a new tree.
        if (arguments?.getBoolean("isFromBundle") == true) {
            files = metaInfo?.fileList ?: files
            filePriorities = priorities ?: filePriorities
            makeFileTree()
        } else {
            // Any other creation restores state from GlobalStorage; each missing or wrongly typed
            // value falls back to an empty or default value, and the companion fields are
            // overwritten with the restored ones.
            GlobalStorage.getInstance(activity)?.run {
                metaInfo = load(this, "metaInfo") as? TorrentMetaInfo
                filePriorities = load(this, "priorities") as? List<Priority> ?: emptyList()
                isFromMagnet = load(this, "isFromMagnet") as? Boolean ?: false
                magnetUri = load(this, "magnetUri") as? Uri
                pathToTempTorrent = load(this, "pathToTempTorrent") as? String
                files = load(this, "files") as? List<BencodeFileItem> ?: emptyList()
                filePriorities = load(this, "priorities") as? List<Priority> ?: emptyList()
                // The saved tree is restored directly rather than rebuilt, so the file selections
                // made before saving come back.
                fileTree = load(this, "fileTree") as? BencodeFileTree ?: BencodeFileTree("", 0L, FileNode.Type.DIR)
                curDir = load(this, "curDir") as? BencodeFileTree ?: BencodeFileTree("", 0L, FileNode.Type.DIR)
                params = load(this, "params") as? Params ?: Params()
                isMagnetFetching = load(this, "isMagnetFetching") as? Boolean ?: false
                magnetHash = load(this, "magnetHash") as? String
                torrentMetaInfo = load(this, "torrentMetaInfo") as? TorrentMetaInfo
                downloadUri = load(this, "downloadUri") as? Uri
                // Restores the info tab when it was open; otherwise the files tab chosen above
                // stays selected.
                if (load(this, "isInfoButtonSelected") as? Boolean == true) {
                    filesButton?.isSelected = false
                    infoButton?.isSelected = true
                }
            }
        }
        view.findViewById<TextView>(R.id.nameTextView).text = metaInfo?.torrentName


        return view
    }

    /**
     * setData runs here, after onCreateView has settled which tab is selected.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setData()

        // Fetching starts on a fresh launch, or after a restore when the saved state shows a fetch
        // still running.
        if (isFromMagnet) {
            if (arguments?.getBoolean("isFromBundle") == true || isMagnetFetching) {
                // Start the fetching of the magnet link.
                startMagnetHandling()
            }
        }
    }

    /**
     * Selects files from filePriorities: an empty list selects the whole tree, otherwise file i is
     * selected unless its priority is IGNORE. With priorities [DEFAULT, IGNORE, DEFAULT], files 0
     * and 2 are selected; with 5 priorities for 3 files, min() limits the loop to 3.
     */
    private fun makeFileTree() {
        fileTree = BencodeFileTreeUtils.buildFileTree(files)
        if (filePriorities.isEmpty()) {
            fileTree.select(true)
        } else {
            val fileTreeDepthFirstSearch = FileTreeDepthFirstSearch<BencodeFileTree>()
            val size = Math.min(filePriorities.size, files.size)
            for (i in 0 until size) {
                if (filePriorities[i] != Priority.IGNORE) {
                    // The depth-first search locates a file node by its index; an index it cannot
                    // find is skipped.
                    fileTreeDepthFirstSearch.find(fileTree, i)?.let {
                        it.select(true)
                    }
                }
            }
        }
        // Browsing restarts at the root after every rebuild.
        curDir = fileTree
    }

    /**
     * The rows come from curDir, not from node; node only decides whether anything is listed at
     * all.
     */
    private fun getChildren(node: BencodeFileTree): List<BencodeFileTree> {
        val list = ArrayList<BencodeFileTree>()
        if (!node.isFile) {
            if (curDir !== fileTree) {
                curDir.parent?.let {
                    // A synthetic ".." row whose parent is the folder above curDir, so selecting
                    // it in selectFile moves up one level.
                    list.add(0, BencodeFileTree("..", 0L, FileNode.Type.DIR, it))
                }
            }
            // Folders sort before files, and names within each group use Utils.compareString.
            list.addAll(
                    curDir.children.sortedWith(Comparator { o1, o2 ->
                        if (o1.isFile != o2.isFile) {
                            if (o1.isFile) 1 else -1
                        } else Utils.compareString(o1.name, o2.name)
                    }))
        }
        return list
    }

    /**
     * Rebuilds the adapter rows for the selected tab. The focused file row is the first one when
     * isFirst is true, or the row named selectedName, so the folder just left gets focus after
     * moving up.
     */
    private fun setData(selectedName: String? = null, isFirst: Boolean = false) {
        val data = ArrayList<RecyclerViewAdapter2.DataHolder>()
        if (filesButton?.isSelected == true) {
            val children = getChildren(curDir)
            children.forEachIndexed { index, it ->
                val isLast = index == children.size - 1
                val isSelected = isFirst && index == 0 || selectedName == it.name
                // Opening a folder row calls selectFile, toggling a selection recalculates the
                // size line, and the video action adds the torrent with that file name to play.
                AddTorrentFileDataHolder(it, onBencodeClick = {
                    selectFile(it)
                }, onSelect = {
                    updateVolumes()
                }, onBencodeVideoClick = { name -> add(name) }, isFocused = isSelected, isLast = isLast).apply {
                    data.add(this)
                }
            }
        }
        if (infoButton?.isSelected == true) {
            // The lambda is the row's validator: it returns whether the chosen folder is writable
            // and stores the folder only when it is.
            data.add(AddTorrentPathDataHolder(downloadUri, R.id.infoButton, { uri ->
                val res = Utils2.checkCanWrite(activity, uri.path)
                if (res) {
                    downloadUri = uri
                }
                res
            }))

            // Both switches receive the shared params object.
            data.add(AddTorrentBoolDataHolder(AddTorrentBoolDataHolder.Type.SEQUENTIAL, false, params, R.id.focusView))
            data.add(AddTorrentBoolDataHolder(AddTorrentBoolDataHolder.Type.START_TORRENT, false, params, R.id.focusView))
            metaInfo?.let {
                data.add(AddTorrentInfoDataHolder(R.string.torrent_size, value = Utils.calculateSize(activity, it.torrentSize.toDouble())))
                data.add(AddTorrentInfoDataHolder(R.string.torrent_file_count, value = it.fileCount.toString()))
                data.add(AddTorrentInfoDataHolder(R.string.torrent_hash_sum, value = it.sha1Hash))
                // A creation date of 0 or less is treated as unknown and the row is left out;
                // Date() reads the value as milliseconds since the epoch.
                if (it.creationDate > 0) {
                    data.add(AddTorrentInfoDataHolder(R.string.torrent_create_date, value = SimpleDateFormat.getDateTimeInstance().format(Date(it.creationDate))))
                }
            }
        }
        adapter.setData(data)
        // The size line is refreshed after every rebuild, whichever tab is shown.
        updateVolumes()
    }

    /**
     * Returns false at the root, where parent is null and curDir stays unchanged.
     */
    private fun backToParent(): Boolean {
        try {
            curDir = curDir.parent ?: return false
        } catch (e: Throwable) {
        }
        return true
    }

    /**
     * Files do nothing here. If the new path is shorter, the user moved up, and the rest of the
     * old path names the folder left; for example, old "Movies/Extras/" and new "Movies/" give
     * "Extras/", which is trimmed to "Extras" and focused. Moving down focuses the first row.
     */
    private fun selectFile(file: BencodeFileTree) {
        if (file.isFile) return
        val oldPath = curDir.path
        curDir = if (file.name == "..") file.parent!! else file
        val newPath = curDir.path
        if (newPath.length < oldPath.length) {
            var name = oldPath.substring(newPath.length)
            if (name.last() == '/') {
                name = name.removeRange(name.length - 1, name.length)
            }
            setData(name, isFirst = false)
        } else {
            setData(selectedName = null, isFirst = true)
        }
    }

    /**
     * Fills the size line with the selected file size and the total torrent size; without an
     * activity or metaInfo it is left as it is.
     */
    private fun updateVolumes() {
        val activity = activity ?: return
        val metaInfo = metaInfo ?: return
        volumeTextView?.text = String.format(activity.getString(R.string.files_size), Utils.calculateSize(activity, fileTree.selectedFileSize().toDouble()), Utils.calculateSize(activity, metaInfo.torrentSize.toDouble()))
    }

    /**
     * Each check returns early. Without storage permission, the permission is requested and
     * nothing is added, so the user presses add again afterwards.
     */
    private fun add(videoFileForPlay: String = "") {
        val activity = this.activity ?: return
        if (!UriUtils.isHasPermission(activity, null)) {
            UriUtils.requestPermission(null, this)
            return
        }
        val mainLayout = rootLayout ?: return
        // A torrent file path is used first; for magnet links with no such path, the magnet URI
        // string is used.
        val path = pathToTempTorrent ?: if (isFromMagnet) magnetUri.toString() else null

        val currentDir = this.currentDir ?: return
        // The torrent is identified by the full metadata hash, or by the hash from the magnet
        // fetch; with neither, nothing happens.
        val torrentId = metaInfo?.sha1Hash ?: torrentMetaInfo?.sha1Hash ?: return
        val existingTorrent = TorrentHelper.findTorrentById(torrentId)
        // A torrent already known to TorrentHelper is not added again; an event carrying its id is
        // posted instead.
        if (existingTorrent != null) {
            val event = Event.TorrentAlreadyExistEvent()
            event.torrentId = torrentId
            Event.post(event)
            return
        }
        // While a magnet fetch is still running there is no file list, so the torrent is added
        // with the current priorities and the name from the fetch.
        if (metaInfo == null && isMagnetFetching) {
            // Override normal logic - it cannot be handled if no metaInfo. Just start fetching magnet in torrent.
            val params = AddTorrentParams(
                    path ?: "",
                    isFromMagnet,
                    torrentId,
                    torrentMetaInfo?.torrentName,
                    filePriorities,
                    currentDir.path,
                    this.params.isSequentialDownload,
                    !this.params.isStartTorrent
            )
            addTorrent(params, videoFileForPlay)
            return
        }
        // Fetch torrent name:
        val torrentName = metaInfo?.torrentName
        if (torrentName.isNullOrEmpty()) {
            return
        }
        // With nothing selected, a snackbar explains the error and nothing is added.
        val selectedFileIndexes = getSelectedFileIndexes(fileTree)
        if (selectedFileIndexes.isEmpty()) {
            // No files selected! There is nothing to download!
            Snackbar.make(mainLayout, R.string.error_no_files_selected, Snackbar.LENGTH_LONG).show()
            return
        }

        // Checking sizes:
        val requiredSpace = fileTree.selectedFileSize() - fileTree.completedFileSize()
        if (requiredSpace > UriUtils.getDirAvailableBytes(activity, currentDir)) {
            Snackbar.make(mainLayout, R.string.error_free_space, Snackbar.LENGTH_LONG).show()
            return
        }
        metaInfo?.run {
            // With fileCount 4 and files {1, 3} selected, the list becomes [IGNORE, DEFAULT,
            // IGNORE, DEFAULT]; when every file is selected, all entries are DEFAULT, and an index
            // outside the list is skipped.
            val priorities = if (fileCount <= 0) {
                ArrayList()
            } else if (selectedFileIndexes.size == fileCount) {
                // All files are selected:
                ArrayList(Collections.nCopies(fileCount, Priority.DEFAULT))
            } else {
                // Selected a few files:
                val pr = ArrayList<Priority>(Collections.nCopies(fileCount, Priority.IGNORE))
                for (fileIndex in selectedFileIndexes) {
                    if (fileIndex < pr.size) {
                        pr[fileIndex] = Priority.DEFAULT
                    }
                }
                pr
            }

            // Check filesystem:
            val params = AddTorrentParams(
                    path ?: "",
                    isFromMagnet,
                    torrentId,
                    torrentName,
                    priorities,
                    currentDir.path,
                    this@AddTorrentFragment.params.isSequentialDownload,
                    !this@AddTorrentFragment.params.isStartTorrent
            )
            // The file system check gets the size of the largest file; the torrent is added only
            // from yes(), and no() leaves the screen open.
            Utils2.checkFileSystem(activity,
                    currentDir.path,
                    fileTree.maxFileSize(0L),
                    object : Utils2.YesNoCallback {
                        override fun yes() {
                            addTorrent(params, videoFileForPlay)
                        }

                        override fun no() {}
                    })
        }
    }

    /**
     * A non-empty video name is stored under a key that includes the torrent hash. The screen is
     * closed and its stored state cleared before the event carrying the params is posted with
     * postSticky.
     */
    private fun addTorrent(params: AddTorrentParams, videoFileForPlay: String = "") {
        if (Utils.isString(videoFileForPlay)) {
            GlobalStorage.getInstance(activity)?.set("videoFileForPlay_" + params.sha1hash, videoFileForPlay)
        }
        (activity as? MainActivityTV)?.apply {
            navController?.popBackStack()
            // Clear temporary data:
            resetFragmentState()
        }
        // Start file downloading task:
        val event = Event.AdsAddTorrentEvent()
        event.params = params
        Event.postSticky(event)
    }

    /**
     * Download folder in order of preference: the folder chosen in the path row, the uri held by
     * the adapter's path row, the storage setting, then the first external SD card path.
     */
    private val currentDir: Uri?
        get() {
            return downloadUri
                    ?: (adapter.getData()?.firstOrNull { it is AddTorrentPathDataHolder } as AddTorrentPathDataHolder?)?.uri
                    ?: StorageSettingsFragment.getStoragePath(activity)
                    ?: UriUtils.getExtSdCardPaths(activity, true).firstOrNull()
        }

    /**
     * Collects the index of each selected file found under fileTree; the set drops any repeated
     * index.
     */
    private fun getSelectedFileIndexes(fileRoot: BencodeFileTree): HashSet<Int> {
        val files = BencodeFileTreeUtils.getFiles(fileTree)
        return HashSet<Int>(files.mapNotNull { if (it.isSelected) it.index else null })
    }

    /**
     * Shows or hides the banner and its spinner, and changes the text only when a title is given.
     */
    private fun magnetSnackBar(isShow: Boolean, isProgress: Boolean = true, title: String? = null) {
        val snackBar = magnetSnackBar ?: return
        snackBar.setVisible(isShow)
        snackBar.findViewById<View?>(R.id.snackBarProgressView)?.apply { setVisible(isProgress) }
        if (title != null) {
            snackBar.findViewById<TextView?>(R.id.snackBarTextView)?.apply { text = title }
        }
    }

    /**
     * After 60 seconds the banner switches to the failure text without a spinner if no metadata
     * has arrived, unless the fragment has been detached by then. isMagnetFetching stays true
     * until serviceReceiver handles MAGNET_FETCHED.
     */
    private fun startMagnetHandling() {
        magnetSnackBar(isShow = true, title = getStringSafety(R.string.decode_torrent_fetch_magnet_message))
        isMagnetFetching = true
        magnetSnackBar?.postDelayed(
            {
                if(isDetached) return@postDelayed
                if(isMagnetFetching) {
                    magnetSnackBar(true, false, getStringSafety(R.string.decode_torrent_fetch_magnet_message_fail))
                }
            }
        , 60_000L)
        context?.scope?.launch {
            // On the IO dispatcher, the fetch records the magnet's name and hash and copies its
            // file priorities; an exception or a null result keeps the previous filePriorities.
            filePriorities = withContext(Dispatchers.IO) {
                try {
                    TorrentHelper.fetchMagnet(magnetUri.toString())?.apply {
                        torrentMetaInfo = TorrentMetaInfo(name, sha1hash)
                    }?.filePriorities?.let {
                        ArrayList(it)
                    }
                } catch (e: Throwable) {
                    null
                }
            } ?: filePriorities
            magnetHash = torrentMetaInfo?.sha1Hash
            context?.let { ProgressDialog.hide(it) }
        }
    }

    /**
     * Moves up one folder and reports the press as handled; at the root it clears the stored state
     * and returns false.
     */
    override fun backPressed(): Boolean {
        var result = false
        if (backToParent()) {
            setData()
            result = true
        } else {
            (activity as? MainActivityTV)?.apply {
                resetFragmentState()
            }
        }
        return result
    }

    /**
     * Writes each field under its key; save() skips null values, so such a key keeps whatever it
     * held before.
     */
    override fun save() {
        GlobalStorage.getInstance(activity)?.run {
            save(this, "metaInfo", metaInfo)
            save(this, "priorities", filePriorities)
            save(this, "isFromMagnet", isFromMagnet)
            save(this, "magnetUri", magnetUri)
            save(this, "pathToTempTorrent", pathToTempTorrent)
            save(this, "files", files)
            save(this, "priorities", filePriorities)
            save(this, "fileTree", fileTree)
            save(this, "curDir", curDir)
            save(this, "params", params)
            save(this, "isMagnetFetching", isMagnetFetching)
            save(this, "magnetHash", magnetHash)
            save(this, "torrentMetaInfo", torrentMetaInfo)
            save(this, "downloadUri", downloadUri)
            save(this, "isInfoButtonSelected", infoButton?.isSelected)
        }
        super.save()
    }

    /**
     * Keys are prefixed with the runtime class name, so a subclass instance reads and writes its
     * own set of keys.
     */
    private fun save(storage: GlobalStorage, key: String, value: Any?) {
        if (value != null) {
            storage.set(javaClass.canonicalName + "_" + key, value)
        }
    }

    private fun load(storage: GlobalStorage, key: String): Any? {
        return storage.get(javaClass.canonicalName + "_" + key, true)
    }

    /**
     * Both switches default to true; isStartTorrent is negated when AddTorrentParams is built.
     */
    data class Params(var isSequentialDownload: Boolean = true, var isStartTorrent: Boolean = true)

    /**
     * These fields are static, so they are shared by every instance; show() writes them, and
     * onCreateView reads them or overwrites them from storage.
     */
    companion object {
        private var metaInfo: TorrentMetaInfo? = null
        private var isFromMagnet: Boolean = false

        private var priorities: List<Priority>? = null
        private var magnetUri: Uri? = null
        private var pathToTempTorrent: String? = null

        /**
         * The fields are stored even when the context is not a MainActivityTV, but navigation
         * happens only for that activity. Index 2 opens AddTorrentFragment2; any other index opens
         * this class, and the isFromBundle flag makes the new screen use the stored fields.
         */
        fun show(context: Context?, index: Int, metaInfo: TorrentMetaInfo?, isFromMagnet: Boolean, magnetUri: Uri?, pathToTempTorrent: String?) {
            this.metaInfo = metaInfo
            this.isFromMagnet = isFromMagnet
            this.magnetUri = magnetUri
            this.pathToTempTorrent = pathToTempTorrent
            val activityTv = (context as? MainActivityTV ?: return)
            val name = if (index == 2) {
                AddTorrentFragment2::class.java.name
            } else {
                AddTorrentFragment::class.java.name
            }
            val bundle = Bundle().apply {
                put("isFromBundle", true)
            }
            activityTv.launchFragmentAtNavController(name, true, bundle)
        }
    }

}
