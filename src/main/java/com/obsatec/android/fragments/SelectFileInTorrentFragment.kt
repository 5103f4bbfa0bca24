/*
 * Lets the user browse a torrent's files as a directory tree and pick one file, which is handed
 * back to the hosting activity as its result. init builds the tree from the file list and shows
 * the root; after that, clicks move curDir up or down and reloadData rebuilds the rows from it.
 * While the fragment is started, a main-thread handler polls the torrent's advanced state every
 * second and writes each file's received bytes and availability into the tree nodes. The file
 * list, priorities, tree and current directory survive recreation through HeavyInstanceStorage
 * rather than the saved-state bundle.
 */
package com.obsatec.android.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obsatec.android.R
import com.obsatec.android.adapters.TorrentContentFilesAdapter
import com.obsatec.android.core.BencodeFileItem
import com.obsatec.android.core.Torrent
import com.obsatec.android.core.TorrentHelper
import com.obsatec.android.core.filetree.FileNode
import com.obsatec.android.core.filetree.FilePriority
import com.obsatec.android.core.filetree.TorrentContentFileTree
import com.obsatec.android.core.stateparcel.AdvanceStateParcel
import com.obsatec.android.core.storage.TorrentStorage
import com.obsatec.android.core.utils.TorrentContentFileTreeUtils
import com.obsatec.android.utils.Event
import com.obsatec.android.utils.Utils
import com.calvotor.common_lib.utils.extensions.put
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SelectFileInTorrentFragment : AppFragment(), TorrentContentFilesAdapter.ViewHolder.ClickListener {
    private lateinit var fileList: RecyclerView
    private lateinit var adapter: TorrentContentFilesAdapter

    private var torrentId: String? = null
    private var files: ArrayList<BencodeFileItem>? = null
    private var priorities: ArrayList<FilePriority>? = null
    private var fileTree: TorrentContentFileTree? = null
    private var curDir: TorrentContentFileTree? = null
    private var advanceStateCache: AdvanceStateParcel? = null


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Event.SaveTorrentChangesEvent) {
        Utils.log(event.toString())
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_select_file_in_torrent, container, false)
        fileList = v.findViewById(R.id.file_list)
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A saved id takes precedence over one already set; without saved state the field keeps
        // its current value.
        torrentId = savedInstanceState?.getString("torrent_id") ?: torrentId
        val storage = HeavyInstanceStorage.getInstance(parentFragmentManager)
        if (storage != null) {
            // Popping with DetailTorrentFilesFragment's tag reads what onSaveInstanceState pushed
            // under that same tag, so both sides must use one key. When nothing was pushed, the
            // fields stay as they were.
            val data = storage.popData(DetailTorrentFilesFragment.HEAVY_STATE_TAG)
            if (data != null) {
                files = data.getSerializable("files") as ArrayList<BencodeFileItem>?
                priorities = data.getSerializable("priorities") as ArrayList<FilePriority>?
                fileTree = data.getSerializable("file_tree") as TorrentContentFileTree?
                curDir = data.getSerializable("cur_dir") as TorrentContentFileTree?
            }
        }

        fileList.layoutManager = LinearLayoutManager(activity)
        // Reusing the same holder for change animations lets the once-a-second range updates
        // redraw rows in place.
        fileList.itemAnimator = object : DefaultItemAnimator() {
            override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
                return true
            }
        }

        adapter = TorrentContentFilesAdapter(getChildren(this.curDir), activity, this).also {
            it.isSimpleMode = true
        }
        fileList.adapter = adapter
    }

    private val updateTorrentStateHandler = Handler(Looper.getMainLooper())
    /**
     * Polls the state, then reposts itself every 1000 ms. It keeps running only between onStart,
     * which posts the first run, and onStop, which removes any pending run.
     */
    private val updateTorrentState = object : Runnable {
        override fun run() {
            getAdvancedStateRequest()
            updateTorrentStateHandler.postDelayed(this, 1000)
        }
    }

    override fun onStart() {
        super.onStart()
        updateTorrentStateHandler.post(updateTorrentState)
    }

    override fun onStop() {
        super.onStop()
        updateTorrentStateHandler.removeCallbacks(updateTorrentState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fileList.layoutManager?.onSaveInstanceState()
        outState.putString("torrent_id", torrentId)

        val data = Bundle()
        data.putSerializable("files", files)
        data.putSerializable("priorities", priorities)
        data.putSerializable("file_tree", fileTree)
        data.putSerializable("cur_dir", curDir)

        val storage = HeavyInstanceStorage.getInstance(parentFragmentManager)
        // When getInstance returns null, the heavy data is dropped and cannot be restored.
        storage?.pushData(DetailTorrentFilesFragment.HEAVY_STATE_TAG, data)
    }

    /**
     * The node argument only decides whether any rows are built: null or a file gives an empty
     * list. Otherwise the rows come from curDir, with a synthetic ".." directory row pointing at
     * curDir's parent placed first whenever curDir is below the root.
     */
    private fun getChildren(node: TorrentContentFileTree?): List<TorrentContentFileTree> {
        val items = mutableListOf<TorrentContentFileTree>()
        if (node == null || node.isFile) return items

        val curDir = this.curDir ?: return items
        if (curDir != this.fileTree && curDir.parent != null) {
            items.add(0, TorrentContentFileTree(
                    "..",
                    0,
                    FileNode.Type.DIR,
                    curDir.parent
            ))
        }

        items += curDir.children
        return items
    }


    /**
     * Must run after onActivityCreated, because adapter is lateinit and touching it earlier
     * throws. Rebuilding the tree also resets curDir to the root.
     */
    fun init(torrentId: String, files: ArrayList<BencodeFileItem>, allowClickUncompleted: Boolean) {
        this.torrentId = torrentId
        this.files = files
        adapter.allowClickUncompleted = allowClickUncompleted
        makeFileTree()
        reloadData()
    }

    private fun makeFileTree() {
        fileTree = TorrentContentFileTreeUtils.buildFileTree(files)
        curDir = fileTree
    }

    @Synchronized
    fun reloadData() {
        adapter.clearFiles()
        val children: List<TorrentContentFileTree> = getChildren(curDir)
        // With no children nothing is added, so the cleared adapter has to be told to redraw
        // explicitly.
        if (children.isEmpty()) {
            adapter.notifyDataSetChanged()
        } else {
            adapter.addFiles(children)
        }
    }

    private fun backToParent() {
        curDir?.let {
            curDir = it.parent
            reloadData()
        }
    }

    /**
     * A file node sends the view back to the root, while a directory node becomes curDir. The
     * caller reloads the rows afterwards.
     */
    private fun chooseDirectory(node: TorrentContentFileTree) {
        var curDir: TorrentContentFileTree? = node
        if (node.isFile) {
            curDir = fileTree
        }
        curDir ?: return
        this.curDir = curDir
    }

    private fun updateFiles(receivedBytes: LongArray, availabilities: DoubleArray) {
        val fileTree = this.fileTree ?: return
        // The arrays are indexed by file index and matched to tree nodes through this map; an
        // index with no node is skipped. For example, receivedBytes of [100, 0, 50] updates files
        // 0, 1 and 2.
        val map = TorrentContentFileTreeUtils.getFilesAsMap(fileTree)

        receivedBytes.forEachIndexed { index, value ->
            map[index]?.let {
                it.receivedBytes = value
            }
        }

        availabilities.forEachIndexed { index, value ->
            map[index]?.let {
                it.availability = value
            }
        }

        curDir?.let {
            // Refreshes every row, a ".." row included, so progress and availability redraw
            // without rebuilding the list.
            adapter.notifyItemRangeChanged(0, adapter.itemCount)
        }
    }

    private fun getAdvancedStateRequest() {
        // A null state ends this tick without touching the tree; the poll still reposts and tries
        // again a second later.
        val response: AdvanceStateParcel = TorrentHelper.makeAdvancedState(torrentId) ?: return
        advanceStateCache = response
        updateFiles(
                advanceStateCache!!.filesReceivedBytes,
                advanceStateCache!!.filesAvailability
        )
    }

    override fun onItemOpen(position: Int, node: TorrentContentFileTree?) {
        // not implemented
    }

    override fun onItemPlayVideo(position: Int, node: TorrentContentFileTree?) {
        // not implemented
    }

    override fun onItemClicked(position: Int, node: TorrentContentFileTree?) {

        // The ".." row is also a directory, so its name must be checked before the type test, or
        // it would be handled as an ordinary folder.
        if (node?.name == "..") {
            backToParent()
        } else if (node?.type == FileNode.Type.DIR) {
            chooseDirectory(node)
            reloadData()
        } else if (node?.type == FileNode.Type.FILE) {
            activity?.let { activity ->
                val intent = Intent()
                // If there is no application context or no stored torrent for torrentId, the click
                // returns without setting a result or finishing.
                val torrent: Torrent? = context?.applicationContext?.let {
                    TorrentStorage(it).getTorrentByID(torrentId)
                } ?: return
                intent.put("downloadPath", torrent?.downloadPath)
                intent.put("path", node.path)
                // Marks the file complete only when every byte has arrived: 500 of 500 gives true,
                // while a polled value of 499 gives false.
                intent.put("completed", node.receivedBytes == node.size())
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }
        }
    }

    override fun onItemCheckedChanged(node: TorrentContentFileTree?, selected: Boolean) {

    }

    override fun onItemShare(position: Int, node: TorrentContentFileTree?, anchorView: View) {
        // not implemented
    }

    override fun onItemLongClicked(position: Int, node: TorrentContentFileTree?): Boolean {
        // Returning true consumes the long click without any action.
        return true
    }
}
