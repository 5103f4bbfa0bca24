/*
 * Shows one torrent's details as a single list that switches between a browsable file tree and an
 * info page, depending on which of two buttons is selected. onCreateView loads the metadata and
 * stored torrent for the id passed through show, builds the tree once, and renders through
 * setData, which rebuilds every adapter row each time. Folder navigation moves curDir and
 * re-renders. Selection changes on a file row recompute the selected-size label and push per-file
 * priorities back through TorrentHelper. fileTree and curDir are the shared state that each render
 * reads.
 */
package com.obsatec.android.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.obsatec.android.R
import com.obsatec.android.activity.MainActivityTV
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.core.BencodeFileItem
import com.obsatec.android.core.Torrent
import com.obsatec.android.core.TorrentHelper
import com.obsatec.android.core.TorrentMetaInfo
import com.obsatec.android.core.exceptions.FreeSpaceException
import com.obsatec.android.core.filetree.FileNode
import com.obsatec.android.core.filetree.FilePriority
import com.obsatec.android.core.filetree.TorrentContentFileTree
import com.obsatec.android.core.storage.TorrentStorage
import com.obsatec.android.core.utils.FileTreeDepthFirstSearch
import com.obsatec.android.core.utils.TorrentContentFileTreeUtils
import com.obsatec.android.data_holder.AddTorrentBoolDataHolder
import com.obsatec.android.data_holder.AddTorrentFileDataHolder
import com.obsatec.android.data_holder.AddTorrentInfoDataHolder
import com.obsatec.android.fragments.AppFragment
import com.obsatec.android.utils.OnSingleClickListener
import com.obsatec.android.utils.UpdateUtils
import com.obsatec.android.utils.Utils
import com.obsatec.android.utils.VlcUtils
import com.obsatec.android.view.AppFrameLayout
import com.calvotor.common_lib.utils.extensions.put

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import org.libtorrent4j.Priority

class InfoTorrentFragment : AppFragment() {

    companion object {
        private const val EXTRA_TORRENT_ID = "torrentId"

        /**
         * Only a MainActivityTV context opens the screen; any other context, including null, is
         * silently ignored.
         */
        fun show(context: Context?, torrentId: String) {
            when (context) {
                is MainActivityTV -> {
                    context.launchFragmentAtNavController(InfoTorrentFragment::class.java.name,
                        extras = Bundle().apply { put(EXTRA_TORRENT_ID, torrentId) }
                    )
                }
            }
        }
    }

    /**
     * Assigned only when the fragment has an activity during onCreateView; otherwise it stays
     * unassigned.
     */
    private lateinit var repo: TorrentStorage
    private var torrentId = ""
    private var rootLayout: View? = null
    private var recyclerView: RecyclerView? = null
    private val adapter = RecyclerViewAdapter2()
    private var filesButton: AppFrameLayout? = null
    private var infoButton: View? = null
    private var volumeTextView: TextView? = null
    /**
     * Empty placeholder root so rendering and size updates work before, or without, a built tree.
     */
    private var fileTree: TorrentContentFileTree = TorrentContentFileTree("", 0L, FileNode.Type.DIR)
    /**
     * Directory whose children the file list shows; starts as a separate empty placeholder until
     * makeFileTree points it at fileTree.
     */
    private var curDir = TorrentContentFileTree("", 0L, FileNode.Type.DIR)
    private var metaInfo: TorrentMetaInfo? = null
    private var torrent: Torrent? = null

