package com.obsatec.android.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.NavOptions
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.snackbar.Snackbar
import com.obsatec.android.R
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.core.TorrentHelper
import com.obsatec.android.core.TorrentStateMsg
import com.obsatec.android.core.exceptions.FreeSpaceException
import com.obsatec.android.data_holder.LeftMenuDataHolder
import com.obsatec.android.fragment.AddTorrentFragment
import com.obsatec.android.fragment.DebugFragment
import com.obsatec.android.fragment.SearchFragmentTV
import com.obsatec.android.fragment.SettingsRootFragment
import com.obsatec.android.fragment.TorrentsFragmentTV
import com.obsatec.android.fragments.AppFragment
import com.obsatec.android.receivers.TorrentTaskServiceReceiver
import com.obsatec.android.settings.SettingsManager
import com.obsatec.android.utils.AddTorrentUtils
import com.obsatec.android.utils.Event
import com.obsatec.android.utils.GlobalStorage
import com.obsatec.android.utils.LoggerUtils
import com.obsatec.android.utils.UpdateUtils
import com.obsatec.android.utils.VlcUtils
import com.obsatec.android.view.LeftMenuView
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The start: the left menu beside the current screen. Screens are fragments shown by the
 * Navigation library, one destination per fragment class, keyed by the class name; the menu's
 * rows open Search, Downloads (the first screen), Settings and Debug.
 */
class MainActivityTV : AppActivity() {

    companion object {
        private const val NAV_HOST_TAG = "MainActivityTV.navHost"
        private const val STATE_DESTINATIONS = "MainActivityTV.destinations"

        private const val MENU_SEARCH = 1
        private const val MENU_DOWNLOADS = 2
        private const val MENU_SETTINGS = 3
        private const val MENU_DEBUG = 4

        /** The screen that opens first and sits at the bottom of the back stack. */
        private val START_SCREEN: String = TorrentsFragmentTV::class.java.name
    }

    /** The menu's rows, each with the screen that it opens. */
    private val menuScreens = linkedMapOf(
        MENU_SEARCH to SearchFragmentTV::class.java.name,
        MENU_DOWNLOADS to TorrentsFragmentTV::class.java.name,
        MENU_SETTINGS to SettingsRootFragment::class.java.name,
        MENU_DEBUG to DebugFragment::class.java.name
    )

    var leftMenu: LeftMenuView? = null
        private set

    private var navHostFragment: NavHostFragment? = null

    /** Class names that have a destination in the graph (saved, so a restored back stack finds them). */
    private val destinations = ArrayList<String>()

    /** The screen shown now. */
    val currentFragment: Fragment?
        get() = navHostFragment?.takeIf { it.isAdded }?.childFragmentManager?.let { it.primaryNavigationFragment ?: it.fragments.lastOrNull() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_tv)

        leftMenu = findViewById<LeftMenuView>(R.id.leftMenu).apply {
            setData(listOf(
                LeftMenuView.Item(R.drawable.shell_menu_search_selected, R.drawable.shell_menu_search, R.string.search, menuId = MENU_SEARCH),
                LeftMenuView.Item(R.drawable.shell_menu_downloads_selected, R.drawable.shell_menu_downloads, R.string.navigation_menu_downloads, menuId = MENU_DOWNLOADS),
                LeftMenuView.Item(R.drawable.shell_menu_settings_selected, R.drawable.shell_menu_settings, R.string.settings, menuId = MENU_SETTINGS),
                LeftMenuView.Item(R.drawable.shell_menu_debug_selected, R.drawable.shell_menu_debug, R.string.shell_menu_debug, menuId = MENU_DEBUG)
            ))
            // Downloads opens first, so its row starts selected.
            (adapter as? RecyclerViewAdapter2)?.data
                ?.filterIsInstance<LeftMenuDataHolder>()
                ?.forEach { it.isSelected = it.item.menuId == MENU_DOWNLOADS }
            onChange = object : LeftMenuView.OnChangeListener {
                override fun onChange(id: Int) {
                    menuScreens[id]?.let { launchFragmentAtNavController(it, false) }
                }
            }
            // A row's click (OK on the remote) moves into its screen.
            onItemClick = object : LeftMenuView.OnItemClickListener {
                override fun onClick(id: Int) {
                    post { currentFragment?.view?.requestFocus() }
                }
            }
        }

