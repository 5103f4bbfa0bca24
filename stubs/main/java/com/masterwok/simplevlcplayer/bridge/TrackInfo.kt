/*
 * A stand-in for the simple VLC player library's TrackInfo, because that library is not served by
 * any registry this project can reach. One audio or subtitle track: the id the player selects it
 * by, and the name it shows.
 */
package com.masterwok.simplevlcplayer.bridge

data class TrackInfo(val id: Int, val name: String)
