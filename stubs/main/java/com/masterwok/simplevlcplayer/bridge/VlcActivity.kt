/*
 * A stand-in for the simple VLC player library's VlcActivity bridge, because that library is not
 * served by any registry this project can reach. The player fragments call the hosting activity
 * through it: the activity lets the user choose a track and hands the choice back to the fragment.
 */
package com.masterwok.simplevlcplayer.bridge

interface VlcActivity {
    fun selectAudioTracks(tracks: List<TrackInfo>, trackIndex: Int)
    fun selectSpuTracks(tracks: List<TrackInfo>, trackIndex: Int)
    fun audioVolume(value: Int)
}
