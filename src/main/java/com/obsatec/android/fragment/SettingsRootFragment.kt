/*
 * Shows the settings sections as rows in a RecyclerView. Focusing a row marks it selected and
 * swaps its preference fragment into the detail container. onCreateView inflates the layout and
 * attaches the adapter, and onViewCreated then fills it, so the list exists before any data
 * arrives. Selection is kept both on the data holders and on the currently bound row views.
 */
package com.obsatec.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView

import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.fragments.AboutFragment
import com.obsatec.android.fragments.AppFragment
import com.obsatec.android.settings.BehaviorSettingsFragment
import com.obsatec.android.settings.NetworkSettingsFragment
import com.obsatec.android.settings.SchedulingSettingsFragment
import com.obsatec.android.settings.StorageSettingsFragment

class SettingsRootFragment : AppFragment() {

    /**
     * Null until onCreateView runs; setSelected reads it to update the rows that currently have a
     * view.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Created with the fragment rather than its view, so setData hands it data again on each
     * onViewCreated.
     */
    private val adapter = RecyclerViewAdapter2()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_settings_root, container, false).apply {
            recyclerView = findViewById(R.id.recyclerView)
            recyclerView?.adapter = adapter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setData()
    }

    private fun setData() {
        // The order of the adds sets the order of the rows: five pairs, each mapping a title
        // string resource to the fragment class shown for it.
        val items =
            mutableListOf<Pair<Int, Class<out PreferenceFragmentCompat>>>().run {
                add(R.string.pref_header_behavior to BehaviorSettingsFragment::class.java)
                add(R.string.pref_header_network to NetworkSettingsFragment::class.java)
                add(R.string.pref_header_storage to StorageSettingsFragment::class.java)
                add(R.string.pref_header_scheduling to SchedulingSettingsFragment::class.java)
                add(R.string.about to AboutFragment::class.java)
                this
            }
        // Each pair becomes a holder that keeps only the title; the fragment class is captured by
        // the focus lambda.
        adapter.setData(ArrayList<RecyclerViewAdapter2.DataHolder>(items.map { pair ->
            PreferenceDataHolder(
                pair.first
            ) { holder ->
                setSelected(holder)
                // Runs when the row gains focus. After detach `activity` is null and nothing
                // happens. `newInstance()` needs a public no-argument constructor, so every focus
                // builds a fresh fragment that replaces whatever is in the detail container.
                activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.detail_fragment_container, pair.second.newInstance())
                    ?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    ?.commit()
            }
        }))
    }

    /**
     * Marks the focused holder selected and clears every other `PreferenceDataHolder`.
     */
    private fun setSelected(dataHolder: PreferenceDataHolder) {
        adapter.getData()
            ?.forEachIndexed { index, holder ->
                (holder as? PreferenceDataHolder)?.let {
                    // Compared with ==, so PreferenceDataHolder's equals decides which row counts
                    // as focused.
                    val selected = it == dataHolder
                    it.isSelected = selected
                    // Rows with no bound view holder at this index keep only the flag set above.
                    recyclerView?.findViewHolderForAdapterPosition(index)?.itemView?.isSelected =
                        selected
                }
            }
    }

}
