/*
 * Plays a local file or torrent stream in a VLC-based player, switching one container between an
 * on-screen player fragment and a renderer fragment. onCreate reads the torrent id from the
 * launching intent. On a fresh start it either shows a rewarded video and opens the local player
 * only after the ad closes, or opens the local player directly. While the activity is started, a
 * local broadcast receiver swaps fragments when a renderer is selected or cleared, and the media
 * player service runs. Track-selection requests arrive through the VlcActivity callbacks, are
 * answered with a chooser, and are routed to whichever fragment is current.
 */
package com.obsatec.android.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.snackbar.Snackbar
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.RewardedVideoListener
import com.masterwok.simplevlcplayer.bridge.TrackInfo
import com.masterwok.simplevlcplayer.bridge.VlcActivity
import com.masterwok.simplevlcplayer.fragments.LocalPlayerFragment
import com.masterwok.simplevlcplayer.fragments.RendererPlayerFragment
import com.masterwok.simplevlcplayer.services.MediaPlayerService
import com.obsatec.android.R
import com.obsatec.android.core.TorrentEngine
import com.obsatec.android.customviews.PiecesView2
import com.obsatec.android.utils.AdsUtils
import com.obsatec.android.utils.AppSettings
import com.obsatec.android.utils.Utils
import com.calvotor.common_lib.utils.extensions.isEmpty
import com.calvotor.common_lib.utils.extensions.put
import java.io.File
import kotlin.jvm.JvmStatic

class VlcPlayerActivity : AppActivity(), VlcActivity {
    /**
     * After any switch only one of these two fields is non-null, because each show method nulls
     * the other; track selection and key handling rely on that.
     */
    private var localPlayerFragment: LocalPlayerFragment? = null
    private var rendererPlayerFragment: RendererPlayerFragment? = null
    /**
     * Read from the "torrentId" extra in onCreate; the plain show overload passes an empty string,
     * which makes the progress runnable return at once.
     */
    private var torrentId: String? = null

    /**
     * Refreshes the pieces view from the torrent task by reposting itself on that view every 1000
     * ms; it stops rescheduling when the id is empty, the task or view is missing, or any call
     * throws, since the catch does not repost.
     */
    private var runnable: Runnable? = object : Runnable {
        override fun run() {
            try {
                if (torrentId.isEmpty) return
                val task = TorrentEngine.getInstance().getTask(torrentId) ?: return
                val view = piecesView ?: return
                view.setPriorities(task.piecePriorities())
                view.setPieces(task.pieces())
                view.postDelayed(this, 1000)
            } catch (e: Throwable) {
            }
        }
    }

    private var piecesView: PiecesView2? = null

    /**
     * Creates a new local fragment on every call, so a renderer-cleared broadcast brings back a
     * fresh player. The resize is posted to the main looper so it runs on a later loop pass, not
     * during this call; it reads the field rather than the local, so a later switch that nulls the
     * field skips it.
     */
    private fun showLocalPlayerFragment(): Boolean {
        rendererPlayerFragment = null
        val localPlayerFragment = LocalPlayerFragment()
        this.localPlayerFragment = localPlayerFragment
        Handler(Looper.getMainLooper()).post {
            this.localPlayerFragment?.changeSize(getStatusBarHeight(this), getNavigationBarHeight(this))
        }
        return showFragment(localPlayerFragment)
    }

