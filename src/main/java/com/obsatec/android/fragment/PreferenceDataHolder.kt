/*
 * Defines a RecyclerViewAdapter2 row that shows one preference title from a string resource and
 * hides the summary. The companion registers its view-holder factory in the adapter's shared
 * CREATORS table under the class's hashCode, so the registration runs when the class is first
 * loaded, for example when the first instance is built. The holder keeps the last bound
 * PreferenceDataHolder so that its focus listener can call onFocused.
 */
package com.obsatec.android.fragment

import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes

import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.adapters.RecyclerViewAdapter2.DataHolder
import com.obsatec.android.adapters.RecyclerViewAdapter2.ViewHolderCreator
import com.calvotor.common_lib.utils.extensions.inflate
import com.calvotor.common_lib.utils.extensions.setVisible

/**
 * Preference title row whose onFocused runs when the row gains focus; a click does nothing more.
 */
class PreferenceDataHolder(
    @StringRes val id: Int,
    val onFocused: (PreferenceDataHolder) -> Unit
) : DataHolder() {

    companion object {
        @JvmField
        var CREATOR = ViewHolderCreator { parent ->
            val context = parent.context
            val view = context!!.inflate(R.layout.item_preference, parent)
            return@ViewHolderCreator ViewHolder(view)
        }

        init {
            RecyclerViewAdapter2.CREATORS.append(PreferenceDataHolder::class.java.hashCode(), CREATOR)
        }
    }

    /**
     * Copied into the row view's selected state on each bind, so a change shows only after a
     * rebind.
     */
    var isSelected = false

    class ViewHolder(view:View): RecyclerViewAdapter2.ViewHolder(view) {
        private var dataHolder: PreferenceDataHolder? = null
        private val title = view.findViewById<TextView>(android.R.id.title)
        private val summary = view.findViewById<TextView>(android.R.id.summary).apply {
            setVisible(false)
        }

        init {
            itemView.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                // Focus alone triggers onFocused. Before the first bind, dataHolder is null, so
                // nothing runs.
                onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        dataHolder?.run { onFocused(this) }
                    }
                }
            }
        }

        override fun bind(dataHolder: DataHolder?) {
            // Holders of any other type are ignored, and the row keeps its previous binding.
            if (dataHolder !is PreferenceDataHolder) return

            this.dataHolder = dataHolder
            title.text = itemView.context.getString(dataHolder.id)

            itemView.isSelected = dataHolder.isSelected
        }
    }
}
