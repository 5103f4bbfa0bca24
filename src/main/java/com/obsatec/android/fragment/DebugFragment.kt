/*
 * Debug screen with two buttons, which do nothing unless the host activity is MainActivityTV. The
 * first button passes itself to the activity's showDebugMenu. The second reads the clipboard text
 * and hands it to onSelectTorrentUri as a URI.
 */
package com.obsatec.android.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.obsatec.android.R
import com.obsatec.android.activity.MainActivityTV
import com.obsatec.android.fragments.AppFragment
import com.obsatec.android.utils.Utils

class DebugFragment : AppFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_debug, container, false).apply {
            this.findViewById<Button>(R.id.button).setOnClickListener {
                (activity as? MainActivityTV)?.showDebugMenu(it)
            }
            this.findViewById<Button>(R.id.add_magnet_button).setOnClickListener {
                (activity as? MainActivityTV)?.run {
                    addMagnet(this)
                }
            }
        }
    }

    private fun addMagnet(activity: MainActivityTV) {
        val clip = Utils.getClipboard(activity)
        // A null or empty clipboard stops here. Any other text is parsed as a URI without checking
        // its scheme.
        if (clip.isNullOrEmpty()) return
        val torrentUri = Uri.parse(clip)
        activity.onSelectTorrentUri(torrentUri)
    }
}
