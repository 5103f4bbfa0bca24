/*
 * Shows a row of selectable text items, keeps the chosen index in the data holder, and reports
 * each click through onClick. bind clears and rebuilds one SelectItemView per item, marks the one
 * at itemIndex as selected, and then gives it focus. The companion registers the view holder
 * creator for item_select_item under the class hash code.
 */
package com.obsatec.android.data_holder

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.view.children

import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.utils.OnSingleClickListener
import com.obsatec.android.view.SelectItemView
import com.calvotor.common_lib.utils.extensions.inflate

/**
 * Clicks update itemIndex, so a later bind restores the last choice; a value outside 0 until
 * items.size leaves no item selected and nothing focused.
 */
class SelectItemDataHolder(val items: Collection<String>, var itemIndex: Int = 0, val onClick: (index: Int) -> Unit): RecyclerViewAdapter2.DataHolder() {

    companion object {
        @JvmField
        var CREATOR = RecyclerViewAdapter2.ViewHolderCreator { parent ->
            ViewHolder(parent.context.inflate(R.layout.item_select_item, parent))
        }

        init {
            RecyclerViewAdapter2.CREATORS.append(SelectItemDataHolder::class.java.hashCode(), CREATOR)
        }
    }

    class ViewHolder(itemView: View) : RecyclerViewAdapter2.ViewHolder(itemView) {

        override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder) {
            val parent = (itemView as? LinearLayout) ?: return
            if (dataHolder !is SelectItemDataHolder) return

            val context = parent.context

            dataHolder.apply {
                // Every bind discards the old views, so the selection shown always comes from
                // itemIndex.
                parent.removeAllViews()
                items.forEachIndexed { i, item ->
                    val view = SelectItemView(context)
                    view.bind(item)
                    view.isSelected = i == itemIndex
                    view.setOnClickListener(object: OnSingleClickListener(){
                        override fun onSingleClick(v: View?) {
                            // onClick runs before itemIndex changes, so during the callback the
                            // holder still holds the previous index.
                            onClick(i)
                            itemIndex = i
                            // Selection follows the clicked view directly, without a rebind, and
                            // all other children are cleared.
                            parent.children.forEach {
                                it.isSelected = it == v
                            }
                        }
                    })
                    parent.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
            }
            // This is posted to a later message-loop turn, so focus is requested only after the
            // rebuilt children are in place.
            parent.post {
                parent.children.find { it.isSelected }?.requestFocus()
            }
        }
    }
}
