/*
 * Opens a screen where the user picks a file from one torrent's file list, and reports back to the
 * caller through an activity-result callback. `show` puts the torrent id and the
 * allow-click-uncompleted flag into the intent and launches it from the calling `AppActivity`.
 * `onCreate` sets up the toolbar and finds the fragment declared in the layout. `onPostCreate`
 * then loads the torrent's metadata and hands the file list and flag to that fragment, or finishes
 * the screen when anything is missing.
 */
package com.obsatec.android.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.Toolbar
import com.obsatec.android.R
import com.obsatec.android.core.TorrentHelper
import com.obsatec.android.fragments.SelectFileInTorrentFragment
import com.obsatec.android.utils.Utils
import com.calvotor.common_lib.utils.extensions.boolOrNull
import com.calvotor.common_lib.utils.extensions.put

class SelectFileInTorrentActivity : AppActivity() {
    companion object {
        private const val TORRENT_ID = "torrentId"
        private const val ALLOW_CLICK_UNCOMPLETED = "allowClickUncompleted"

        @JvmStatic
        fun show(
            context: Context,
            torrentId: String?,
            allowClickUncompleted: Boolean,
            result: ActivityResultCallback<ActivityResult>
        ) {
            try {
                // When the context is not an `AppActivity`, nothing is launched and the result
                // callback is never called; any throwable from building or launching the intent is
                // swallowed the same way.
                val activity = (context as? AppActivity) ?: return
                Intent(activity, SelectFileInTorrentActivity::class.java).apply {
                    put(TORRENT_ID, torrentId)
                    put(ALLOW_CLICK_UNCOMPLETED, allowClickUncompleted)
                    activity.startActivityForResult(this, result)
                }
            } catch (_: Throwable) {}
        }
    }

    private var toolbar: Toolbar? = null
    private lateinit var fragment: SelectFileInTorrentFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be applied before `super.onCreate` and `setContentView`, so the
        // inflated views pick it up.
        setTheme(Utils.getAppTheme(applicationContext))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_file_in_torrent)
        Utils.showColoredStatusBar_KitKat(this)

        toolbar = findViewById(R.id.toolbar)
        toolbar?.title = getString(R.string.select_file_title)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The fragment is declared in the layout, so it already exists here; `lateinit` must be
        // set before `onPostCreate` calls `init` on it.
        fragment =
            supportFragmentManager.findFragmentById(R.id.detail_torrent_files_fragmentContainer) as SelectFileInTorrentFragment
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // `init` runs only on first creation; when a saved state exists, this block is skipped
        // entirely.
        if (savedInstanceState == null) {
            intent?.getStringExtra(TORRENT_ID)?.let { torrentId: String ->
                val metaInfo = TorrentHelper.getTorrentMetaInfo(torrentId)
                val fileList = metaInfo?.fileList
                if (fileList != null) {
                    // If the flag extra yields null, the elvis operator returns `finish()` (which
                    // returns `Unit`), so the screen closes without calling `init`. A missing id,
                    // metadata or file list falls through to the `finish()` below.
                    fragment.init(torrentId, fileList, intent?.boolOrNull(ALLOW_CLICK_UNCOMPLETED) ?: return finish())
                    return
                }
            }
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home is the up arrow enabled in `onCreate`. `true` is returned for every item, so all
        // menu selections are consumed here.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }
}
