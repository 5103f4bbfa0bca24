/*
 * Displays one catalog entry on the TV activity as rows of a single RecyclerViewAdapter2: a
 * header, the item details, a season picker and a sorted torrent list. show writes the item JSON
 * and the torrent JSON to files, stores isSerial in the companion, then navigates to the fragment.
 * onViewCreated reads the files back, fills the list with setData and, for serials, requests the
 * selected season's torrents. Each response replaces torrents and calls setData again, which keeps
 * the header row and rebuilds every row after it.
 */
package com.obsatec.android.fragment

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obsatec.android.R
import com.obsatec.android.activity.MainActivityTV
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.data_holder.CatalogItemDataHolder
import com.obsatec.android.data_holder.FragmentHeaderDataHolder
import com.obsatec.android.data_holder.SeasonsDataHolder
import com.obsatec.android.data_holder.TorrentItemDataHolder
import com.obsatec.android.fragments.AppFragment
import com.obsatec.android.fragments.CatalogFragment
import com.obsatec.android.utils.AppSettings
import com.obsatec.android.utils.GetRequest
import com.calvotor.common_lib.utils.extensions.Json
import com.calvotor.common_lib.utils.extensions.addSpan
import com.calvotor.common_lib.utils.extensions.int_
import com.calvotor.common_lib.utils.extensions.intOrNull
import com.calvotor.common_lib.utils.extensions.json
import com.calvotor.common_lib.utils.extensions.list
import com.calvotor.common_lib.utils.extensions.sorted
import com.calvotor.common_lib.utils.extensions.string
import com.calvotor.common_lib.utils.extensions.toFile
import org.json.JSONObject
import java.util.Locale

class CatalogItemFragment : AppFragment() {
    companion object {
        /**
         * isSerial lives in the companion, so every instance shares it and sees whatever value the
         * last show call set.
         */
        private var isSerial: Boolean = false
        fun show(context: Context?, json: String?, torrents: String?, isSerial: Boolean) {
            (context as? MainActivityTV)?.also {
                // Only the "data" object of the item JSON is stored; onViewCreated reads both
                // files back under these same names.
                Json.create(json).json("data").toFile(it, "CatalogItemFragment_json")
                Json.create(torrents).toFile(it, "CatalogItemFragment_torrents")
                this.isSerial = isSerial
                it.launchFragmentAtNavController(CatalogItemFragment::class.java.name, true)
            }
        }
    }

    private val adapter = RecyclerViewAdapter2()
    private var seasonIndex = 0

