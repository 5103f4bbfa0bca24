/*
 * A stand-in for the simple VLC player library's player controls, because that library is not
 * served by any registry this project can reach. A row with an Audio and a Subtitles button;
 * show() and hide() answer whether they changed anything, so a key that changed nothing can go on
 * to its default handling.
 */
package com.masterwok.simplevlcplayer.components

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

class PlayerControlComponent(context: Context) : LinearLayout(context) {
    val audioButton: Button = Button(context).apply { text = "Audio" }
    val subtitlesButton: Button = Button(context).apply { text = "Subtitles" }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        addView(audioButton)
        addView(subtitlesButton)
    }

    /** Returns true when the controls were hidden and are now shown. */
    fun show(): Boolean {
        if (visibility == View.VISIBLE) return false
        visibility = View.VISIBLE
        audioButton.requestFocus()
        return true
    }

    /** Returns true when the controls were shown and are now hidden. */
    fun hide(): Boolean {
        if (visibility != View.VISIBLE) return false
        visibility = View.GONE
        return true
    }
}
