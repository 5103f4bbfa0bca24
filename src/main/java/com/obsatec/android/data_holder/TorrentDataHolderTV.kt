/*
 * Binds one torrent entry to a row of the TV torrent list. The data holder carries the list item
 * and a delegate, and the companion registers a factory that inflates the row's ViewHolder. bind
 * copies the item's name, progress, size, speed, peers, ETA and state icons into the row's views.
 * Click handlers are installed once per row view and act on whichever data holder was bound last.
 * The paused flag lives on the data holder rather than the view, so it survives when the row is
 * recycled and rebound.
 */
package com.obsatec.android.data_holder

import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.adapters.TorrentListItem
import com.obsatec.android.core.TorrentStateCode
import com.obsatec.android.utils.OnSingleClickListener
import com.obsatec.android.utils.Utils
import com.obsatec.android.utils.VlcUtils
import com.obsatec.android.view.TorrentViewHolder
import com.calvotor.common_lib.utils.extensions.inflate
import com.calvotor.common_lib.utils.extensions.setVisible

class TorrentDataHolderTV(
    val item: TorrentListItem,
    val delegate: TorrentViewHolder.Delegate
) : RecyclerViewAdapter2.DataHolder() {

    /**
     * Starts from the item's state, but after a pause click it follows whatever the delegate
     * returns, which is why bind reads this field and not the item's state code.
     */
    private var isPaused: Boolean = item.stateCode == TorrentStateCode.PAUSED

    companion object {
        @JvmField
        var CREATOR = RecyclerViewAdapter2.ViewHolderCreator {
            ViewHolder(it.context.inflate(R.layout.item_torrent_list_tv, it, false))
        }

        // Registers the view holder factory under this class's hash code
        init {
            RecyclerViewAdapter2.CREATORS.append(TorrentDataHolderTV::class.java.hashCode(), CREATOR)
        }
    }

    class ViewHolder(itemView: View) : RecyclerViewAdapter2.ViewHolder(itemView) {

        /**
         * Set on each bind; until then the listeners below do nothing, and because rows are reused
         * they act on the latest holder bound.
         */
        private var dataHolder: TorrentDataHolderTV? = null

        private val contentTextView: TextView = itemView.findViewById(R.id.contentTextView)
        private val torrentProgress: ProgressBar = itemView.findViewById(R.id.torrentProgress)
        private val sizeTextView: TextView = itemView.findViewById(R.id.sizeTextView)
        private val speedTextView: TextView = itemView.findViewById(R.id.speedTextView)
        private val seedsTextView: TextView = itemView.findViewById(R.id.seedsTextView)
        private val etaTextView: TextView = itemView.findViewById(R.id.etaTextView)
        private val progressTextView: TextView = itemView.findViewById(R.id.progressTextView)
        private val completedImageView: ImageView = itemView.findViewById(R.id.completedImageView)
        private val pauseButton: ImageView = itemView.findViewById(R.id.pauseButton)
        private val deleteLayout: View = itemView.findViewById(R.id.deleteLayout)
        private val videoLayout: View = itemView.findViewById(R.id.videoLayout)

        /**
         * Listeners are attached once per row view and look up dataHolder when clicked, not when
         * bound.
         */
        init {
            itemView.findViewById<View>(R.id.torrentLayout).setOnClickListener {
                dataHolder?.run {
                    delegate.onItemClicked(adapterPosition, item)
                }
            }

            pauseButton.setOnClickListener {
                dataHolder?.run {
                    // The delegate reports the new paused flag; storing it on the data holder
                    // keeps the icon correct when this row is rebound.
                    isPaused = delegate.onPauseButtonClicked(adapterPosition, item)
                    setPauseButtonState(isPaused)
                }
            }

            deleteLayout.setOnClickListener {
                dataHolder?.run {
                    delegate.onDeleteButtonClicked(adapterPosition, item)
                }
            }

            videoLayout.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    dataHolder?.run {
                        // Playback uses the bound item's torrent id and the clicked view's
                        // context.
                        VlcUtils.playTorrent(v?.context, item.torrentId)
                    }
                }
            })
        }

        override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder?) {
            // Any other holder type returns early, leaving the row's views and the stored
            // dataHolder unchanged.
            val holder = (dataHolder as? TorrentDataHolderTV) ?: return
            this.dataHolder = holder

            val context = itemView.context
            val item = holder.item

            contentTextView.text = item.name

            // While metadata is still downloading there is no meaningful percentage, so the bar is
            // made indeterminate instead.
            if (item.stateCode === TorrentStateCode.DOWNLOADING_METADATA) {
                torrentProgress.isIndeterminate = true
            } else {
                torrentProgress.isIndeterminate = false
                torrentProgress.progress = item.progress
            }

            progressTextView.text = "${item.progress}%"

            setPauseButtonState(holder.isPaused)

            // At 100% the total size is shown; otherwise the bytes received so far, so a 200 MB
            // torrent at 20% with 40 MB received shows 40 MB.
            val shownBytes = if (item.progress == 100) item.totalBytes else item.receivedBytes
            sizeTextView.text = Utils.calculateSize(context, shownBytes, false)

            // Speed, peer count and ETA are filled only while downloading; every other state
            // blanks them so a recycled row keeps no old values.
            when (item.stateCode) {
                TorrentStateCode.DOWNLOADING -> {
                    speedTextView.text = Utils.calculateSize(context, item.downloadSpeed)
                    seedsTextView.text = item.peers.toString()
                    // ETA is in seconds: -1 shows ∞, 0 shows nothing, and 3725 is formatted as
                    // 1:02:05.
                    etaTextView.text = when (item.ETA) {
                        -1L -> "∞"
                        0L -> ""
                        else -> DateUtils.formatElapsedTime(item.ETA)!!
                    }
                }
                else -> {
                    speedTextView.text = ""
                    seedsTextView.text = ""
                    etaTextView.text = ""
                }
            }

            // INVISIBLE rather than GONE keeps each view's space, so the percentage and the
            // completed icon swap in place.
            when (item.stateCode) {
                TorrentStateCode.FINISHED,
                TorrentStateCode.SEEDING -> {
                    progressTextView.visibility = View.INVISIBLE
                    completedImageView.visibility = View.VISIBLE
                }
                else -> {
                    progressTextView.visibility = View.VISIBLE
                    completedImageView.visibility = View.INVISIBLE
                }
            }

            // The video button appears only when a video file for this torrent is found, checked
            // again on every bind.
            videoLayout.setVisible(
                VlcUtils.isVideoFileExists(context, item.torrentId)
            )
        }

        private fun setPauseButtonState(isPause: Boolean) {
            pauseButton.setImageResource(
                if (isPause) R.drawable.ic_torrent_pause
                else R.drawable.ic_torrent_download
            )
        }

        /**
         * Pairs the bound torrent id with the id of the focused child view; either is null when
         * nothing is bound or nothing in the row has focus.
         */
        fun getFocusState(): Pair<String?, Int?> {
            val torrentId = dataHolder?.item?.torrentId
            val focusedId = itemView.findFocus()?.id
            return Pair(torrentId, focusedId)
        }
    }
}
