/*
 * Supplies a list row with a single checkbox for either sequential download or starting the
 * torrent. The companion registers the row's view holder factory when the class is first loaded.
 * The factory is stored in the adapter's CREATORS under this class's hashCode. bind copies the
 * title, label and checked state from the holder. Every later change of the box goes either to
 * onChange or, when that is null, straight into the shared params object. A tap on the surrounding
 * layout only flips the box, so it takes the same path.
 */
package com.obsatec.android.data_holder

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.fragment.AddTorrentFragment
import com.obsatec.android.utils.OnSingleClickListener
import com.calvotor.common_lib.utils.extensions.inflate

/**
 * params is read on bind and written back on change. defaultValue is shown only when params is
 * null. nextFocusLeft is applied as the left focus target of both the box and its layout.
 */
class AddTorrentBoolDataHolder(
    val type: Type,
    val defaultValue: Boolean = false,
    val params: AddTorrentFragment.Params? = null,
    val nextFocusLeft: Int = 0,
    val onChange: ((Boolean) -> Unit)? = null
) : RecyclerViewAdapter2.DataHolder() {
    companion object {
        @JvmField
        var CREATOR: RecyclerViewAdapter2.ViewHolderCreator = RecyclerViewAdapter2.ViewHolderCreator { parent ->
            val view = parent.context.inflate(R.layout.item_add_torrent_bool, parent)
            return@ViewHolderCreator ViewHolder(view)
        }

        init {
            // The key is the class object's hashCode, so each holder class gets its own entry.
            RecyclerViewAdapter2.CREATORS.append(AddTorrentBoolDataHolder::class.java.hashCode(), CREATOR)
        }
    }

    enum class Type {
        SEQUENTIAL, START_TORRENT
    }

    class ViewHolder(itemView: View) : RecyclerViewAdapter2.ViewHolder(itemView) {
        private val valueTextView: TextView = itemView.findViewById(R.id.valueTextView)
        private val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        private val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
        private val checkLayout: View = itemView.findViewById(R.id.checkLayout)
        private var dataHolder: AddTorrentBoolDataHolder? = null

        override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder) {
            if (dataHolder !is AddTorrentBoolDataHolder) {
                return
            }
            // This is assigned before the box is set below. A checked state that differs from the
            // recycled view's therefore fires the listener with this holder, which calls onChange
            // or writes the same value back into params.
            this.dataHolder = dataHolder
            val context = itemView.context
            checkBox.nextFocusLeftId = dataHolder.nextFocusLeft
            checkLayout.nextFocusLeftId = dataHolder.nextFocusLeft
            when (dataHolder.type) {
                Type.SEQUENTIAL -> {
                    titleTextView.text = context.getString(R.string.sequential_download)
                    valueTextView.text = context.getString(R.string.enable_sequential_download)
                    // params wins over defaultValue. With params null the default is shown, and
                    // unless onChange is set, later toggles are not stored anywhere.
                    checkBox.isChecked = dataHolder.params?.isSequentialDownload ?: dataHolder.defaultValue
                }
                Type.START_TORRENT -> {
                    titleTextView.text = context.getString(R.string.start_torrent)
                    valueTextView.text = context.getString(R.string.start_torrent)
                    checkBox.isChecked = dataHolder.params?.isStartTorrent ?: dataHolder.defaultValue
                }
            }
        }

        init {
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                val dataHolder = this.dataHolder ?: return@setOnCheckedChangeListener
                // onChange replaces the params write entirely; a holder given both never has
                // params updated here.
                if (dataHolder.onChange != null) {
                    dataHolder.onChange.invoke(isChecked)
                } else {
                    when (dataHolder.type) {
                        Type.SEQUENTIAL -> {
                            dataHolder.params?.isSequentialDownload = isChecked
                        }
                        Type.START_TORRENT -> {
                            dataHolder.params?.isStartTorrent = isChecked
                        }
                    }
                }
            }

            checkLayout.setOnClickListener(object: OnSingleClickListener() {
                override fun onSingleClick(v: View) {
                    // This goes through the checkbox's change listener, so a tap on the row acts
                    // exactly like a tap on the box.
                    checkBox.isChecked = !checkBox.isChecked
                }
            })
        }
    }
}
