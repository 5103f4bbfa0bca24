/*
 * Shows one selectable row per drive returned by UriUtils.getExtSdCardPaths, labeled with its name
 * and free space, and highlights the drive that best matches the holder's uri. The data holder
 * carries the current uri, the write mode and a one-shot focus flag. The view holder builds the
 * rows in bind. A row click writes the chosen uri back into the holder, rebinds, and reports a
 * path through onChange. The companion registers the view holder creator for item_select_drive
 * under the class hash code.
 */
package com.obsatec.android.data_holder

import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.children

import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.file.StorageOptions
import com.obsatec.android.file.UriUtils
import com.obsatec.android.utils.OnSingleClickListener
import com.obsatec.android.utils.PathDialogUtils
import com.calvotor.common_lib.utils.StorageUtils
import com.calvotor.common_lib.utils.extensions.color
import com.calvotor.common_lib.utils.extensions.getDimension
import com.calvotor.common_lib.utils.extensions.indexOfMax
import com.calvotor.common_lib.utils.extensions.inflate
import com.calvotor.common_lib.utils.extensions.setPaddingDp
import com.calvotor.common_lib.utils.extensions.sp

/**
 * When isFocus is false, the next bind does not request focus once and then sets the flag back to
 * true; uri is replaced each time a drive row is clicked.
 */
class SelectDriveDataHolder (
        var uri: Uri?,
        val isWriteMode: Boolean,
        var isFocus: Boolean = true,
        val onChange: (Uri) -> Unit): RecyclerViewAdapter2.DataHolder() {

    class ViewHolder(itemView: View): RecyclerViewAdapter2.ViewHolder(itemView) {
        private var dataHolder: SelectDriveDataHolder? = null
        private var isWriteMode = false
        /**
         * This list is filled when the view holder is created, while isWriteMode is still false,
         * so a holder in write mode causes a reload on its first bind.
         */
        private var storages: ArrayList<Uri> = UriUtils.getExtSdCardPaths(itemView.context, isWriteMode)

        override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder) {
            if(dataHolder !is SelectDriveDataHolder) return
            val holder = dataHolder.also { this.dataHolder = it }
            itemView.context?.let { context ->
                val parent = (itemView as? LinearLayout) ?: return
                // A mode change reloads the drive list and clears the rows, which forces the
                // rebuild below even when the drive count stays the same.
                if(isWriteMode != holder.isWriteMode){
                    isWriteMode = holder.isWriteMode
                    storages = UriUtils.getExtSdCardPaths(itemView.context, isWriteMode)
                    parent.removeAllViews()
                }
                // Rows are rebuilt only when the drive count or the write mode changes, so labels
                // and free space shown stay as first built while both hold.
                if(parent.childCount != storages.size){
                    parent.removeAllViews()
                    storages.forEachIndexed { index, uri ->
                        val frameLayout = FrameLayout(context).apply {
                            setBackgroundResource(R.drawable.item_filter_focusable)
                            isFocusableInTouchMode = true
                            setPaddingDp(4, 4, 4, 4)
                            setOnClickListener(object: OnSingleClickListener(){
                                override fun onSingleClick(v: View?) {
                                    // The holder is read at click time, so a recycled view acts on
                                    // whichever holder was bound last.
                                    val holder = this@ViewHolder.dataHolder ?: return
                                    holder.uri = uri
                                    // Rebinding with the new uri moves the selected state and
                                    // focus to the clicked row; the rows are not rebuilt because
                                    // the count has not changed.
                                    bind(holder)
                                    val downloadPath = StorageUtils.getDefaultDownloadPathStr(context)
                                    // Prefer the default download folder when it lies on the chosen drive
                                    if(downloadPath.startsWith(uri.path ?: "-")){
                                        holder.onChange(Uri.parse(downloadPath))
                                    } else {
                                        holder.onChange(uri)
                                    }
                                }
                            })
                        }

                        TextView(context).apply {
                            setBackgroundResource(R.drawable.filter_background_tv)
                            gravity = Gravity.CENTER
                            text = uri.path
                            setTextColor(context.color(R.color.text_primary))
                            textSize = 14f
                            text = "${StorageUtils.getUriName(context, uri, index)} [${StorageOptions.calculateSize(context, UriUtils.getDirAvailableBytes(context, uri))}]"
                        }.apply {
                            // The label is 220 sp wide and as tall as the filter_height dimension.
                            frameLayout.addView(this, context.sp(220), context.getDimension(R.dimen.filter_height).toInt())
                        }

                        parent.addView(frameLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    }

                }
                // Each drive is scored with PathDialogUtils.getCommonSymbolsCount against the
                // holder's uri path, and the index that indexOfMax returns is used; when that is
                // null, selection and focus are left as they are.
                val current = storages.indexOfMax {
                    PathDialogUtils.getCommonSymbolsCount(it.path, holder.uri?.path)
                }
                current?.let {
                    parent.children.forEachIndexed { index, child ->
                        if(index == current){
                            // Example: a holder built with isFocus = false gets no focus on its
                            // first bind and the flag becomes true, so a later bind, such as the
                            // one after a click, focuses the matching row.
                            if(holder.isFocus){
                                child.requestFocus()
                            } else {
                                holder.isFocus = true
                            }
                        }
                        (child as? ViewGroup)?.getChildAt(0)?.isSelected = (index == current)
                    }
                }
            }
        }
    }

    companion object {
        @JvmField
        var CREATOR = RecyclerViewAdapter2.ViewHolderCreator { parent -> ViewHolder(parent.context.inflate(R.layout.item_select_drive, parent)) }

        init {
            // Registration runs when the companion is first initialized and is keyed by this
            // class's hash code.
            RecyclerViewAdapter2.CREATORS.append(SelectDriveDataHolder::class.java.hashCode(), CREATOR)
        }
    }
}
