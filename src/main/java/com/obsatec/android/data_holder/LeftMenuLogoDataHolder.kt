/*
 * Shows the logo row at the top of a side menu. The row has no per-item data, so bind does
 * nothing, and the companion registers the creator as the other holders do. expand and collapse
 * fade the logo's text with the same alpha values and duration as the menu entries, so the two
 * move together.
 */
package com.obsatec.android.data_holder

import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.calvotor.common_lib.utils.extensions.leftMenuAnimationDuration
import com.calvotor.common_lib.utils.extensions.inflate

@Suppress("unused")
class LeftMenuLogoDataHolder : RecyclerViewAdapter2.DataHolder() {

	companion object {
		@JvmField
		var CREATOR = RecyclerViewAdapter2.ViewHolderCreator {
			ViewHolder(it.context.inflate(R.layout.item_left_menu_logo, it))
		}
		init {
			RecyclerViewAdapter2.CREATORS.append(LeftMenuLogoDataHolder::class.java.hashCode(), CREATOR)
		}
	}

	class ViewHolder(itemView: View) : RecyclerViewAdapter2.ViewHolder(itemView) {

		private val textView = itemView.findViewById<TextView>(R.id.textView)

		override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder) {
		}

		fun expand() {
			ViewCompat.animate(textView)
				.alpha(1f)
				.setDuration(itemView.context.leftMenuAnimationDuration)
				.start()
		}

		fun collapse() {
			ViewCompat.animate(textView)
				.alpha(0f)
				.setDuration(itemView.context.leftMenuAnimationDuration)
				.start()
		}
	}
}
