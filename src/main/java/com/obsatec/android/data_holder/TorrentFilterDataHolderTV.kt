/*
 * Shows the header row of the TV torrent list, with three filter buttons and an add-torrent entry.
 * A filter click stores the chosen index in GlobalStorage, redraws the selection from that stored
 * value and posts a FilterChangeEvent. bind and update also read the index back from storage, so
 * storage is the only record of the active filter. The add entry offers the clipboard's magnet
 * link when one is present and otherwise opens file selection. The data holder carries no data of
 * its own and only registers the row's factory.
 */
package com.obsatec.android.data_holder

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.obsatec.android.R
import com.obsatec.android.activity.AlertActivity
import com.obsatec.android.activity.MainActivityTV
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.fragment.SelectFileFragment
import com.obsatec.android.utils.Event
import com.obsatec.android.utils.GlobalStorage
import com.obsatec.android.utils.OnSingleClickListener
import com.obsatec.android.utils.Utils
import com.obsatec.android.view.LeftMenuView
import com.calvotor.common_lib.utils.extensions.color
import com.calvotor.common_lib.utils.extensions.inflate
import com.calvotor.common_lib.utils.extensions.setTintColor

class TorrentFilterDataHolderTV : RecyclerViewAdapter2.DataHolder() {
    companion object {
        @JvmField
        var CREATOR = RecyclerViewAdapter2.ViewHolderCreator {
            ViewHolder(it.context.inflate(R.layout.item_torrent_filter_tv, it, false))
        }

        init {
            RecyclerViewAdapter2.CREATORS.append(
                TorrentFilterDataHolderTV::class.java.hashCode(),
                CREATOR
            )
        }
    }

    class ViewHolder(itemView: View) : RecyclerViewAdapter2.ViewHolder(itemView) {
        /**
         * Declared before the three button properties because their initializers attach it, and
         * properties initialize in declaration order; placed after them, it would still be null
         * when attached.
         */
        private val onFilterClick = object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                val context = itemView.context
                // Maps the clicked view to a filter index: buttonLayout2 gives 1, buttonLayout3
                // gives 2, and buttonLayout1 or any other view gives 0.
                val filterIndex = when(v?.id) {
                    R.id.buttonLayout2 -> 1
                    R.id.buttonLayout3 -> 2
                    else -> 0
                }

                // The index has to be saved before update(), which reads it back from storage to
                // mark the selected button.
                GlobalStorage.getInstance(context)?.set(GlobalStorage.FilterIndex, filterIndex)
                update()

                Event.post(Event.FilterChangeEvent())
            }
        }

        private val buttonLayout1: View = itemView.findViewById<View>(R.id.buttonLayout1).apply {
            setOnClickListener(onFilterClick)
        }

        private val buttonLayout2: View = itemView.findViewById<View>(R.id.buttonLayout2).apply {
            setOnClickListener(onFilterClick)
        }

        private val buttonLayout3: View = itemView.findViewById<View>(R.id.buttonLayout3).apply {
            setOnClickListener(onFilterClick)
        }

        private val addTorrentTextView = itemView.findViewById<TextView>(R.id.addTorrentTextView)
        private val addTorrentImageView = itemView.findViewById<ImageView>(R.id.addTorrentImageView)

        init {
            itemView.findViewById<View>(R.id.addTorrentLayout).apply {
                // Recolors the text and the icon together, using the primary color while the add
                // entry has focus and the secondary color otherwise.
                setOnFocusChangeListener { _, hasFocus ->
                    val context = itemView.context
                    addTorrentTextView.setTextColor(
                        context.color(
                            if (hasFocus) R.color.text_primary
                            else R.color.text_secondary
                        )
                    )
                    addTorrentImageView.setTintColor(
                        context.color(
                            if (hasFocus) R.color.text_primary
                            else R.color.text_secondary
                        )
                    )
                }
                setOnClickListener(object : OnSingleClickListener() {
                    override fun onSingleClick(v: View?) {
                        val clipboard = Utils.getClipboard(context)
                        // With a magnet link on the clipboard, the user chooses between adding
                        // that link (choice 0) and picking a file (choice 1); without one, file
                        // selection opens directly.
                        if (Utils.isMagnetUrl(clipboard))
                            AlertActivity.show(
                                context,
                                context.getString(R.string.add_torrent_title),
                                "",
                                arrayListOf(
                                    context.getString(R.string.add_magnet_from_clipboard),
                                    context.getString(R.string.add_torrent_title)
                                )
                            ) {
                                when (it) {
                                    0 -> try {
                                        (context as? MainActivityTV)?.run {
                                            onSelectTorrentUri(Uri.parse(clipboard))
                                        }
                                    } catch (e: Throwable) {
                                    }
                                    1 -> try {
                                        SelectFileFragment.show(v?.context)
                                    } catch (e: Throwable) {
                                    }
                                }
                            }
                        else
                            SelectFileFragment.show(v?.context)
                    }
                })
            }
        }

        override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder?) {
            // The dataHolder argument is ignored; when a left menu instance exists, D-pad left
            // from the first filter button moves to it, and then the selection is refreshed.
            LeftMenuView.instance(itemView.context)?.run {
                buttonLayout1.nextFocusLeftId = id
            }

            update()
        }

        fun update() {
            // Falls back to 0 when storage is unavailable; a stored index outside 0 to 2 leaves no
            // button selected.
            val filterIndex = GlobalStorage.getInstance(itemView.context)?.getInt(GlobalStorage.FilterIndex) ?: 0

            buttonLayout1.isSelected = filterIndex == 0
            buttonLayout2.isSelected = filterIndex == 1
            buttonLayout3.isSelected = filterIndex == 2
        }

        fun getFocusState(): Pair<String?, Int?> {
            // This row has no torrent, so the first element is always null and only the focused
            // child's id is reported.
            return Pair(null, itemView.findFocus()?.id)
        }
    }
}
