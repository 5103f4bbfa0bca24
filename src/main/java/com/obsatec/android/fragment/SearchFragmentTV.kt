/*
 * Runs the TV search screen, where text typed on an on-screen keyboard drives a catalog search
 * request. Each response is parsed into one JSON array, catalogItems, which feeds two lists: up to
 * four suggestions in the vertical list and every result in the horizontal catalog row. The
 * keyboard mode is kept in GlobalStorage. The last query of at least three characters is kept in
 * preferences and replayed when the view is created. A speech recognizer is created in onResume,
 * handed to the keyboard, and destroyed in onPause.
 */
package com.obsatec.android.fragment

import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.data_holder.CatalogDataHolderTV
import com.obsatec.android.data_holder.SuggestDataHolderTV
import com.obsatec.android.fragments.AppFragment
import com.obsatec.android.fragments.CatalogFragment
import com.obsatec.android.utils.GlobalStorage
import com.obsatec.android.utils.PostRequest
import com.obsatec.android.utils.Utils
import com.obsatec.android.view.AppRecyclerView
import com.obsatec.android.view.FocusSearchDelegate
import com.obsatec.android.view.KeyboardView
import com.obsatec.android.view.LeftMenuView
import com.calvotor.common_lib.utils.extensions.Json
import com.calvotor.common_lib.utils.extensions.getNonSyncPrefs
import com.calvotor.common_lib.utils.extensions.stringOrNull

import java.util.Locale

import org.json.JSONArray

class SearchFragmentTV : AppFragment() {

    private var keyboardView: KeyboardView? = null
    var recyclerView: AppRecyclerView? = null
        private set
    private var catalogRecyclerView: AppRecyclerView? = null

    private var speechRecognizer: SpeechRecognizer? = null

    private var query: String = ""
    /**
     * Shared by setData and setSuggests, and replaced with an empty array on every startSearch.
     */
    private var catalogItems: JSONArray? = JSONArray()

    private val suggestAdapter = RecyclerViewAdapter2()
    private val catalogAdapter = RecyclerViewAdapter2()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val rootView = inflater.inflate(R.layout.fragment_search_tv, container, false)
        val recyclerView = rootView.findViewById<AppRecyclerView>(R.id.recyclerView)
        recyclerView.adapter = suggestAdapter
        // The suggestion list starts unfocusable, and setSuggests makes it focusable only while it
        // holds items, so D-pad focus skips it when it is empty.
        recyclerView.isFocusable = false
        recyclerView.isFocusableInTouchMode = false
        this.recyclerView = recyclerView

        val recyclerViewCatalog = rootView.findViewById<AppRecyclerView>(R.id.recyclerView2)
        (recyclerViewCatalog.layoutManager as? LinearLayoutManager)?.orientation = LinearLayoutManager.HORIZONTAL
        recyclerViewCatalog.adapter = catalogAdapter
        recyclerViewCatalog.focusSearchDelegate = object : FocusSearchDelegate {
            override fun focusSearch(direction: Int, defaultResult: View?): View? {
                // Moving up from the catalog row sends focus to the suggestion list instead of the
                // left menu; any other move keeps the default target.
                if (direction == View.FOCUS_UP)
                    if (LeftMenuView.isView(context, defaultResult))
                        return this@SearchFragmentTV.recyclerView
                return defaultResult
            }
        }
        this.catalogRecyclerView = recyclerViewCatalog

        val titleTextView = rootView.findViewById<TextView>(R.id.titleTextView)

        val keyboardView = rootView.findViewById<KeyboardView>(R.id.keyboardView)
        // Each mode change is stored, so the screen opens in the same mode next time.
        keyboardView.onModeChange = {
            this.keyboardView?.mode?.value?.let { value ->
                GlobalStorage.getInstance(context)?.set(GlobalStorage.SearchKeyboardMode, value)
            }
        }

        // The stored mode is read only when the key exists; otherwise -1 is passed to Mode.create.
        val modeInt = GlobalStorage.getInstance(context)?.let { storage ->
            if (storage.has(GlobalStorage.SearchKeyboardMode)) storage.getInt(GlobalStorage.SearchKeyboardMode)
            else null
        } ?: -1
        keyboardView.mode = KeyboardView.Mode.create(modeInt)

