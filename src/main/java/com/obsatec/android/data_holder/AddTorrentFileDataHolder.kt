/*
 * Shows one entry of a torrent's file tree in the add-torrent list, built from a BencodeFileTree
 * node, a TorrentContentFileTree node, or both. bind fills the icon, name, checkbox, video button
 * and size from the node it has. It hides selection and size for the ".." entry and can pull focus
 * to the row once. Listeners set up in init act on the holder from the latest bind. A row tap goes
 * to the matching click callback. Toggling selection updates the node (recursively for content
 * trees), refreshes the size and calls onSelect. The video button selects the node before
 * reporting it.
 */
package com.obsatec.android.data_holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.core.filetree.BencodeFileTree
import com.obsatec.android.core.filetree.FilePriority
import com.obsatec.android.core.filetree.TorrentContentFileTree
import com.obsatec.android.utils.OnSingleClickListener
import com.obsatec.android.utils.Utils
import com.obsatec.android.utils.VlcUtils
import com.calvotor.common_lib.utils.extensions.inflate
import com.calvotor.common_lib.utils.extensions.setVisible

/**
 * isFocused is mutable because bind clears it after acting on it. If both nodes are set, bind
 * shows the content node's name and state over the bencode one, while updateSize prefers the
 * bencode node's size.
 */