    private var rootLayout: View? = null
    private var recyclerView: RecyclerView? = null
    private var json: JSONObject = JSONObject()
    private var torrents: JSONObject = JSONObject()
    private var seasons: List<JSONObject> = emptyList() // list of seasons

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_main_tv, container, false)
        rootLayout = rootView.findViewById(R.id.rootLayout)
        recyclerView = rootView.findViewById(R.id.recyclerView)
        recyclerView?.adapter = adapter
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When fromFile gives null, the current value is kept, which is initially an empty
        // JSONObject.
        json = Json.fromFile(activity, "CatalogItemFragment_json") ?: json
        torrents = Json.fromFile(activity, "CatalogItemFragment_torrents") ?: torrents

        setData()
        // This must run after setData, because the request reads seasons, and setData is what
        // fills seasons.
        loadSeasonTorrents()
    }

    private fun setData() {
        val data = adapter.data ?: arrayListOf()
        // The row count before the rebuild, which is passed to the partial adapter update below.
        val lastPosition = data.size

        val isDataUpdate = run {
            // add the header on first fill, otherwise keep it and drop everything after it
            if (data.size < 1) {
                data.add(FragmentHeaderDataHolder(null, getTitle(), true))
                false
            } else {
                // Keeps only row 0, the header. For example, 5 rows shrink to 1 before the new
                // rows are appended.
                while (data.size > 1) {
                    data.removeAt(data.size - 1)
                }
                true
            }
        }

        data.add(CatalogItemDataHolder(json, getTitle().toString()))

        seasons = json.list("seasons")
            .mapIndexed { index, jsonObject -> index to jsonObject }
            .sorted { o1: Pair<Int, JSONObject>, o2: Pair<Int, JSONObject> ->
                val left = (o1.second.intOrNull("number") ?: -1).takeIf { it != 0 } ?: Int.MAX_VALUE
                // A missing number becomes -1 and sorts first, 0 becomes Int.MAX_VALUE and sorts
                // last, and equal keys keep their original order. For example, numbers [2, 0, 1,
                // missing] sort to missing, 1, 2, 0.
                val right = (o2.second.intOrNull("number") ?: -1).takeIf { it != 0 } ?: Int.MAX_VALUE

                when (left != right) {
                    true -> left.compareTo(right)
                    else -> o1.first.compareTo(o2.first)
                }
            }
            .map { it.second }

        // The picker appears only when there are at least two seasons and AppSettings.isFull() is
        // true. Picking a season stores its index and reloads torrents, and the response then runs
        // setData again.
        if (seasons.size > 1 && AppSettings.isFull())
            data.add(SeasonsDataHolder(seasons, seasonIndex) {
                seasonIndex = it
                this.loadSeasonTorrents()
            })

        if (AppSettings.isFull()) {
            // Duplicates are dropped by infohash, keeping the first one. The rest sort by peers
            // descending, then by parsed size descending. For example, two torrents with 5 peers
            // each and sizes "2 GB" and "700 MB" put the 2 GB torrent first.
            torrents.list("data")
                .distinctBy { it.string("infohash") }
                .sorted { o1, o2 ->
                    // order by peers, size
                    return@sorted when (val comparePeers = o2.int_("peers") - o1.int_("peers")) {
                        0 -> o2.torrentSize("size").compareTo(o1.torrentSize("size"))
                        else -> comparePeers
                    }
                }
                .forEach { torrent ->
                    data.add(TorrentItemDataHolder(torrent))
                }
        }

        if (isDataUpdate) {
            // On a rebuild, the adapter gets the RecyclerView, the old row count and 1. On the
            // first fill, it gets only the list.
            adapter.setData(recyclerView, lastPosition, 1, data)
        } else {
            adapter.setData(data)
        }
    }

    private fun getTitle(): CharSequence {
        val name = json.string("name")
        val originalName = json.string("original_name")

        // When name equals original_name, the title is just the name. Otherwise it becomes "name /
        // original_name", with the name in bold and the text from name.length onwards coloured
        // 0x80ffffff.
        return when (name == originalName) {
            true -> name
            else -> SpannableString("$name / $originalName")
                .addSpan(StyleSpan(Typeface.BOLD), 0, name.length)
                .addSpan(ForegroundColorSpan(0x80ffffff.toInt()), name.length)
        }
    }

    private fun loadSeasonTorrents() {
        // Non-serials never fetch per-season torrents, so they keep the torrents file passed to
        // show.
        if (!isSerial)
            return

        val request = GetRequest(context)
            .setUrl(CatalogFragment.getCatalogUrl(context))
            .addParam("lang", Locale.getDefault().language)
            .setRequestListener { data ->
                data?.run {
                    // A null response is ignored. Otherwise the torrents are replaced and the
                    // whole row list is rebuilt.
                    torrents = Json.create(this)
                    this@CatalogItemFragment.setData()
                }
            }
        // The request path is dht/v1/torrents/serials/{item id}/seasons/{id of the season at
        // seasonIndex}, posted to the catalog URL with the device language.
        request.addPath(
            "dht",
            "v1",
            "torrents",
            "serials",
            json.string("id"),
            "seasons",
            seasons.getOrNull(seasonIndex).string("id"),
        )
        request.post()
    }

    override fun backPressed(): Boolean {
        (activity as? MainActivityTV)?.resetFragmentState()
        return false
    }
}