        // Each text change sets the title, using the search string when the text is empty, and
        // starts a new search.
        keyboardView.onChange = {
            this.keyboardView?.text?.let { text ->
                titleTextView.text = if (text.isEmpty()) getStringSafety(R.string.search) else text
                startSearch(text)
            }
        }
        this.keyboardView = keyboardView

        activity.getNonSyncPrefs()?.stringOrNull(KEY_QUERY)?.let { query ->
            keyboardView.text = query
            // onChange is invoked here directly, so the title and both lists are rebuilt for the
            // restored query just as they would be for typed text.
            keyboardView.onChange?.invoke()
        }

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // The null check creates one recognizer per resume; releaseRecognizer sets it back to null
        // on pause.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
            keyboardView?.setSpeechRecognizer(speechRecognizer)
        }
    }

    override fun onPause() {
        super.onPause()
        releaseRecognizer()
    }

    private fun startSearch(query: String) {

        this.query = query
        // Old results are dropped first, so a short query leaves the catalog row and the
        // suggestions empty.
        catalogItems = JSONArray()

        // Queries shorter than three characters send no request and are not saved. For example,
        // "ab" just clears both lists, and the saved query stays the last longer one.
        if (query.length < 3) { setSuggests(); setData() }
        else {
            catalogSearch()
            activity.getNonSyncPrefs()?.let { prefs ->
                prefs.edit()?.putString(KEY_QUERY, query)?.apply()
            }
        }
    }

    private fun catalogSearch() {
        val context = this.context ?: return

        // Asks for at most 20 completion results in the device's language.
        val requestJson = Json.create(
            "query" to query,
            "limit" to 20,
            "completion" to true,
            "lang" to Locale.getDefault().language
        )

        PostRequest(context)
            .setUrl(Utils.addPathToURL(CatalogFragment.getCatalogUrl(context), "search"))
            .setRequest(requestJson.toString())
            .setRequestListener {
                // A response to a query that the user has since changed is dropped.
                if (requestJson.optString("query") != query) return@setRequestListener
                // The same parsed array fills both the suggestions and the catalog row.
                catalogItems = Json.createArray(it)
                setSuggests()
                setData()
                Utils.log(it)
            }
            .post()
    }

    private fun setData() {

        val items = ArrayList<RecyclerViewAdapter2.DataHolder>()
        catalogItems?.let { array ->
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects, or whose holder throws, are skipped silently.
                try {
                    val jsonItem = array.getJSONObject(i)
                    val dataHolder = CatalogDataHolderTV(jsonItem, recyclerView)
                    items.add(dataHolder)
                } catch (error: Throwable) {}
            }
        }
        catalogAdapter.setData(items)
    }

    private fun setSuggests() {

        val items = ArrayList<RecyclerViewAdapter2.DataHolder>()
        catalogItems?.let { array ->
            for (i in 0 until array.length()) {
                try {
                    val jsonItem = array.getJSONObject(i)
                    // Only the first four valid objects become suggestions. With 20 results, the
                    // catalog row gets 20 cards and the suggestion list gets 4.
                    if (items.size < 4) {
                        // Picking a suggestion writes its text into the keyboard and fires
                        // onChange, which starts a search for that text.
                        val dataHolder = SuggestDataHolderTV(jsonItem, catalogRecyclerView, {
                            keyboardView?.text = it
                            keyboardView?.onChange?.invoke()
                        })
                        items.add(dataHolder)
                    }
                } catch (error: Throwable) {}
            }
        }
        suggestAdapter.setData(items)
        recyclerView?.isFocusable = items.isNotEmpty()
        recyclerView?.isFocusableInTouchMode = items.isNotEmpty()
    }

    private fun releaseRecognizer() {
        // The keyboard is detached before the recognizer is destroyed.
        keyboardView?.setSpeechRecognizer(null)
        speechRecognizer?.destroy()
        speechRecognizer = null
    }

    override fun backPressed(): Boolean {
        // Back handling is delegated to the keyboard, and this returns false when the keyboard
        // view is gone.
        return keyboardView?.backPressed() ?: false
    }

    companion object {
        private const val KEY_QUERY = "search_query"
    }
}