    /**
     * Nulling the local fragment makes setAudioTrack, setSpuTrack and the TV key handling stop
     * targeting it.
     */
    private fun showRendererPlayerFragment() {
        localPlayerFragment = null
        rendererPlayerFragment = RendererPlayerFragment()
        showFragment(rendererPlayerFragment!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, which is why it comes ahead of
        // the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        torrentId = intent?.getStringExtra("torrentId")
        setContentView(R.layout.activity_vlc_player)
        piecesView = findViewById(R.id.piecesView)
        runnable?.let { piecesView?.post(it) }
        // Only on a first creation; after recreation the fragment manager restores the existing
        // fragment, so neither the ad nor a new fragment is added again.
        if (savedInstanceState == null) {
            if (AdsUtils.isRewardedVideo(this)) {
                // The listener is set before the delayed show because in this branch the player
                // fragment is opened only from onRewardedVideoAdClosed.
                IronSource.setRewardedVideoListener(mRewardedVideoListener)
                Handler(Looper.getMainLooper()).postDelayed({
                    AdsUtils.showRewardedVideo(
                        this,
                        "online1"
                    )
                }, 1000)
            } else {
                showLocalPlayerFragment()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration here pairs with unregistration in onStop, so renderer broadcasts switch
        // fragments only while the activity is started.
        registerRendererBroadcastReceiver()
        startService(mediaPlayerServiceIntent)
    }

    /**
     * A new Intent on each read; start and stop address the service by its component, so separate
     * instances reach the same service.
     */
    private val mediaPlayerServiceIntent: Intent
        get() = Intent(applicationContext, MediaPlayerService::class.java)

    override fun onBackPressed() {
        // The service is stopped before the default back handling finishes the activity.
        stopService(mediaPlayerServiceIntent)
        super.onBackPressed()
    }

    /**
     * A cleared action returns to the local player and a selection action moves playback to the
     * renderer fragment; any other action falls through and is ignored.
     */
    private val broadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return
            when (action) {
                "action.rendererclearedaction" -> showLocalPlayerFragment()
                "action.rendererselectionaction" -> showRendererPlayerFragment()
            }
        }
    }

    private fun registerRendererBroadcastReceiver() {
        val filter = IntentFilter().apply {
            addAction("action.rendererclearedaction")
            addAction("action.rendererselectionaction")
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(broadCastReceiver, filter)
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastReceiver);
        // With the renderer reference dropped, track selection falls back to the local fragment,
        // or does nothing, until a renderer is selected again.
        rendererPlayerFragment = null;

        super.onStop();
    }

    /**
     * Returns false instead of throwing when the transaction fails, for example a commit after the
     * state was saved; only showLocalPlayerFragment passes the result on.
     */
    private fun showFragment(fragment: Fragment): Boolean {
        try {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit()
            return true
        } catch (err: Throwable) {
        }
        return false
    }

    override fun finish() {
        runnable = null
        super.finish()
    }

    override fun onDestroy() {
        // The ad SDK keeps its listener past this activity.
        IronSource.setRewardedVideoListener(null)
        super.onDestroy()
    }

    /**
     * Only the closed callback changes anything; the rest just log.
     */
    private val mRewardedVideoListener: RewardedVideoListener = object : RewardedVideoListener {
        override fun onRewardedVideoAdOpened() {
            Utils.log("onRewardedVideoAdOpened")
        }

        override fun onRewardedVideoAvailabilityChanged(available: Boolean) {
            Utils.log("onRewardedVideoAvailabilityChanged $available")
        }

        override fun onRewardedVideoAdStarted() {
            Utils.log("onRewardedVideoAdStarted")
        }

        override fun onRewardedVideoAdEnded() {
            Utils.log("onRewardedVideoAdEnded")
        }

        override fun onRewardedVideoAdRewarded(placement: Placement) {
            Utils.log("onRewardedVideoAdRewarded")
        }

        override fun onRewardedVideoAdShowFailed(ironSourceError: IronSourceError) {
            Utils.log("onRewardedVideoAdShowFailed $ironSourceError")
            showLocalPlayerFragment()
        }

        override fun onRewardedVideoAdClicked(placement: Placement) {
            Utils.log("onRewardedVideoAdClicked")
        }

        override fun onRewardedVideoAdClosed() {
            Utils.log("onRewardedVideoAdClosed")
            // Waits 500 ms, then, when AppSettings.isSubs is true, shows a five-second snackbar
            // whose action opens AdsActivity, and 500 ms later opens the local player, so playback
            // appears about one second after the ad closes. Without a root view the player is
            // never opened from here.
            super@VlcPlayerActivity.findRootView()?.let { rootView ->
                rootView.postDelayed({
                    if (AppSettings.isSubs(this@VlcPlayerActivity)) {
                        Snackbar.make(rootView, R.string.snackbar_rewarded_title, 5_000)
                            .setAction(R.string.snackbar_rewarded_link) {
                                AdsActivity.show(this@VlcPlayerActivity)
                            }
                            .show()
                    }
                    rootView.postDelayed({ showLocalPlayerFragment() }, 500)
                }, 500)
            }
        }

    }

    /**
     * Only when AppSettings.isTV() is true do back and D-pad keys drive the player controls;
     * otherwise every key goes to the default handler.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (AppSettings.isTV()) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // The back key is consumed when hide() returns true; otherwise the default
                    // back handling runs.
                    if (localPlayerFragment?.componentControls?.hide() == true) return true
                    return super.onKeyDown(keyCode, event)
                }
                KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Space and D-pad keys are consumed only when show() returns true, otherwise
                    // they reach the default handler.
                    if (localPlayerFragment?.componentControls?.show() == true) return true
                    return super.onKeyDown(keyCode, event)
                }
                else -> super.onKeyDown(keyCode, event)
            }
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * Shows the converted names with the current index preselected; the callback maps a null
     * choice to index 0, the first track, and passes that track's id, not its position, to the
     * current fragment.
     */
    override fun selectAudioTracks(tracks: List<TrackInfo>, trackIndex: Int) {
        AlertActivity.show(
            context = this,
            title = getString(R.string.dialog_select_audio_track),
            message = "",
            choices = convertTracks(tracks),
            selectedIndex = trackIndex,
            callback = {
                setAudioTrack(tracks[it ?: 0].id)
            }
        )
    }

    override fun selectSpuTracks(tracks: List<TrackInfo>, trackIndex: Int) {
        AlertActivity.show(
            context = this,
            title = getString(R.string.dialog_select_spu_track),
            message = "",
            choices = convertTracks(tracks),
            selectedIndex = trackIndex,
            callback = {
                setSpuTrack(tracks[it ?: 0].id)
            },
        )
    }

    /**
     * Example: "Track 1 - [English]" becomes "Track 1 - [" plus the localized English label plus
     * "]"; a name exactly equal to "Disable" is replaced whole by the localized disable label.
     */
    private fun convertTracks(tracks: List<TrackInfo>) = tracks.map {
        if (it.name == "Disable") getString(R.string.track_disable)
        else it.name
            .replace("[English]", "[${getString(R.string.track_english)}]")
            .replace("[Russian]", "[${getString(R.string.track_russian)}]")
    }

    override fun audioVolume(value: Int) {
        Utils.log("audioVolume: $value")
    }

    /**
     * The local fragment wins when both are set; if both are null the call does nothing.
     */
    private fun setAudioTrack(value: Int) {
        (localPlayerFragment ?: rendererPlayerFragment)?.selectAudioTrack(value)
    }

    private fun setSpuTrack(value: Int) {
        (localPlayerFragment ?: rendererPlayerFragment)?.selectSpuTrack(value)
    }

    /**
     * Reapplies the bar heights when the activity handles a configuration change itself, such as a
     * rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        localPlayerFragment?.changeSize(getStatusBarHeight(this), getNavigationBarHeight(this))
    }

    /**
     * Looks up the platform dimension status_bar_height by name and returns 0 when the resource id
     * is 0 or the lookup throws, so callers get a zero inset rather than an error.
     */
    private fun getStatusBarHeight(activity: Activity): Int {
        var result = 0
        try {
            val resourceId = activity.resources
                .getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = activity.resources.getDimensionPixelSize(resourceId)
            }
        } catch (err: Throwable) {
        }
        return result
    }

