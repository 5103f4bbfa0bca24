/*
 * Shows one torrent search result, held as a JSON object, as a row of a RecyclerViewAdapter2 list.
 * The companion adds a view holder creator to RecyclerViewAdapter2.CREATORS, keyed by this class's
 * hashCode, when the class is first initialized. The adapter then builds rows through that creator
 * and calls bind. The ViewHolder keeps the holder it last bound so that its click listener can
 * turn the "infohash" field into a torrent URI and pass it to MainActivityTV.
 */
package com.obsatec.android.data_holder

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obsatec.android.R
import com.obsatec.android.activity.MainActivityTV
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.fragment.torrentUrl
import com.obsatec.android.utils.OnSingleClickListener
import com.calvotor.common_lib.utils.extensions.inflate
import com.calvotor.common_lib.utils.extensions.int_
import com.calvotor.common_lib.utils.extensions.string
import org.json.JSONObject

class TorrentItemDataHolder(val json: JSONObject) : RecyclerViewAdapter2.DataHolder() {
    companion object {
        @JvmField
        var CREATOR: RecyclerViewAdapter2.ViewHolderCreator =
            RecyclerViewAdapter2.ViewHolderCreator { parent: ViewGroup -> createViewHolder(parent) }

        init {
            // Registration runs once, on first use of this class, so the key must match whatever
            // key the adapter looks the creator up with.
            RecyclerViewAdapter2.CREATORS.append(TorrentItemDataHolder::class.java.hashCode(), CREATOR)
        }

        private fun createViewHolder(parent: ViewGroup): RecyclerViewAdapter2.ViewHolder {
            val view = parent.context.inflate(R.layout.item_torrent_item, parent)
            return ViewHolder(view)
        }
    }

    class ViewHolder(itemView: View) : RecyclerViewAdapter2.ViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        private val rippingTextView: TextView = itemView.findViewById(R.id.rippingTextView)
        private val sizeTextView: TextView = itemView.findViewById(R.id.sizeTextView)
        private val starImageView1: ImageView = itemView.findViewById(R.id.starImageView1)
        private val starImageView2: ImageView = itemView.findViewById(R.id.starImageView2)
        private val starImageView3: ImageView = itemView.findViewById(R.id.starImageView3)
        private val clickLayout: View = itemView.findViewById(R.id.clickLayout)
        /**
         * Stays null until the first bind, and the click listener reads it, so a click before
         * binding does nothing.
         */
        private var dataHolder: TorrentItemDataHolder? = null

        init {
            clickLayout.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    // The listener returns early if no holder is bound yet or if torrentUrl gives
                    // null.
                    val url = dataHolder?.json?.torrentUrl("infohash") ?: return
                    try {
                        // A parse failure or an exception from onSelectTorrentUri is caught and
                        // dropped, so the row stays as it is; nothing is called if the context is
                        // not a MainActivityTV.
                        val uri = Uri.parse(url)
                        (v?.context as? MainActivityTV)?.onSelectTorrentUri(uri, 2)
                    } catch (e: Throwable) {
                    }
                }
            })
            // Pass focus from the item itself on to the clickable layout
            itemView.setOnFocusChangeListener { view, isFocus ->
                if (view == itemView && isFocus) {
                    clickLayout.requestFocus()
                }
            }
        }

        override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder?) {
            // A holder of another type is ignored, and the view keeps its earlier text, stars and
            // dataHolder.
            if (dataHolder !is TorrentItemDataHolder) {
                return
            }
            this.dataHolder = dataHolder

            val json = dataHolder.json
            titleTextView.text = json.string("title")
            rippingTextView.text = json.string("ripping")
            sizeTextView.text = json.string("size")

            // Rating stars by peer count: more than 0, 20 and 40 peers
            val peers = json.int_("peers")
            // The comparisons are strict: 25 peers selects stars 1 and 2, exactly 20 selects only
            // star 1, and 0 selects none.
            starImageView1.setImageResource(if (peers > 0) R.drawable.ic_star_selected else R.drawable.ic_star_unselected)
            starImageView2.setImageResource(if (peers > 20) R.drawable.ic_star_selected else R.drawable.ic_star_unselected)
            starImageView3.setImageResource(if (peers > 40) R.drawable.ic_star_selected else R.drawable.ic_star_unselected)
        }
    }
}
