/*
 * Shows one search suggestion from a JSON object as a focusable text row that reports its title
 * when clicked. The view holder sets up click and focus handling once in init. It reads the
 * current data holder only when an event fires, so bind just stores the holder and sets the title
 * text. Moving focus down onto the left menu is redirected to the holder's defaultDownView when
 * one is given. The companion registers the view holder creator for item_suggest_tv under the
 * class hash code.
 */
package com.obsatec.android.data_holder

import android.view.View
import android.widget.TextView

import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.utils.OnSingleClickListener
import com.obsatec.android.view.AppFrameLayout
import com.obsatec.android.view.FocusSearchDelegate
import com.obsatec.android.view.LeftMenuView
import com.calvotor.common_lib.utils.extensions.inflate
import com.calvotor.common_lib.utils.extensions.string

import org.json.JSONObject

/**
 * defaultDownView may be null, in which case downward focus keeps its default target.
 */
class SuggestDataHolderTV(val json: JSONObject, val defaultDownView:View?, val onClick: (String) -> Unit) : RecyclerViewAdapter2.DataHolder() {
    companion object {
        @JvmField
        var CREATOR = RecyclerViewAdapter2.ViewHolderCreator { parent -> ViewHolder(parent.context.inflate(R.layout.item_suggest_tv, parent)) }

        init {
            RecyclerViewAdapter2.CREATORS.append(SuggestDataHolderTV::class.java.hashCode(), CREATOR)
        }
    }

    class ViewHolder(itemView: View) : RecyclerViewAdapter2.ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.textView)
        /**
         * This holds the last bound holder; the listeners set in init read it when an event fires,
         * so they act on whichever suggestion is currently shown and do nothing before the first
         * bind.
         */
        var dataHolder: SuggestDataHolderTV? = null

        init {
            itemView.apply {
                val appFrameLayout = findViewById<AppFrameLayout>(R.id.clickLayout)
                context.apply {
                    appFrameLayout.focusSearchDelegate = object : FocusSearchDelegate {
                        override fun focusSearch(direction: Int, defaultResult: View?): View? {
                            return when (direction) {
                                View.FOCUS_DOWN -> {
                                    // Only a downward target that LeftMenuView.isView accepts is
                                    // replaced; every other direction and target passes through
                                    // unchanged.
                                    if(LeftMenuView.isView(context, defaultResult)){
                                        dataHolder?.defaultDownView ?: defaultResult
                                    } else {
                                        defaultResult
                                    }
                                }
                                else -> defaultResult
                            }
                        }
                    }
                    appFrameLayout.setOnClickListener(object: OnSingleClickListener(){
                        override fun onSingleClick(v: View?) {
                            dataHolder?.apply {
                                // The title is read from the JSON again on each click instead of
                                // being taken from the text view.
                                onClick(json.string("title"))
                            }
                        }
                    })
                }
            }
        }

        override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder) {
            if (dataHolder !is SuggestDataHolderTV) return
            this.dataHolder = dataHolder.also {
                it.json.apply {
                    // This uses the same "title" key that the click handler sends, so the shown
                    // text and the reported value come from one field.
                    textView.text = string("title")
                }
            }
        }
    }
}