    /**
     * Parallel to files by position: priorities[i] belongs to files[i], and makeFileTree requires
     * both lists to have equal length.
     */
    private var priorities: List<FilePriority> = emptyList()
    private var files: List<BencodeFileItem> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_info_torrent_tv, container, false)
        // A missing argument gives an empty id, which is still passed to the lookups below.
        torrentId = arguments?.getString(EXTRA_TORRENT_ID) ?: ""
        metaInfo = TorrentHelper.getTorrentMetaInfo(torrentId)

        val nameTextView = view.findViewById<TextView>(R.id.nameTextView)
        nameTextView.text = metaInfo?.torrentName

        // Without an activity, torrent stays null, so priorities stay empty and the sequential
        // toggle reads false.
        activity?.let {
            repo = TorrentStorage(it.applicationContext)
            torrent = repo.getTorrentByID(torrentId)
        }

        rootLayout = view.findViewById(R.id.rootLayout)
        recyclerView = view.findViewById<RecyclerView?>(R.id.recyclerView)?.apply {
            this.adapter = this@InfoTorrentFragment.adapter
        }

        filesButton = view.findViewById<AppFrameLayout?>(R.id.filesButton)?.apply {
            // The files tab is the initial selection, so the first setData shows the tree.
            isSelected = true
            setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View) {
                    // The two buttons act as exclusive tabs: each click marks itself selected,
                    // clears the other and re-renders.
                    this@InfoTorrentFragment.filesButton?.isSelected = true
                    infoButton?.isSelected = false
                    setData()
                }
            })

            // Moving focus to the left from this button goes to the left menu
            setFocusSearchDelegate(FilesButtonFocusDelegate(this))
        }

        infoButton = view.findViewById<View?>(R.id.infoButton)?.apply {
            setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View) {
                    this@InfoTorrentFragment.filesButton?.isSelected = false
                    infoButton?.isSelected = true
                    setData()
                }
            })
        }

        volumeTextView = view.findViewById(R.id.volumeTextView)

        // When torrent or metadata is missing, the empty defaults are kept, which then fails or
        // empties the tree built in makeFileTree.
        priorities = torrent?.filePriorities?.map { FilePriority(it) } ?: priorities
        files = metaInfo?.fileList ?: files
        makeFileTree()
        setData()
        return view
    }

    private fun makeFileTree() {
        // A count mismatch, for example 3 files but 2 stored priorities, skips building entirely,
        // so the list keeps the empty placeholder tree.
        if (files.size != priorities.size) return
        this.fileTree = TorrentContentFileTreeUtils.buildFileTree(files)
        val finder = FileTreeDepthFirstSearch<TorrentContentFileTree>()
        for (i in files.indices) {
            // Files marked IGNORE keep the tree's default state; all others get their stored
            // priority and are put in the DISABLED select state.
            if (priorities[i].type == FilePriority.Type.IGNORE) continue
            // The node is matched by the file's own index field, not by its position i in the
            // list.
            val node = finder.find(fileTree, files[i].index)
            if (node != null) {
                node.setPriority(priorities[i])
                node.select(TorrentContentFileTree.SelectState.DISABLED)
            }
        }
        // Browsing restarts at the root whenever the tree is rebuilt.
        curDir = fileTree
    }

    /**
     * selectedName focuses the row with that name, which is used when returning to a parent
     * folder; isFirst focuses the first row, which is used when entering a folder. Rows come only
     * from whichever button is currently selected.
     */
    private fun setData(selectedName: String? = null, isFirst: Boolean = false) {
        val items = ArrayList<RecyclerViewAdapter2.DataHolder>()
        if (filesButton?.isSelected == true) {
            val children = getChildren(curDir)
            children.forEachIndexed { index, file ->
                items += AddTorrentFileDataHolder(
                    torrentContentFile = file,
                    isLast = index == children.size - 1,
                    isFocused = (isFirst && index == 0) || selectedName == file.name,
                    onTorrentContentClick = { selectFile(it) },
                    onSelect = {
                        updateVolumes()
                        changeFilesPriority()
                    },
                    onTorrentContentVideoClick = { playVideo(it) }
                )
            }
        }
        if (infoButton?.isSelected == true) {
            items += AddTorrentBoolDataHolder(
                AddTorrentBoolDataHolder.Type.SEQUENTIAL,
                torrent?.isSequentialDownload ?: false,
                onChange = {
                    if (torrent?.isSequentialDownload != it) {
                        torrent?.isSequentialDownload = it
                        TorrentHelper.setSequentialDownload(activity?.applicationContext, torrentId, it)
                    }
                }
            )
            metaInfo?.let {
                items += AddTorrentInfoDataHolder(R.string.torrent_size, null, Utils.calculateSize(activity, it.torrentSize.toDouble()))
                items += AddTorrentInfoDataHolder(R.string.torrent_file_count, null, it.fileCount.toString())
                items += AddTorrentInfoDataHolder(R.string.torrent_hash_sum, null, it.sha1Hash)
                // A creationDate of zero or less is treated as unknown, and the row is left out.
                if (it.creationDate > 0) {
                    items += AddTorrentInfoDataHolder(R.string.torrent_create_date, null, SimpleDateFormat.getDateTimeInstance().format(Date(it.creationDate)))
                }
            }
        }
        adapter.setData(items)
        // Refreshes the selected-size label after every render, on either tab.
        updateVolumes()
    }

    /**
     * Called with the curDir field. The isFile check reads the parameter, while the parent row and
     * children are read from the field directly.
     */
    private fun getChildren(curDir: TorrentContentFileTree): List<TorrentContentFileTree> {
        val children = mutableListOf<TorrentContentFileTree>()
        if (curDir.isFile) return children
        // Below the root, a synthetic ".." row holding the real parent is put first so the user
        // can step up a level; selectFile recognises it by its name.
        if (this@InfoTorrentFragment.curDir != fileTree && this@InfoTorrentFragment.curDir.parent != null) {
            children.add(0, TorrentContentFileTree("..", 0, FileNode.Type.DIR, this@InfoTorrentFragment.curDir.parent))
        }
        children += this@InfoTorrentFragment.curDir.children.sortedWith(Comparator { lhs, rhs -> compareChildren(lhs, rhs) })
        return children
    }

    /**
     * Directories sort before files, and rows of the same kind are ordered by Utils.compareString
     * on their names. For example, with a file "a" as lhs and a folder "b" as rhs, the result is
     * 1, so the folder comes first.
     */
    private fun compareChildren(lhs: TorrentContentFileTree, rhs: TorrentContentFileTree) = when {
        lhs.isFile != rhs.isFile -> {
            when {
                lhs.isFile -> 1
                else -> -1
            }
        }
        else -> Utils.compareString(lhs.name, rhs.name)
    }

    private fun updateVolumes() {
        val ctx: FragmentActivity = activity ?: return
        metaInfo ?: return
        // Shows the selected files' size against the whole torrent size, both formatted by
        // Utils.calculateSize into the files_size template.
        volumeTextView?.text = String.format(ctx.getString(R.string.files_size),
            Utils.calculateSize(ctx, fileTree.selectedFileSize().toDouble()),
            Utils.calculateSize(ctx, metaInfo!!.torrentSize.toDouble())
        )
    }

    private fun selectFile(file: TorrentContentFileTree) {
        if (file.isFile) {
            // Tries VLC first and falls back to UpdateUtils.openFile when playFile returns false.
            if (!VlcUtils.playFile(context, torrent, file)) {
                UpdateUtils.openFile(context, torrent, file.path)
            }
        } else {
            val path = curDir.path
            // A ".." row carries the real parent, so moving up uses it; any other folder row
            // becomes the new current directory.
            curDir = if (file.name == "..") file.parent!! else file
            val newPath = curDir.path
            // A shorter new path means the user moved up, and the leftover tail names the folder
            // just left, so its row gets focus. If the old path were "a/b/" and the new one "a/",
            // the tail "b/" is trimmed to "b".
            if (newPath.length < path.length) {
                var name = path.substring(newPath.length)
                if (name.last() == '/') {
                    name = name.removeRange(name.length - 1, name.length)
                }
                setData(name)
            } else {
                // Moving down focuses the first row of the new folder.
                setData(isFirst = true)
            }
        }
    }

    private fun playVideo(file: TorrentContentFileTree) {
        if (activity != null && torrent != null) {
            VlcUtils.playFile(activity, torrent, file, null)
        }
    }

    private fun changeFilesPriority() {
        try {
            val files = TorrentContentFileTreeUtils.getFiles(fileTree)
            // Sized by the file count and filled by each file's own index; any slot that no file
            // matches stays null.
            val filePriorities = arrayOfNulls<Priority>(files.size)
            for (file in files) {
                // Null entries and indexes outside the array are skipped rather than written.
                if (file != null && file.index >= 0 && file.index < filePriorities.size) {
                    filePriorities[file.index] = file.filePriority.priority
                }
            }
            TorrentHelper.changeFilesPriority(activity?.applicationContext, torrentId, filePriorities);
        } catch (e: FreeSpaceException) {
            if (view != null) {
                Snackbar.make(view!!, R.string.error_free_space, Snackbar.LENGTH_LONG).show()
            }
        } catch (e: Throwable) {
            view?.let { Snackbar.make(it, R.string.error_change_priority, Snackbar.LENGTH_LONG).show() }
        }
    }
}
