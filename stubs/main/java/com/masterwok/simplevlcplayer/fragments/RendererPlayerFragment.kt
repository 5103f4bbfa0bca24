/*
 * A stand-in for the simple VLC player library's RendererPlayerFragment, because that library is
 * not served by any registry this project can reach. It stands for playback on a selected
 * renderer: it plays nothing and shows the media URI and the selected tracks.
 */
package com.masterwok.simplevlcplayer.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class RendererPlayerFragment : PlayerFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.BLACK)
        }
        root.addView(makeTextView("Renderer"))
        root.addView(makeTextView(mediaUri?.toString()))
        val tracks = makeTextView(null)
        tracksTextView = tracks
        root.addView(tracks)
        updateTracksText()
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        tracksTextView = null
    }
}
