/*
 * A stand-in for the simple VLC player library's player fragments' common part, because that
 * library is not served by any registry this project can reach. It plays nothing: it reads the
 * media URI from the hosting activity's "extra.mediauri" extra, shows it, and keeps a fixed list of
 * audio and subtitle tracks with the selected one of each, which selectAudioTrack and
 * selectSpuTrack change by track id.
 */
package com.masterwok.simplevlcplayer.fragments

import android.graphics.Color
import android.net.Uri
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.masterwok.simplevlcplayer.bridge.TrackInfo

abstract class PlayerFragment : Fragment() {
    val audioTracks: List<TrackInfo> = listOf(
        TrackInfo(-1, "Disable"),
        TrackInfo(1, "Track 1 - [English]"),
        TrackInfo(2, "Track 2 - [Russian]")
    )
    val spuTracks: List<TrackInfo> = listOf(
        TrackInfo(-1, "Disable"),
        TrackInfo(3, "Track 1 - [English]"),
        TrackInfo(4, "Track 2 - [Russian]")
    )

    var selectedAudioTrackId: Int = 1
        private set
    var selectedSpuTrackId: Int = -1
        private set

    protected var tracksTextView: TextView? = null

    @Suppress("DEPRECATION")
    val mediaUri: Uri?
        get() = activity?.intent?.getParcelableExtra(EXTRA_MEDIA_URI)

    fun selectAudioTrack(id: Int) {
        selectedAudioTrackId = id
        updateTracksText()
    }

    fun selectSpuTrack(id: Int) {
        selectedSpuTrackId = id
        updateTracksText()
    }

    protected fun makeTextView(text: String?): TextView = TextView(requireContext()).apply {
        setTextColor(Color.WHITE)
        this.text = text
    }

    protected fun updateTracksText() {
        val audio = audioTracks.firstOrNull { it.id == selectedAudioTrackId }?.name
        val spu = spuTracks.firstOrNull { it.id == selectedSpuTrackId }?.name
        tracksTextView?.text = "Audio: $audio, Subtitles: $spu"
    }

    companion object {
        const val EXTRA_MEDIA_URI = "extra.mediauri"
    }
}
