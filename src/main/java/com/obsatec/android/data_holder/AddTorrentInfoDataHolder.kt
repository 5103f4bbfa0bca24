/*
 * Holds one labelled value for a row of the add-torrent info list and supplies the view holder
 * that shows it. Loading the class runs the companion's init, which registers the creator in
 * RecyclerViewAdapter2.CREATORS under the class's hashCode. The adapter can then build a
 * ViewHolder for this holder type.
 */
package com.obsatec.android.data_holder

import android.view.View
import android.widget.TextView
import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.calvotor.common_lib.utils.extensions.inflate

class AddTorrentInfoDataHolder(
    val titleId: Int = 0,
    val titleStr: String? = null,
    val value: String
) : RecyclerViewAdapter2.DataHolder() {
    companion object {
        @JvmField
        var CREATOR = RecyclerViewAdapter2.ViewHolderCreator {
            ViewHolder(it.context.inflate(R.layout.item_add_torrent_info, it))
        }

        init {
            RecyclerViewAdapter2.CREATORS.append(AddTorrentInfoDataHolder::class.java.hashCode(), CREATOR)
        }
    }

    class ViewHolder(itemView: View) : RecyclerViewAdapter2.ViewHolder(itemView) {
        private val valueTextView = itemView.findViewById<TextView>(R.id.valueTextView)
        private val titleTextView = itemView.findViewById<TextView>(R.id.titleTextView)

        override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder) {
            val item = dataHolder as? AddTorrentInfoDataHolder ?: return
            val context = itemView.context
            // A titleId of 0 means titleStr is used, so titleId = 0 with titleStr = "Size" shows
            // "Size". Any other titleId is resolved as a string resource, and titleStr is then
            // ignored.
            titleTextView.text = if(item.titleId == 0) item.titleStr else context.getString(item.titleId)
            valueTextView.text = item.value
        }
    }
}
