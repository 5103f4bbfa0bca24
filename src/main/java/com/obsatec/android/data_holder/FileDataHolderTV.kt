/*
 * Shows one file or folder row in a recycler list and passes taps on it to a listener. The
 * companion registers a creator that inflates the row layout. bind copies the icon, title and text
 * color from the holder onto the views. The click handler is set once per view and acts on
 * whichever holder was bound last.
 */
package com.obsatec.android.data_holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.calvotor.common_lib.utils.extensions.color
import com.calvotor.common_lib.utils.extensions.inflate
import java.io.File

@Suppress("unused")
class FileDataHolderTV(
	val title: String,
	val isDirectory: Boolean,
	val isEnabled: Boolean,
	val file: File? = null,
	val onClick: OnFileClickListener
) : RecyclerViewAdapter2.DataHolder() {

	interface OnFileClickListener {
		fun onClick(dataHolder: FileDataHolderTV)
	}

	companion object {
		@JvmField
		var CREATOR = RecyclerViewAdapter2.ViewHolderCreator {
			ViewHolder(it.context.inflate(R.layout.item_file, it))
		}
		/**
		 * Runs when the class is first initialized, so the creator is registered before any
		 * instance of this holder exists.
		 */
		init {
			RecyclerViewAdapter2.CREATORS.append(FileDataHolderTV::class.java.hashCode(), CREATOR)
		}
	}

	class ViewHolder(itemView: View) : RecyclerViewAdapter2.ViewHolder(itemView) {

		private val imageView: ImageView = itemView.findViewById(R.id.imageView)
		private val textView: TextView = itemView.findViewById(R.id.textView)

		/**
		 * Null until the first bind, so a tap before then does nothing.
		 */
		private var dataHolder: FileDataHolderTV? = null

		init {
			itemView.setOnClickListener { dataHolder?.let { it.onClick.onClick(it) } }
		}

		override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder) {
			if (dataHolder !is FileDataHolderTV) return

			this.dataHolder = dataHolder

			val context = itemView.context
			imageView.setImageResource(if (dataHolder.isDirectory) R.drawable.ic_folder else R.drawable.ic_torrent_file)
			textView.setTextColor(context.color(if (dataHolder.isEnabled) R.color.text_primary else R.color.text_secondary))
			textView.text = dataHolder.title
		}
	}
}
