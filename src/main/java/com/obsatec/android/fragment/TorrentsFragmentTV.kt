/*
 * Shows the torrent list on TV as a recycler of a header row, a filter row and one row per
 * torrent, refreshed from TorrentHelper whenever the torrent service receiver reports a bundle, a
 * filter change event arrives or the fragment resumes. requestData loads the list off the main
 * thread and hands it to setData on the main thread, allowing one load at a time and queuing at
 * most one repeat. setData filters by the stored filter index and either rebinds visible rows in
 * place or resets the adapter, putting focus back on the row and child view that had it.
 */
package com.obsatec.android.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.obsatec.android.R
import com.obsatec.android.activity.AlertActivity
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.adapters.TorrentListItem
import com.obsatec.android.core.TorrentHelper
import com.obsatec.android.core.TorrentStateCode
import com.obsatec.android.data_holder.FragmentHeaderDataHolder
import com.obsatec.android.data_holder.TorrentDataHolderTV
import com.obsatec.android.data_holder.TorrentFilterDataHolderTV
import com.obsatec.android.fragments.AppFragment
import com.obsatec.android.receivers.TorrentTaskServiceReceiver
import com.obsatec.android.utils.Event
import com.obsatec.android.utils.GlobalStorage
import com.obsatec.android.view.LeftMenuView
import com.obsatec.android.view.TorrentViewHolder
import com.calvotor.common_lib.utils.extensions.setVisible

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TorrentsFragmentTV : AppFragment(), TorrentViewHolder.Delegate {

    private val adapter = RecyclerViewAdapter2()

    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null
    private var isDataRequested = false
    private var isDataRequestNeedRepeat = false
    /**
     * Registered in onStart and unregistered in onStop, so service updates only reload the list
     * while the fragment is started; a null bundle is ignored.
     */
    var serviceReceiver: TorrentTaskServiceReceiver.Callback =
            object : TorrentTaskServiceReceiver.Callback {
                @Subscribe(threadMode = ThreadMode.MAIN)
                override fun onReceive(bundle: Bundle?) {
                    if (bundle != null) {
                        requestData()
                    }
                }
            }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_main_tv, container, false)

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView?.adapter = adapter
        emptyView = view.findViewById(R.id.emptyView)

        return view
    }

    fun setData(data: List<TorrentListItem>?) {
        // Remember which torrent (or the filter row) and which child view had focus
        var hasFocusState = false
        var saveStateTorrentId: String? = null
        var saveStateId: Int? = null
        // A focused view is traced up to its row holder; only torrent rows and the filter row
        // report a focus state as a pair of torrent id and view id.
        recyclerView?.findFocus()
                ?.let { recyclerView?.findContainingViewHolder(it) }
                ?.let {
                    val torrentViewHolder = it as? TorrentDataHolderTV.ViewHolder
                    val torrentFocusState = torrentViewHolder?.getFocusState()
                    if (torrentFocusState != null) {
                        hasFocusState = true
                        saveStateTorrentId = torrentFocusState.first
                        saveStateId = torrentFocusState.second
                    } else {
                        val filterViewHolder = it as? TorrentFilterDataHolderTV.ViewHolder
                        val filterFocusState = filterViewHolder?.getFocusState()
                        if (filterFocusState != null) {
                            hasFocusState = true
                            saveStateTorrentId = filterFocusState.first
                            saveStateId = filterFocusState.second
                        }
                    }
                }

        // Filter index 1 drops finished torrents, 2 drops unfinished ones, and any other value
        // keeps all; a torrent counts as finished if its state is FINISHED or its progress is at
        // least 100. For example, with index 1 a torrent at progress 100 but not in FINISHED state
        // is still dropped.
        val filterState =
                GlobalStorage.getInstance(context)?.getInt(GlobalStorage.FilterIndex) ?: 0
        val filtered =
                data?.filter {
                    !(filterState == 1 &&
                            (it.stateCode == TorrentStateCode.FINISHED || it.progress >= 100) ||
                            (filterState == 2 &&
                                    (it.stateCode != TorrentStateCode.FINISHED && it.progress < 100)))
                }
                        ?: listOf()

        // Rows are always header first, filter second, then torrents in the order received, so
        // torrent rows start at adapter position 2.
        val res = ArrayList<RecyclerViewAdapter2.DataHolder>()
        res.add(FragmentHeaderDataHolder(R.string.navigation_menu_downloads))
        res.add(TorrentFilterDataHolderTV())
        filtered.forEach {
            res.add(TorrentDataHolderTV(it, this))
        }

        // Same layout of rows: rebind in place instead of resetting the adapter
        if (isDatasEquals(res, adapter.data)) {
            // Each row is bound to the holder already at its position; rows that are off screen
            // have no holder and are skipped.
            res.forEachIndexed { i, d ->
                try {
                    (recyclerView?.findViewHolderForAdapterPosition(i) as? RecyclerViewAdapter2.ViewHolder)?.bind(
                            d
                    )
                } catch (e: Throwable) {
                }
            }
        } else {
            // The left menu's focus handling is switched off from before the reset until the
            // posted restore has run, and switched back on even when no view id was saved.
            if (hasFocusState) {
                LeftMenuView.allowedFocusHandler = false

                adapter.setData(res)

                // Posting waits until the recycler has laid out the new rows, since holders for
                // the new data do not exist right after setData.
                recyclerView?.post {
                    saveStateId?.let {
                        res.forEachIndexed { i, d ->
                            val needRestoreFocus =
                                    if (saveStateTorrentId == null) {
                                        (d as? TorrentFilterDataHolderTV) != null
                                    } else {
                                        (d as? TorrentDataHolderTV)?.item?.torrentId == saveStateTorrentId
                                    }
                            if (needRestoreFocus) {
                                recyclerView?.findViewHolderForAdapterPosition(i)?.itemView
                                        ?.findViewById<View>(it)?.requestFocus()
                            }
                        }
                    }
                    LeftMenuView.allowedFocusHandler = true
                }
            } else {
                adapter.setData(res)
            }
        }

        // The empty view is driven by the filtered torrents only, so it shows even though the
        // header and filter rows are still listed.
        emptyView?.setVisible(filtered.isEmpty())
    }

    /**
     * Two flags make sure only one load runs at a time: calls made during a load set the repeat
     * flag, and several such calls still cause only one extra load.
     */
    private fun requestData() {
        // A request is already running: repeat once it finishes
        if (isDataRequested) {
            isDataRequestNeedRepeat = true
            return
        }

        isDataRequested = true
        GlobalScope.launch {
            val torrents = TorrentHelper.getTorrentsList()
            GlobalScope.launch(Dispatchers.Main) {
                setData(torrents)
                // The busy flag stays set for 500 ms after setData, so triggers in that window are
                // folded into the single repeat that runs afterwards.
                Handler(Looper.getMainLooper()).postDelayed({
                    isDataRequested = false
                    if (isDataRequestNeedRepeat) {
                        isDataRequestNeedRepeat = false
                        requestData()
                    }
                }, 500)
            }
        }
    }

    @Suppress("SAFE_CALL_WILL_CHANGE_NULLABILITY")
    private fun isDatasEquals(
            datas1: ArrayList<RecyclerViewAdapter2.DataHolder>?,
            datas2: ArrayList<RecyclerViewAdapter2.DataHolder>?
    ): Boolean {
        try {
            if (datas1 == null || datas2 == null) {
                return false
            }
            if (datas1?.size != datas2?.size) {
                return false
            }

            datas1.forEachIndexed { i, d1 ->
                if (d1.javaClass != datas2.getOrNull(i)?.javaClass) {
                    return false
                }
            }

            return true
        } catch (e: Throwable) {
            return false
        }
    }

    override fun onStart() {
        super.onStart()

        // The check before registering keeps onStart from adding the same callback twice.
        if (!TorrentTaskServiceReceiver.getInstance().isRegistered(serviceReceiver)) {
            TorrentTaskServiceReceiver.getInstance().register(serviceReceiver)
        }
    }

    override fun onStop() {
        super.onStop()

        TorrentTaskServiceReceiver.getInstance().unregister(serviceReceiver)
    }

    override fun onResume() {
        super.onResume()

        // Clearing first shows just the header and filter rows with the empty view until the
        // requested list arrives.
        setData(null)
        requestData()
    }

    /**
     * Any filter change reloads the list, because the filter index is read inside setData.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER")
    fun onMessageEvent(event: Event.FilterChangeEvent) {
        requestData()
    }

    override fun isSelectedMode(): Boolean = false

    override fun onItemClicked(position: Int, item: TorrentListItem) {
        InfoTorrentFragment.show(context, item.torrentId)
    }

    override fun onItemLongClicked(position: Int, item: TorrentListItem): Boolean {
        return true
    }

    /**
     * The result of TorrentHelper.pauseResumeTorrent is passed straight back to the row holder.
     */
    override fun onPauseButtonClicked(position: Int, item: TorrentListItem): Boolean {
        return TorrentHelper.pauseResumeTorrent(item.torrentId)
    }

    override fun onDeleteButtonClicked(position: Int, item: TorrentListItem?) {
        val c = context ?: return
        item ?: return

        // If no torrent is found for the id, the name is formatted as an empty string in the
        // dialog title.
        val template = getStringSafety(R.string.dialog_remove_torrents_title1)
        val torrentInfo = TorrentHelper.findTorrentById(item.torrentId)
        val title = String.format(template, torrentInfo?.name ?: "")

        AlertActivity.show(c, title, "", arrayListOf(
                getStringSafety(R.string.ok),
                getStringSafety(R.string.cancel)
        )) {
            // Button index 0 is the OK entry of the list passed above; any other choice leaves the
            // torrent in place.
            when (it) {
                0 -> {
                    TorrentHelper.deleteTorrents(c, listOf(item.torrentId), true)
                }
            }
        }
    }
}
