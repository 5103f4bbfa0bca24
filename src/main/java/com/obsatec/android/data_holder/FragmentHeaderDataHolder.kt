/*
 * Shows a header row whose title comes from a string resource or from given text, with
 * focusability chosen per item. The companion registers the row creator, and bind resolves the
 * title and sets the focus flags.
 */
package com.obsatec.android.data_holder

import android.view.View
import android.widget.TextView
import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.calvotor.common_lib.utils.extensions.inflate

@Suppress("unused")
class FragmentHeaderDataHolder(
	val titleId: Int? = null,
	val title: CharSequence? = null,
	val isFocusable: Boolean = false
) : RecyclerViewAdapter2.DataHolder() {

	companion object {
		@JvmField
		var CREATOR = RecyclerViewAdapter2.ViewHolderCreator {
			ViewHolder(it.context.inflate(R.layout.item_fragment_header, it))
		}
		init {
			RecyclerViewAdapter2.CREATORS.append(FragmentHeaderDataHolder::class.java.hashCode(), CREATOR)
		}
	}

	class ViewHolder(itemView: View) : RecyclerViewAdapter2.ViewHolder(itemView) {

		private val textView = itemView.findViewById<TextView>(R.id.textView)

		override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder) {
			if (dataHolder !is FragmentHeaderDataHolder) return

			val title: CharSequence?
			if (dataHolder.titleId != null) {
				title = itemView.context.getText(dataHolder.titleId) ?: dataHolder.title
			} else {
				title = dataHolder.title
			}
			textView.text = title

			// Both flags are set on every bind because a recycled view keeps the previous item's
			// values.
			itemView.isFocusable = dataHolder.isFocusable
			itemView.isFocusableInTouchMode = dataHolder.isFocusable
		}
	}
}
