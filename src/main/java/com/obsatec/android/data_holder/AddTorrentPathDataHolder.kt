/*
 * Shows the save location for a torrent being added, with the free space there, and lets the user
 * switch to another storage volume. bind resolves a missing uri from the storage settings, stores
 * it back on the holder, and shows the matching external storage entry through setUri. Tapping the
 * change text loads the volumes, opens a chooser with the current one preselected, and adopts the
 * pick only if onChange accepts it. setUri fills the name asynchronously and computes the free
 * space off the main thread.
 */
package com.obsatec.android.data_holder

import android.net.Uri
import android.view.View
import android.widget.TextView
import com.obsatec.android.R
import com.obsatec.android.activity.AlertActivity
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.file.StorageOptions
import com.obsatec.android.file.UriUtils
import com.obsatec.android.settings.StorageSettingsFragment
import com.obsatec.android.utils.OnSingleClickListener
import com.calvotor.common_lib.utils.StorageUtils
import com.calvotor.common_lib.utils.extensions.inflate
import com.calvotor.common_lib.utils.extensions.scope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddTorrentPathDataHolder(
    var uri: Uri?,
    val nextFocusUp: Int,
    val onChange: (Uri) -> Boolean
) : RecyclerViewAdapter2.DataHolder() {
    companion object {
        @JvmField
        var CREATOR = RecyclerViewAdapter2.ViewHolderCreator {
            ViewHolder(it.context.inflate(R.layout.item_add_torrent_path, it))
        }

        init {
            RecyclerViewAdapter2.CREATORS.append(AddTorrentPathDataHolder::class.java.hashCode(), CREATOR)
        }
    }

    class ViewHolder(itemView: View) : RecyclerViewAdapter2.ViewHolder(itemView) {
        /**
         * Set in bind, so the click listener created once in init always acts on whichever holder
         * is currently bound.
         */
        private var dataHolder: AddTorrentPathDataHolder? = null
        private val changeTextView = itemView.findViewById<TextView>(R.id.changeTextView)
        private val sizeTextView = itemView.findViewById<TextView>(R.id.sizeTextView)
        private val valueTextView = itemView.findViewById<TextView>(R.id.valueTextView)

        init {
            changeTextView.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    val context = v?.context ?: return

                    StorageUtils.getVolumesAsync(context) { list ->
                        val storageList = list.map { it.name }
                        // This is -1 when the current uri matches no volume, and it is passed to
                        // the chooser as the preselected index.
                        val index = list.indexOfFirst { it.uri == dataHolder?.uri }

                        AlertActivity.show(
                            context,
                            context.getString(R.string.select_folder_to_save),
                            null,
                            storageList,
                            index
                        ) { chosenIndex ->
                            val volume = list.getOrNull(chosenIndex)
                            // An index outside the volume list leaves the holder and the row
                            // unchanged.
                            volume ?: return@show

                            // onChange works as a veto: the uri and the displayed row change only
                            // when it returns true.
                            if (dataHolder?.onChange?.invoke(volume.uri) == true) {
                                dataHolder?.uri = volume.uri
                                setUri(volume.uri, chosenIndex)
                            }
                        }
                    }
                }
            })
        }

        override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder) {
            val item = dataHolder as? AddTorrentPathDataHolder ?: return
            this.dataHolder = item
            val context = itemView.context

            // Up and left both point to the same view, for D-pad navigation out of this row.
            changeTextView.nextFocusUpId = item.nextFocusUp
            changeTextView.nextFocusLeftId = item.nextFocusUp

            val uri = item.uri ?: StorageSettingsFragment.getStoragePath(context)
            // The resolved uri is written back so later clicks and rebinds compare against it.
            item.uri = uri

            val paths = UriUtils.getExtSdCardPaths(itemView.context, true)

            // Fall back to the first storage when the current one is not in the list
            var i = paths.indexOfFirst { it == item.uri || it.path == item.uri.toString() }
            if (i == -1) i = 0

            // The row shows the list entry paths[i], not item.uri itself, so index 0 is displayed
            // when nothing matched.
            setUri(paths[i], i)
        }

        private fun setUri(uri: Uri, index: Int) {
            val context = itemView.context

            // The volume name arrives in a callback, so the value text can update after bind
            // returns.
            StorageUtils.getUriNameAsync(context, uri, index) {
                valueTextView.text = it
            }

            val scope = context.scope

            // If the context yields no scope, the size text is left as it was.
            scope?.launch {
                val space = withContext(Dispatchers.IO) {
                    // Reading the available bytes and formatting them both run on the IO
                    // dispatcher. The text is then set back in the launching scope.
                    StorageOptions.calculateSize(context, UriUtils.getDirAvailableBytes(context, uri))
                }
                sizeTextView.text = space
            }
        }
    }
}