class AddTorrentFileDataHolder(
    val bencodeFile: BencodeFileTree? = null,
    val torrentContentFile: TorrentContentFileTree? = null,
    val isLast: Boolean,
    var isFocused: Boolean,
    val onBencodeClick: ((BencodeFileTree) -> Unit)? = null,
    val onTorrentContentClick: ((TorrentContentFileTree) -> Unit)? = null,
    val onSelect: () -> Unit,
    val onBencodeVideoClick: ((String) -> Unit)? = null,
    val onTorrentContentVideoClick: ((TorrentContentFileTree) -> Unit)? = null,
) : RecyclerViewAdapter2.DataHolder() {
    companion object {
        @JvmField
        var CREATOR: RecyclerViewAdapter2.ViewHolderCreator = RecyclerViewAdapter2.ViewHolderCreator { parent ->
            val view = parent.context.inflate(R.layout.item_add_torrent_file, parent)
            return@ViewHolderCreator ViewHolder(view)
        }

        init {
            RecyclerViewAdapter2.CREATORS.append(AddTorrentFileDataHolder::class.java.hashCode(), CREATOR)
        }
    }

    class ViewHolder(itemView: View) : RecyclerViewAdapter2.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.imageView)
        private val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        private val sizeTextView: TextView = itemView.findViewById(R.id.sizeTextView)
        private val checkBox: AppCompatCheckBox = itemView.findViewById(R.id.checkbox)
        private val fileLayout: View = itemView.findViewById(R.id.fileLayout)
        private val videoLayout: View = itemView.findViewById(R.id.videoLayout)
        private val selectLayout: View = itemView.findViewById(R.id.selectLayout)
        private var dataHolder: AddTorrentFileDataHolder? = null

        override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder) {
            if (dataHolder !is AddTorrentFileDataHolder) {
                return
            }
            this.dataHolder = dataHolder
            val bencodeFile = dataHolder.bencodeFile

            if (bencodeFile != null) {
                // isFile chooses the file or folder icon. The video button appears only for files
                // whose name VlcUtils reports as video.
                imageView.setImageResource(if (bencodeFile.isFile) R.drawable.ic_torrent_file else R.drawable.ic_folder)
                titleTextView.text = bencodeFile.name
                // The box is ticked when the node or any descendant is selected.
                checkBox.isChecked = isHasSelected(bencodeFile)
                videoLayout.setVisible(bencodeFile.isFile && VlcUtils.isVideo(bencodeFile.name))
                // The ".." entry only serves for navigation, so selection and size are hidden for
                // it.
                selectLayout.setVisible(bencodeFile.name != "..")
                sizeTextView.setVisible(bencodeFile.name != "..")
            }

            val torrentContentFile = dataHolder.torrentContentFile

            if (torrentContentFile != null) {
                imageView.setImageResource(if (torrentContentFile.isFile) R.drawable.ic_torrent_file else R.drawable.ic_folder)
                titleTextView.text = torrentContentFile.name
                checkBox.isChecked = isHasSelected(torrentContentFile)
                videoLayout.setVisible(torrentContentFile.isFile && VlcUtils.isVideo(torrentContentFile.name))
                selectLayout.setVisible(torrentContentFile.name != "..")
                sizeTextView.setVisible(torrentContentFile.name != "..")
            }

            updateSize()

            // The flag is cleared first, so focus is requested only on this bind and not on later
            // rebinds of the same holder.
            if (dataHolder.isFocused) {
                dataHolder.isFocused = false
                // post defers the request until after the current layout pass, and a second
                // request follows 100 ms later.
                itemView.post {
                    itemView.requestFocus()
                    itemView.postDelayed({
                        itemView.requestFocus()
                    }, 100)
                }
            }
        }

        init {
            fileLayout.setOnClickListener {
                val dataHolder = this.dataHolder ?: return@setOnClickListener
                // If both nodes are set, both callbacks fire. Null callbacks are skipped.
                dataHolder.bencodeFile?.let { bencodeFile ->
                    dataHolder.onBencodeClick?.invoke(bencodeFile)
                }
                dataHolder.torrentContentFile?.let { torrentFile ->
                    dataHolder.onTorrentContentClick?.invoke(torrentFile)
                }
            }
            selectLayout.setOnClickListener {
                val dataHolder = this.dataHolder ?: return@setOnClickListener
                // The new state is the opposite of what the box shows, and for a folder the box
                // means "any descendant selected". Example: a content folder with 1 of 3 files
                // selected shows ticked, so one tap unselects all 3.
                val isChecked = !checkBox.isChecked
                checkBox.isChecked = isChecked
                dataHolder.bencodeFile?.select(isChecked)
                // For content trees the whole subtree is set, not only this node.
                dataHolder.torrentContentFile?.let { setHasSelected(it, isChecked) }
                // The size is refreshed before onSelect, so the row is current when the caller
                // reacts.
                updateSize()
                dataHolder.onSelect()
            }
            videoLayout.setOnClickListener(object: OnSingleClickListener() {
                override fun onSingleClick(v: View) {
                    val dataHolder = this@ViewHolder.dataHolder ?: return
                    // The node and the box are forced to selected regardless of their previous
                    // state, before any video callback runs.
                    dataHolder.bencodeFile?.select(true)
                    dataHolder.torrentContentFile?.let { setHasSelected(it, true) }
                    checkBox.isChecked = true
                    updateSize()
                    dataHolder.onSelect()
                    // The bencode callback receives the node's path string, while the content
                    // callback receives the node itself.
                    dataHolder.bencodeFile?.path?.let { videoLink ->
                        dataHolder.onBencodeVideoClick?.invoke(videoLink)
                    }
                    dataHolder.torrentContentFile?.let { torrentFile ->
                        dataHolder.onTorrentContentVideoClick?.invoke(torrentFile)
                    }
                }
            })
        }

        private fun updateSize() {
            // The bencode size is tried first, then the content size. With neither node present
            // the method returns early, and a recycled row keeps the text from its previous bind.
            val size = dataHolder?.bencodeFile?.fileSize()
                    ?: dataHolder?.torrentContentFile?.fileSize()
                    ?: return
            sizeTextView.text = Utils.calculateSize(itemView.context, size.toDouble())
        }

        // Selected if any child is selected, otherwise decided by the node's own state
        private fun isHasSelected(file: TorrentContentFileTree): Boolean {
            // Any state other than UNSELECTED counts as selected. A folder whose children
            // are all unselected falls back to its own selectState.
            return file.children?.firstNotNullOfOrNull { if (isHasSelected(it)) true else null }
                    ?: (file.selectState != TorrentContentFileTree.SelectState.UNSELECTED)
        }

        /**
         * Children are set before the node itself. Checked maps to SELECTED with NORMAL priority,
         * and unchecked maps to UNSELECTED with IGNORE.
         */
        private fun setHasSelected(file: TorrentContentFileTree, isChecked: Boolean) {
            file.children.forEach { setHasSelected(it, isChecked) }
            file.select(if (isChecked) TorrentContentFileTree.SelectState.SELECTED else TorrentContentFileTree.SelectState.UNSELECTED)
            file.setPriority(FilePriority(if (isChecked) FilePriority.Type.NORMAL else FilePriority.Type.IGNORE))
        }

        /**
         * This is the same rule for bencode nodes: true as soon as any descendant is selected,
         * otherwise the node's own isSelected. Example: an unselected folder with one selected
         * file inside returns true, and the search stops at that file.
         */
        private fun isHasSelected(file: BencodeFileTree): Boolean {
            return file.children?.firstNotNullOfOrNull { if (isHasSelected(it)) true else null } ?: file.isSelected
        }
    }
}