    /**
     * Same lookup for navigation_bar_height, with the same fallback to 0.
     */
    private fun getNavigationBarHeight(activity: Activity): Int {
        var result = 0
        try {
            val resourceId: Int = activity.resources
                .getIdentifier("navigation_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = activity.resources.getDimensionPixelSize(resourceId)
            }
        } catch (err: Throwable) {
        }
        return result
    }

    companion object {
        /**
         * With a callback and an AppActivity context it uses that activity's result-returning
         * start, otherwise a plain start. A null context or any thrown error returns silently with
         * nothing started.
         */
        @JvmStatic
        fun show(
            context: Context?,
            filePath: String?,
            torrentId: String?,
            result: ActivityResultCallback<ActivityResult?>?
        ) {
            if (context == null) {
                return
            }
            try {
                // A null path gives a null Uri extra.
                val uri = pathToUri(context, filePath)
                val intent = Intent(context, VlcPlayerActivity::class.java).apply {
                    putExtra("extra.mediauri", uri)
                    put("torrentId", torrentId)
                }
                if (result != null && context is AppActivity) context.startActivityForResult(
                    intent,
                    result
                ) else context.startActivity(intent)
            } catch (e: Throwable) {
            }
        }

        /**
         * For plain files torrentId is set to an empty string, so the activity shows no torrent
         * progress.
         */
        @JvmStatic
        fun show(context: Context?, filePath: String?) {
            if (context == null) {
                return
            }
            try {
                val uri = pathToUri(context, filePath)
                val intent = Intent(context, VlcPlayerActivity::class.java).apply {
                    putExtra("extra.mediauri", uri)
                    put("torrentId", "")
                }
                context.startActivity(intent)
            } catch (e: Throwable) {
            }
        }

        /**
         * Builds a file Uri straight from the path; nothing checks that the file exists.
         */
        private fun pathToUri(context: Context, filePath: String?): Uri? {
            if (filePath == null) return null
            return Uri.fromFile(File(filePath))
        }
    }
}
