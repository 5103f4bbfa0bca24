/*
 * Renders one entry of a side menu with an icon and a title that can fade in or out. The holder
 * keeps a mutable isSelected flag, and setFocusState reads it to pick the icon and text color.
 * After changing the flag, a caller can call setFocusState instead of rebinding. expand and
 * collapse animate only the title's alpha, so the icon stays visible.
 */
package com.obsatec.android.data_holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.view.LeftMenuView
import com.calvotor.common_lib.utils.extensions.color
import com.calvotor.common_lib.utils.extensions.leftMenuAnimationDuration
import com.calvotor.common_lib.utils.extensions.inflate

@Suppress("unused")
class LeftMenuDataHolder(
	val index: Int,
	val item: LeftMenuView.Item,
	val onClick: ((LeftMenuView.Item) -> Unit)? = null
) : RecyclerViewAdapter2.DataHolder() {

	companion object {
		@JvmField
		var CREATOR = RecyclerViewAdapter2.ViewHolderCreator {
			ViewHolder(it.context.inflate(R.layout.item_left_menu, it))
		}
		init {
			RecyclerViewAdapter2.CREATORS.append(LeftMenuDataHolder::class.java.hashCode(), CREATOR)
		}
	}


	/**
	 * Selection is stored on the holder rather than the view, so it survives the view being
	 * recycled and rebound.
	 */
	var isSelected = false

	class ViewHolder(itemView: View) : RecyclerViewAdapter2.ViewHolder(itemView) {

		private val textView = itemView.findViewById<TextView>(R.id.textView)
		private val imageView = itemView.findViewById<ImageView>(R.id.imageView)

		var dataHolder: LeftMenuDataHolder? = null

		init {
			// Lets requestFocus in the click handler work in touch mode too, so the tapped entry
			// is focused before its action runs.
			itemView.isFocusableInTouchMode = true
			itemView.setOnClickListener {
				itemView.requestFocus()
				dataHolder?.let {
					it.onClick?.invoke(it.item)
				}
			}
		}

		override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder) {
			if (dataHolder !is LeftMenuDataHolder) return

			this.dataHolder = dataHolder

			val context = itemView.context
			// A text id of 0 marks an item without a title resource
			val title = dataHolder.item.textId?.let {
				// For example, index 3 with a text id of 0 gives the title ITEM_3, while a null
				// text id falls back to item.text.
				if (it == 0) "ITEM_${dataHolder.index}"
				else context.getString(it)
			} ?: dataHolder.item.text
			textView.text = title

			setFocusState()
		}

		fun setFocusState() {
			val holder = dataHolder ?: return
			imageView.setImageResource(when {
				// A selected icon id of 0 shows the placeholder whether or not the entry is
				// selected.
				holder.item.selectedIconId == 0 -> R.drawable.user_placeholder
				holder.isSelected -> holder.item.selectedIconId
				else -> holder.item.unselectedIconId
			})
			textView.setTextColor(if (holder.isSelected) itemView.context.color(R.color.accent) else itemView.context.color(R.color.text_primary))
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
