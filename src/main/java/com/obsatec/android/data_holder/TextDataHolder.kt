/*
 * Shows one text in a RecyclerViewAdapter2 row. The companion registers a creator keyed by this
 * class's hashCode, and the ViewHolder inflates item_text and puts the holder's text into its
 * TextView.
 */
package com.obsatec.android.data_holder

import android.view.View
import android.widget.TextView
import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.calvotor.common_lib.utils.extensions.inflate

/**
 * A row of plain text (the file chooser shows the current folder's path with it).
 */
class TextDataHolder(val text: CharSequence?) : RecyclerViewAdapter2.DataHolder() {

    companion object {
        @JvmField
        var CREATOR = RecyclerViewAdapter2.ViewHolderCreator {
            ViewHolder(it.context.inflate(R.layout.item_text, it))
        }

        /**
         * Runs when the class is first initialized, so rows of this type can be created only after
         * that.
         */
        init {
            RecyclerViewAdapter2.CREATORS.append(TextDataHolder::class.java.hashCode(), CREATOR)
        }
    }

    class ViewHolder(itemView: View) : RecyclerViewAdapter2.ViewHolder(itemView) {

        private val textView = itemView.findViewById<TextView>(R.id.textView)

        override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder) {
            // A holder of another type leaves the row as it was.
            if (dataHolder !is TextDataHolder) return
            textView.text = dataHolder.text
        }
    }
}
