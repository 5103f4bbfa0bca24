/*
 * Shows the currently chosen season and lets the user pick another from a list. The holder keeps
 * the season objects and a mutable index, and bind shows the name at that index. The button opens
 * a choice screen whose result updates the index, then the label, then calls onChange.
 */
package com.obsatec.android.data_holder

import android.view.View
import android.widget.TextView
import com.obsatec.android.R
import com.obsatec.android.activity.AlertActivity
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.utils.OnSingleClickListener
import com.calvotor.common_lib.utils.extensions.inflate
import com.calvotor.common_lib.utils.extensions.string
import org.json.JSONObject

@Suppress("unused")
class SeasonsDataHolder(
	val seasons: List<JSONObject>,
	var index: Int,
	val onChange: (index: Int) -> Unit
) : RecyclerViewAdapter2.DataHolder() {

	companion object {
		@JvmField
		var CREATOR = RecyclerViewAdapter2.ViewHolderCreator {
			ViewHolder(it.context.inflate(R.layout.item_fragment_seasons, it))
		}
		init {
			RecyclerViewAdapter2.CREATORS.append(SeasonsDataHolder::class.java.hashCode(), CREATOR)
		}
	}

	class ViewHolder(itemView: View) : RecyclerViewAdapter2.ViewHolder(itemView) {

		val textView = itemView.findViewById<TextView>(R.id.textView)

		private var dataHolder: SeasonsDataHolder? = null

		init {
			itemView.findViewById<View>(R.id.button).setOnClickListener(object : OnSingleClickListener() {
				override fun onSingleClick(v: View?) {
					val context = v?.context ?: return
					// This is the holder bound when the button was tapped; the choice callback
					// updates that holder even if the view is rebound in the meantime.
					val dataHolder = dataHolder ?: return
					val title = context.getString(R.string.catalog_torrent_seasons_select)
					// Names are read from each season's name field in list order, so a chosen
					// position is also an index into seasons.
					val seasonNames = dataHolder.seasons.map { it.string("name") }
					AlertActivity.show(context, title, null, seasonNames, dataHolder.index) {
						dataHolder.index = it
						textView.text = dataHolder.seasons.getOrNull(dataHolder.index).string("name")
						dataHolder.onChange(it)
					}
				}
			})
		}

		override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder) {
			if (dataHolder !is SeasonsDataHolder) return

			this.dataHolder = dataHolder

			// getOrNull keeps an index outside the list from throwing.
			textView.text = dataHolder.seasons.getOrNull(dataHolder.index).string("name")
		}
	}
}
