/*
 * Binds one catalog entry (a JSONObject with poster, title, release date, id and catalogue URL) to
 * a TV grid cell. The companion registers the view holder creator with RecyclerViewAdapter2 under
 * this class's hash code, so the adapter can build cells for these data holders. bind stores the
 * holder so that later clicks and focus searches can read its JSON and defaultUpView. A click runs
 * two requests in sequence, first the item details and then its torrents, and opens
 * CatalogItemFragment with both responses. The poster extension picks the first available image
 * size and builds its URL under the catalog's media path.
 */
package com.obsatec.android.data_holder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.dialogs.ProgressDialog
import com.obsatec.android.fragment.CatalogItemFragment
import com.obsatec.android.fragments.CatalogFragment
import com.obsatec.android.utils.GetRequest
import com.obsatec.android.utils.OnSingleClickListener
import com.obsatec.android.utils.Utils
import com.obsatec.android.view.AppFrameLayout
import com.obsatec.android.view.FocusSearchDelegate
import com.obsatec.android.view.LeftMenuView
import com.calvotor.common_lib.utils.SnackbarUtils
import com.calvotor.common_lib.utils.extensions.Json
import com.calvotor.common_lib.utils.extensions.dp
import com.calvotor.common_lib.utils.extensions.inflate
import com.calvotor.common_lib.utils.extensions.json
import com.calvotor.common_lib.utils.extensions.loadImage
import com.calvotor.common_lib.utils.extensions.string
import java.util.Locale
import org.json.JSONObject

class CatalogDataHolderTV(val json: JSONObject, val defaultUpView: View?) : RecyclerViewAdapter2.DataHolder() {
    companion object {
        @JvmField
        var CREATOR = RecyclerViewAdapter2.ViewHolderCreator { parent ->
            ViewHolder(parent.context.inflate(R.layout.item_catalog, parent))
        }

        init {
            // Runs when the companion is first initialized; the key must be this class's hash
            // code, or the adapter finds no creator for these holders.
            RecyclerViewAdapter2.CREATORS.append(CatalogDataHolderTV::class.java.hashCode(), CREATOR)
        }
    }

    class ViewHolder(itemView: View): RecyclerViewAdapter2.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.imageView)
        private val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        private val summaryTextView: TextView = itemView.findViewById(R.id.summaryTextView)
        private val clickLayout: AppFrameLayout = itemView.findViewById(R.id.clickLayout)

        var dataHolder: CatalogDataHolderTV? = null

        init {
            // The outer cell may receive focus from the list, so focus is handed on to
            // clickLayout, which owns the click and focus behaviour.
            itemView.setOnFocusChangeListener { v, hasFocus ->
                if (v == itemView && hasFocus) {
                    clickLayout.requestFocus()
                }
            }
            clickLayout.setOnFocusChangeListener { _, hasFocus ->
                itemView.translationY = itemView.context.dp(if (hasFocus) -8f else 0f)
            }
            clickLayout.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    val context = v?.context ?: return
                    val json = dataHolder?.json ?: return
                    // The section chosen here picks both API paths below: a catalogue_url
                    // containing "/serials/" gives "serials", anything else gives "movies".
                    val isSerial = json.string("catalogue_url").contains("/serials/")
                    val section = if (isSerial) "serials" else "movies"

                    // The progress dialog stays up across both requests and is hidden only in the
                    // null-response branch or in the second request's listener.
                    ProgressDialog.showIfNeed(context)
                    GetRequest(context)
                        .setUrl(CatalogFragment.getCatalogUrl(context))
                        .addPath("api", "v1", section, json.string("id"))
                        .addParam("lang", Locale.getDefault().language)
                        .setRequestListener { response ->
                            if (response == null) {
                                // A null details response ends the flow here, so the torrent
                                // request is never sent.
                                ProgressDialog.hide(context)
                                SnackbarUtils.show(context, R.string.error_torrent_not_found)
                                return@setRequestListener
                            }
                            GetRequest(context)
                                .setUrl(CatalogFragment.getCatalogUrl(context))
                                .addParam("lang", Locale.getDefault().language)
                                .setRequestListener { hashesResponse ->
                                    ProgressDialog.hide(context)
                                    // Receives the details response from the outer request, the
                                    // torrent response and the serial flag together.
                                    CatalogItemFragment.show(context, response, hashesResponse, isSerial)
                                }.also { request ->
                                    // Serials are requested by their first season
                                    if (isSerial) {
                                        // Reads the id at data.seasons[0] in the details response,
                                        // so for a serial only its first season's torrents are
                                        // requested.
                                        val seasonId = Json.create(response).string("data", "seasons", 0, "id")
                                        // The path is added inside also, after the listener is set
                                        // but before post sends the request.
                                        request.addPath("dht", "v1", "torrents", section, json.string("id"), "seasons", seasonId)
                                    } else {
                                        request.addPath("dht", "v1", "torrents", section, json.string("id"))
                                    }
                                }
                                .post()
                        }
                        .post()
                }
            })
            clickLayout.setFocusSearchDelegate(object : FocusSearchDelegate {
                override fun focusSearch(direction: Int, defaultResult: View?): View? {
                    var res = defaultResult
                    // Moving up into the left menu is redirected to defaultUpView when the holder
                    // has one; otherwise the default target is kept.
                    if (direction == View.FOCUS_UP && LeftMenuView.isView(itemView.context, res)) {
                        res = dataHolder?.defaultUpView ?: res
                    }
                    // Moving left with no target found falls back to the left menu, so focus does
                    // not get stuck at the row's left edge.
                    if (direction == View.FOCUS_LEFT && res == null && itemView.context != null) {
                        res = LeftMenuView.instance(itemView.context)
                    }
                    return res
                }
            })
        }

        override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder) {
            if (dataHolder !is CatalogDataHolderTV) return
            // Kept for the click and focus callbacks, which read the holder bound most recently.
            this.dataHolder = dataHolder
            val json = dataHolder.json

            // Uses the low-quality size list, which suits a small grid card.
            imageView.loadImage(json.poster(itemView.context, false, "poster"))
            titleTextView.text = json.string("title")
            summaryTextView.text = json.string("release_date")
        }
    }
}

/**
 * Tries the size keys under path in order and returns the first one with a non-empty value, joined
 * to the catalog URL's media path. With isHighQuality false, if "145x217" is empty and "264x376"
 * holds "a/b.jpg", the result is that media URL + "/a/b.jpg". If every key is empty, it returns an
 * empty string.
 */
fun JSONObject.poster(context: Context, isHighQuality: Boolean, vararg path: Any): String {
    val posters = json(*path)
    val formats = when (isHighQuality) {
        true -> arrayOf("528x752", "290x434", "264x376", "145x217", "source")
        else -> arrayOf("145x217", "264x376", "290x434", "source")
    }
    formats.forEach { format ->
        val posterPath = posters.string(format)
        if (!posterPath.isNullOrEmpty()) {
            return Utils.addPathToURL(CatalogFragment.getCatalogUrl(context), "media") + "/" + posterPath
        }
    }
    return ""
}
