/*
 * Subclass of AddTorrentFragment that adds nothing and inherits all its behaviour.
 */
package com.obsatec.android.fragment

class AddTorrentFragment2 : AddTorrentFragment()
