/*
 * A stand-in for the simple VLC player library's LocalPlayerFragment, because that library is not
 * served by any registry this project can reach. It plays nothing: it shows the media URI it was
 * given, the selected tracks, and the controls, whose Audio and Subtitles buttons ask the hosting
 * VlcActivity to choose among this stand-in's tracks.
 */
package com.masterwok.simplevlcplayer.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.masterwok.simplevlcplayer.bridge.VlcActivity
import com.masterwok.simplevlcplayer.components.PlayerControlComponent

class LocalPlayerFragment : PlayerFragment() {
    var componentControls: PlayerControlComponent? = null
        private set

    private var rootView: View? = null
    private var statusBarHeight = 0
    private var navigationBarHeight = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        content.addView(makeTextView(mediaUri?.toString()))
        val tracks = makeTextView(null)
        tracksTextView = tracks
        content.addView(tracks)
        updateTracksText()

        val controls = PlayerControlComponent(context)
        controls.audioButton.setOnClickListener {
            (activity as? VlcActivity)?.selectAudioTracks(audioTracks, audioTracks.indexOfFirst { it.id == selectedAudioTrackId })
        }
        controls.subtitlesButton.setOnClickListener {
            (activity as? VlcActivity)?.selectSpuTracks(spuTracks, spuTracks.indexOfFirst { it.id == selectedSpuTrackId })
        }
        componentControls = controls

        val root = FrameLayout(context).apply { setBackgroundColor(Color.BLACK) }
        root.addView(content, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(controls, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        rootView = root
        applySize()
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        rootView = null
        componentControls = null
        tracksTextView = null
    }

    /** Keeps the content clear of the status and navigation bars. */
    fun changeSize(statusBarHeight: Int, navigationBarHeight: Int) {
        this.statusBarHeight = statusBarHeight
        this.navigationBarHeight = navigationBarHeight
        applySize()
    }

    private fun applySize() {
        rootView?.setPadding(0, statusBarHeight, 0, navigationBarHeight)
    }
}
