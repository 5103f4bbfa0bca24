/*
 * Shows the nodes of one folder of a torrent's content tree as rows and passes every row action to
 * the ClickListener given at construction. The adapter keeps its own list of nodes, which
 * clearFiles and addFiles change. onBindViewHolder decides for each row whether a click is allowed
 * and passes the node, the mode and that flag to ViewHolder.bind. Each ViewHolder sets its
 * listeners once, in init, and they read the node and flag left by the latest bind, so a recycled
 * row reports the node it shows now.
 */
package com.obsatec.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obsatec.android.R
import com.obsatec.android.core.filetree.TorrentContentFileTree
import com.obsatec.android.utils.OnSingleClickListener
import com.obsatec.android.utils.Utils
import com.obsatec.android.utils.VlcUtils
import com.calvotor.common_lib.utils.extensions.setVisible

/**
 * Rows of one folder of a torrent's content tree: icon, name, and for files the bytes received of
 * the size with a progress bar. Clicks, long clicks and the row buttons go to the ClickListener;
 * the adapter changes no node itself.
 */
class TorrentContentFilesAdapter(
    files: List<TorrentContentFileTree>,
    private val context: Context?,
    private val clickListener: ViewHolder.ClickListener
) : RecyclerView.Adapter<TorrentContentFilesAdapter.ViewHolder>() {

    /**
     * This is a copy of the constructor's list: later changes to the caller's list don't reach the
     * rows, and clearFiles and addFiles leave the caller's list alone.
     */
    private val files = ArrayList<TorrentContentFileTree>(files)

    /** Simple mode only picks: no selection box, play or share buttons. */
    var isSimpleMode = false

    /** When false, clicks on files not yet fully downloaded are ignored and their rows dimmed. */
    var allowClickUncompleted = true

    /** Empties the list without a refresh; the caller adds files or refreshes next. */
    fun clearFiles() {
        files.clear()
    }

    fun addFiles(newFiles: List<TorrentContentFileTree>) {
        // Appends rather than replaces, then redraws every row; after clearFiles, addFiles with
        // three nodes shows exactly those three.
        files.addAll(newFiles)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = files.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The adapter's context may be null, so the parent's context is used instead. With
        // attachToRoot false, RecyclerView attaches the row itself, while parent still supplies
        // the layout params.
        val view = LayoutInflater.from(context ?: parent.context)
            .inflate(R.layout.item_torrent_content_file, parent, false)
        return ViewHolder(view, clickListener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val node = files[position]
        // A file counts as completed only when its received bytes equal its size exactly, and
        // folders are always clickable. For example, with allowClickUncompleted false, a 100-byte
        // file with 40 bytes received gives false || false || false, so its row is dimmed and its
        // clicks are ignored.
        val completed = node.receivedBytes == node.size()
        holder.bind(node, isSimpleMode, allowClickUncompleted || !node.isFile || completed)
    }

    class ViewHolder(itemView: View, private val listener: ClickListener) : RecyclerView.ViewHolder(itemView) {

        /**
         * Positions come from adapterPosition, which is RecyclerView.NO_POSITION (-1) while a row
         * is being removed or is not yet laid out.
         */
        interface ClickListener {
            fun onItemClicked(position: Int, node: TorrentContentFileTree?)
            fun onItemOpen(position: Int, node: TorrentContentFileTree?)
            fun onItemPlayVideo(position: Int, node: TorrentContentFileTree?)
            fun onItemShare(position: Int, node: TorrentContentFileTree?, anchorView: View)
            fun onItemCheckedChanged(node: TorrentContentFileTree?, selected: Boolean)
            fun onItemLongClicked(position: Int, node: TorrentContentFileTree?): Boolean
        }

        private val fileLayout: View = itemView.findViewById(R.id.contentFileLayout)
        private val iconImageView: ImageView = itemView.findViewById(R.id.contentFileIcon)
        private val nameTextView: TextView = itemView.findViewById(R.id.contentFileName)
        private val sizeTextView: TextView = itemView.findViewById(R.id.contentFileSize)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.contentFileProgress)
        private val checkBox: CheckBox = itemView.findViewById(R.id.contentFileCheckBox)
        private val playButton: View = itemView.findViewById(R.id.contentFilePlayButton)
        private val shareButton: View = itemView.findViewById(R.id.contentFileShareButton)

        /** Null until the first bind, so earlier clicks do nothing. */
        private var node: TorrentContentFileTree? = null
        private var canClick = true

        init {
            fileLayout.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    val node = this@ViewHolder.node ?: return
                    // canClick is read at click time, not when the listener is set, so a rebound
                    // row follows the flag of its new node.
                    if (this@ViewHolder.canClick) listener.onItemClicked(adapterPosition, node)
                }
            })
            // Long clicks skip the canClick check, so dimmed rows still report them. The
            // listener's Boolean says whether the long click is consumed; true keeps the plain
            // click from firing. Before the first bind, node is null here.
            fileLayout.setOnLongClickListener {
                listener.onItemLongClicked(adapterPosition, node)
            }
            checkBox.setOnClickListener {
                // isChecked is read after the click has toggled the box, so selected is the new
                // state. The adapter leaves node.selectState alone, and the box shows selectState
                // again only at the next bind.
                listener.onItemCheckedChanged(node, checkBox.isChecked)
            }
            playButton.setOnClickListener {
                listener.onItemPlayVideo(adapterPosition, node)
            }
            // v is the share button itself, handed over as the anchor view.
            shareButton.setOnClickListener { v ->
                listener.onItemShare(adapterPosition, node, v)
            }
        }

        fun bind(node: TorrentContentFileTree, isSimpleMode: Boolean, canClick: Boolean) {
            this.node = node
            this.canClick = canClick
            val context = itemView.context
            // The parent row is recognised by its name alone, so any node named ".." is treated as
            // one.
            val isParent = node.name == ".."

            iconImageView.setImageResource(if (node.isFile) R.drawable.ic_torrent_file else R.drawable.ic_folder)
            nameTextView.text = node.name
            fileLayout.alpha = if (canClick) 1f else 0.5f

            // The ".." row goes up a folder: no size, progress or buttons.
            sizeTextView.setVisible(!isParent)
            sizeTextView.text = if (node.isFile) {
                context.getString(
                    R.string.content_file_received,
                    Utils.calculateSize(context, node.receivedBytes.toDouble()),
                    Utils.calculateSize(context, node.size().toDouble())
                )
            } else {
                Utils.calculateSize(context, node.size().toDouble())
            }
            progressBar.setVisible(node.isFile)
            if (node.isFile) {
                // Integer percent of the size: 1,500 of 3,000 bytes gives 150,000 / 3,000 = 50. A
                // zero-size file shows as full, which also avoids dividing by zero.
                progressBar.progress = if (node.size() > 0) (node.receivedBytes * 100 / node.size()).toInt() else 100
            }

            checkBox.setVisible(!isSimpleMode && !isParent)
            // Every state other than UNSELECTED shows as checked.
            checkBox.isChecked = node.selectState != TorrentContentFileTree.SelectState.UNSELECTED
            playButton.setVisible(!isSimpleMode && node.isFile && VlcUtils.isVideo(node.name))
            shareButton.setVisible(!isSimpleMode && node.isFile)
        }
    }
}
