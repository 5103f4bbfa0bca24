/*
 * Binds one catalog item's detail row: release date, genres, rating, overview and a high-quality
 * poster. It also wires three actions. The row click runs the caller's onClick callback. The
 * trailer button opens the trailer URL, trying the YouTube app first. The search button opens a
 * web search for the holder's search text and is hidden when AppSettings.isFull() is true. Like
 * the TV card, its creator is registered in RecyclerViewAdapter2.CREATORS under this class's hash
 * code when the companion is initialized.
 */
package com.obsatec.android.data_holder

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.utils.AppSettings
import com.obsatec.android.utils.OnSingleClickListener
import com.obsatec.android.utils.Utils
import com.calvotor.common_lib.utils.extensions.inflate
import com.calvotor.common_lib.utils.extensions.list
import com.calvotor.common_lib.utils.extensions.loadImage
import com.calvotor.common_lib.utils.extensions.setVisible
import com.calvotor.common_lib.utils.extensions.string
import com.calvotor.common_lib.utils.extensions.stringOrNull
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * search is the text sent to the web search button; onClick, when given, runs on a row click.
 */
class CatalogItemDataHolder(val json: JSONObject, val search: String, val onClick: (() -> Unit)? = null) : RecyclerViewAdapter2.DataHolder() {
    companion object {
        @JvmField
        var CREATOR = RecyclerViewAdapter2.ViewHolderCreator { parent ->
            ViewHolder(parent.context.inflate(R.layout.item_catalog_item, parent))
        }

        init {
            RecyclerViewAdapter2.CREATORS.append(CatalogItemDataHolder::class.java.hashCode(), CREATOR)
        }
    }

    class ViewHolder(itemView: View): RecyclerViewAdapter2.ViewHolder(itemView) {
        private val yearTextView: TextView = itemView.findViewById(R.id.yearTextView)
        private val genreTextView: TextView = itemView.findViewById(R.id.genreTextView)
        private val ratingTextView: TextView = itemView.findViewById(R.id.ratingTextView)
        private val descriptionTextView: TextView = itemView.findViewById(R.id.descriptionTextView)
        private val imageView: ImageView = itemView.findViewById(R.id.imageView)
        private val clickLayout: View = itemView.findViewById(R.id.clickLayout)
        private val trailerButton: View = itemView.findViewById(R.id.trailerButton)
        private val searchButton: View = itemView.findViewById(R.id.searchButton)

        private var dataHolder: CatalogItemDataHolder? = null

        init {
            // Focus reaching the outer cell is passed on to clickLayout, so the clickable area is
            // the one that shows as focused.
            itemView.setOnFocusChangeListener { v, hasFocus ->
                if (v == itemView && hasFocus) {
                    clickLayout.requestFocus()
                }
            }
            clickLayout.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    // Does nothing if no holder has been bound or the holder has no onClick.
                    dataHolder?.onClick?.invoke()
                }
            })
            trailerButton.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    // Needs an Activity context, since both the YouTube intent and the URL
                    // fallback take one.
                    val activity = v?.context as? Activity ?: return
                    val json = dataHolder?.json ?: return
                    val trailerUrl = json.stringOrNull("trailer_url")
                    if (trailerUrl != null) {
                        // Falls back to opening the plain URL when no YouTube id can be extracted
                        // or the YouTube app intent returns false.
                        if (!openYoutubeIfCan(activity, trailerUrl)) {
                            Utils.openUrl(activity, trailerUrl)
                        }
                    }
                }
            })
            searchButton.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    val activity = v?.context as? Activity
                    // Nothing happens until a holder has been bound; the activity itself may be
                    // null here.
                    val search = dataHolder?.search ?: return
                    Utils.openUrl(activity, "https://yandex.ru/search/touch/?text=" + Utils.urlEncode(search))
                }
            })
        }

        private fun openYoutubeIfCan(activity: Activity, url: String): Boolean {
            val youtubeId = getYoutubeIdFromUrl(url) ?: return false
            // Returns false without trying to launch anything if the URL has no YouTube id.
            return Utils.openUrl(activity, "vnd.youtube:/watch?v=$youtubeId")
        }

        private fun getYoutubeIdFromUrl(url: String): String? {
            try {
                val pattern = "^((?:https?:)?\\/\\/)?((?:www|m)\\.)?((?:youtube(-nocookie)?\\.com|youtu.be))(\\/(?:[\\w\\-]+\\?v=|embed\\/|live\\/|v\\/)?)([\\w\\-]+)(\\S+)?\$"
                val matcher = Pattern.compile(pattern).matcher(url)
                if (matcher.find() && matcher.groupCount() == 7) {
                    return matcher.group(6)
                }
            } catch (ignored: Throwable) {
            }
            return null
        }

        override fun bind(dataHolder: RecyclerViewAdapter2.DataHolder) {
            if (dataHolder !is CatalogItemDataHolder) return
            this.dataHolder = dataHolder
            val json = dataHolder.json

            yearTextView.text = json.string("release_date")
            genreTextView.text = getGenre(json)
            ratingTextView.text = json.string("votes_average")

            descriptionTextView.text = json.string("overview")
            imageView.loadImage(json.poster(itemView.context, true, "poster"))

            // The web search button appears only when AppSettings.isFull() is false.
            searchButton.setVisible(!AppSettings.isFull())
        }

        /**
         * Joins the "name" of each element of the "genres" array with joinToString's default ", "
         * separator, so [{name:Drama},{name:Comedy}] gives "Drama, Comedy", and an empty array
         * gives an empty string.
         */
        private fun getGenre(json: JSONObject): String {
            val genresArray = json.list("genres")
            return genresArray.joinToString { it.string("name") }
        }
    }
}