        setUpNavigation(savedInstanceState)

        if (savedInstanceState == null && UpdateUtils.isCheck(this)) {
            UpdateUtils.checkForUpdates(this)
        }
    }

    private fun setUpNavigation(savedInstanceState: Bundle?) {
        val host = supportFragmentManager.findFragmentByTag(NAV_HOST_TAG) as? NavHostFragment
            ?: NavHostFragment().also {
                supportFragmentManager.beginTransaction()
                    .add(R.id.navHostContainer, it, NAV_HOST_TAG)
                    .setPrimaryNavigationFragment(it)
                    .commitNow()
            }
        navHostFragment = host
        val navController = host.navController
        val graph = NavGraph(navController.navigatorProvider.getNavigator(NavGraphNavigator::class.java))
        graph.id = R.id.shell_nav_graph
        // Restoring the back stack needs every destination that it may hold.
        (savedInstanceState?.getStringArrayList(STATE_DESTINATIONS) ?: arrayListOf(START_SCREEN))
            .forEach { addDestination(navController, graph, it) }
        graph.startDestination = destinationId(START_SCREEN)
        navController.graph = graph
    }

    private fun destinationId(name: String): Int = name.hashCode()

    private fun addDestination(navController: NavController, graph: NavGraph, name: String): Int {
        val id = destinationId(name)
        if (graph.findNode(id) == null) {
            val navigator = navController.navigatorProvider.getNavigator(FragmentNavigator::class.java)
            graph.addDestination(navigator.createDestination().apply {
                this.id = id
                setClassName(name)
            })
            if (!destinations.contains(name)) destinations.add(name)
        }
        return id
    }

    /**
     * Opens the fragment of that class with extras as its arguments. With addToBackStack the
     * current screen stays under it for back; without, the new screen replaces every screen (the
     * menu's rows open their screens so). The current screen saves its state first.
     */
    fun launchFragmentAtNavController(name: String, addToBackStack: Boolean = true, extras: Bundle? = null) {
        val navController = navHostFragment?.navController ?: return
        (currentFragment as? AppFragment)?.save()
        val id = addDestination(navController, navController.graph, name)
        val options = NavOptions.Builder().apply {
            if (!addToBackStack) setPopUpTo(navController.graph.id, false)
        }.build()
        navController.navigate(id, extras, options)
    }

    /**
     * The current screen handles back first; when it does not, back leaves it (or, from the last
     * screen, the app).
     */
    override fun onBackPressed() {
        if ((currentFragment as? AppFragment)?.backPressed() == true) return
        super.onBackPressed()
    }

    /** Drops what the current screen saved in GlobalStorage (AppFragment.save). */
    fun resetFragmentState() {
        val name = currentFragment?.javaClass?.canonicalName ?: return
        GlobalStorage.getInstance(this)?.removeAll { it == name || it.startsWith(name + "_") }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        (currentFragment as? AppFragment)?.save()
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(STATE_DESTINATIONS, destinations)
    }

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        TorrentTaskServiceReceiver.getInstance().register(serviceReceiver)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        TorrentTaskServiceReceiver.getInstance().unregister(serviceReceiver)
        super.onStop()
    }

    /**
     * Opens the add screen for a torrent: a magnet link, or a .torrent file (file, content or http
     * address), which is read first. index 2 opens AddTorrentFragment2 (from the catalog).
     */
    fun onSelectTorrentUri(uri: Uri, index: Int = 0) {
        AddTorrentUtils.torrentDecode(this, uri, { metaInfo, isMagnet, localUri ->
            if (isMagnet || metaInfo != null) {
                AddTorrentFragment.show(this, index, metaInfo, isMagnet, if (isMagnet) uri else null, localUri)
            } else {
                showSnackbar(getString(R.string.shell_error_decode_torrent))
            }
        }, {
            showSnackbar(getString(R.string.shell_error_decode_torrent))
        })
    }

    /** A .torrent file chosen in the file browser; its folder is where the browser starts next time. */
    fun onSelectTorrentFile(file: File) {
        file.parent?.let { dir ->
            SettingsManager.getPreferences(this).edit()
                .putString(getString(R.string.pref_key_filemanager_last_dir), dir)
                .apply()
        }
        onSelectTorrentUri(Uri.fromFile(file))
    }

    /**
     * The add screen closed with Add: the engine adds the torrent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onAdsAddTorrentEvent(event: Event.AdsAddTorrentEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        val params = event.params ?: return
        val context = applicationContext
        GlobalScope.launch(Dispatchers.IO) {
            val error = try {
                TorrentHelper.addTorrent(context, params)
                null
            } catch (e: Throwable) {
                e
            }
            withContext(Dispatchers.Main) {
                when (error) {
                    null -> {}
                    is FreeSpaceException -> showSnackbar(getString(R.string.error_free_space))
                    else -> showSnackbar(getString(R.string.shell_error_add_torrent))
                }
            }
        }
    }

    /**
     * The engine added a torrent: the video whose play control was pressed on the add screen
     * (AddTorrentFragment keeps its path under "videoFileForPlay_" + hash) plays now, once.
     */
    private val serviceReceiver = object : TorrentTaskServiceReceiver.Callback {
        @Subscribe(threadMode = ThreadMode.MAIN)
        override fun onReceive(bundle: Bundle?) {
            if (bundle?.getSerializable(TorrentStateMsg.TYPE) != TorrentStateMsg.Type.TORRENT_ADDED) return
            val id = bundle.getString(TorrentStateMsg.TORRENT_ID)
            val path = GlobalStorage.getInstance(this@MainActivityTV)?.get("videoFileForPlay_$id", true) ?: return
            VlcUtils.playTorrentFile(this@MainActivityTV, id, path.toString())
        }
    }

    /** A torrent that was to be added is there already. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTorrentAlreadyExistEvent(event: Event.TorrentAlreadyExistEvent) {
        val name = event.torrentId?.let { TorrentHelper.findTorrentById(it)?.name } ?: ""
        showSnackbar(getString(R.string.shell_torrent_already_exists, name))
    }

    private fun showSnackbar(text: String) {
        findRootView()?.let { Snackbar.make(it, text, Snackbar.LENGTH_LONG).show() }
    }

    /**
     * The debug popup: the file logs (LoggerUtils) zipped into one file and shared.
     */
    fun showDebugMenu(view: View) {
        PopupMenu(this, view).apply {
            menu.add(0, R.id.shell_debug_share_logs, 0, R.string.shell_debug_share_logs)
            setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.shell_debug_share_logs) shareLogs()
                true
            }
            show()
        }
    }

    private fun shareLogs() {
        val context = applicationContext
        GlobalScope.launch(Dispatchers.IO) {
            val zip = try {
                LoggerUtils.getZipFile(context).also { zipLogs(LoggerUtils.getLogs(context), it) }
            } catch (e: Throwable) {
                null
            }
            withContext(Dispatchers.Main) {
                if (zip == null) {
                    showSnackbar(getString(R.string.shell_debug_share_logs_failed))
                    return@withContext
                }
                try {
                    val uri = FileProvider.getUriForFile(this@MainActivityTV, "$packageName.provider", zip)
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "application/zip"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(Intent.createChooser(intent, getString(R.string.shell_debug_share_logs)))
                } catch (e: Throwable) {
                    showSnackbar(getString(R.string.shell_debug_share_logs_failed))
                }
            }
        }
    }

    private fun zipLogs(logs: List<File>, zip: File) {
        ZipOutputStream(FileOutputStream(zip)).use { out ->
            logs.forEach { log ->
                out.putNextEntry(ZipEntry(log.name))
                log.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
    }
}
