/*
 * Browses the local file system on a TV screen, either to pick a file (showMode 0) or to walk
 * folders the app can write to (modes 1 and 2). onCreateView restores showMode and curDir from
 * GlobalStorage and the arguments, and save writes both back under the same key. setData rebuilds
 * the adapter list as a header, a drive selector, the current path and the folder's entries, then
 * schedules setFocus. Row clicks and back presses move curDir through chooseDirectory or
 * backToParent and call setData again. Picking a file pops the back stack and hands the file to
 * MainActivityTV.
 */
package com.obsatec.android.fragment

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.obsatec.android.R
import com.obsatec.android.activity.MainActivityTV
import com.obsatec.android.adapters.RecyclerViewAdapter2
import com.obsatec.android.data_holder.FileDataHolderTV
import com.obsatec.android.data_holder.FragmentHeaderDataHolder
import com.obsatec.android.data_holder.SelectDriveDataHolder
import com.obsatec.android.data_holder.TextDataHolder
import com.obsatec.android.file.UriUtils
import com.obsatec.android.fragments.AppFragment
import com.obsatec.android.settings.SettingsManager
import com.obsatec.android.utils.DeferredRunnable
import com.obsatec.android.utils.GlobalStorage
import com.obsatec.android.view.LeftMenuView
import com.calvotor.common_lib.utils.StorageUtils
import com.calvotor.common_lib.utils.extensions.Json
import com.calvotor.common_lib.utils.extensions.navController
import com.calvotor.common_lib.utils.extensions.intOrNull
import com.calvotor.common_lib.utils.extensions.put
import com.calvotor.common_lib.utils.extensions.stringOrNull
import java.io.File

/**
 * Each FileDataHolderTV row is given this fragment as its click listener, so every row tap ends in
 * onClick.
 */
class SelectFileFragment : AppFragment(), FileDataHolderTV.OnFileClickListener {
    private var recyclerView: RecyclerView? = null
    private var rootLayout: View? = null
    private val adapter = RecyclerViewAdapter2()
    private var showMode = 0        // 0 - select torrent file; 1 and 2 - browse writable folders only

    /**
     * When false, setFocus skips exactly one focus request and then sets this back to true.
     */
    private var isFocusFileRow = true
    /**
     * Read only when the drive selector row is first created, then reset to true.
     */
    private var isFocusDriveSelector = true

    private var curDir: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_main_tv, container, false)

        val json = GlobalStorage.getInstance(activity)?.getJson(javaClass.canonicalName, true)
        // Fragment arguments take precedence over the saved showMode, which takes precedence over
        // the default 0. The start folder depends on it.
        showMode = arguments?.intOrNull("showMode") ?: json?.intOrNull("showMode") ?: showMode
        // A saved folder is used as is, without checking that it still exists; if it is gone,
        // getChildItems adds nothing below the selector.
        curDir = json?.stringOrNull("curDir")?.let { Uri.parse(it) } ?: Uri.fromFile(File(getStartDir()))

        // Both flags read the same "isFocus" argument; a missing or non-Boolean value counts as
        // true.
        isFocusFileRow = (arguments?.get("isFocus") as? Boolean) ?: true
        isFocusDriveSelector = (arguments?.get("isFocus") as? Boolean) ?: true

        rootLayout = view.findViewById(R.id.rootLayout)

        recyclerView = view.findViewById<RecyclerView?>(R.id.recyclerView)?.also {
            it.adapter = adapter
        }

        // The permission check and the request against this fragment are placed in run() of a
        // DeferredRunnable built with 500L; the object is not kept.
        object : DeferredRunnable(500L) {
            override fun run() {
                if (!UriUtils.isHasPermission(activity, null)) {
                    UriUtils.requestPermission(null, this@SelectFileFragment)
                }
            }
        }

        return view
    }

    /**
     * Starts from the default download path and replaces it with the stored last folder only if
     * that folder exists and is writable (modes 1, 2) or readable (mode 0). For example, in mode 1
     * a stored folder that exists but is read-only leaves the download path in place.
     */
    private fun getStartDir(): String {
        val context = context?.applicationContext ?: return StorageUtils.getDefaultDownloadPathStr(context)
        var dir = StorageUtils.getDefaultDownloadPathStr(context)
        if (dir?.isNotEmpty() == true) {
            dir = StorageUtils.getDefaultDownloadPathStr(context)
            val lastDir = SettingsManager.getPreferences(context).stringOrNull(getStringSafety(R.string.pref_key_filemanager_last_dir))
            try {
                // A stored value that fails to parse gives null, so the download path stays.
                lastDir?.let { Uri.parse(it).path }
            } catch (ignored: Throwable) {
                null
            }?.also { path ->
                val file = File(path)
                if (file.exists())
                    dir = when (showMode) {
                        1, 2 -> if (file.canWrite()) path else dir
                        else -> if (file.canRead()) path else dir
                    }
            }
        }

        // If the download path came back null, it is asked for once more.
        return dir ?: StorageUtils.getDefaultDownloadPathStr(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setData()
    }

    /**
     * The key is the class's canonical name, which onCreateView reads back.
     */
    override fun save() {
        GlobalStorage.getInstance(activity)?.set(javaClass.canonicalName, Json.create("curDir" to curDir?.toString(), "showMode" to showMode))
        super.save()
    }

    /**
     * Index 0 (header) and index 1 (drive selector) survive across calls; everything from index 2
     * is dropped and rebuilt from curDir.
     */
    private fun setData() {
        val datas = adapter.getData() ?: ArrayList()

        // Get old list size
        val oldSize = datas.size

        // Get previously shown path to restore focus
        val focusPath = datas
                .mapNotNull { (it as? TextDataHolder)?.text?.toString() }
                .firstOrNull()

        // Set header
        var notify = true
        // On the first build both fixed rows are added and notify is cleared, so the adapter gets
        // a full setData instead of the call with oldSize and 1.
        if (datas.size < 1) {
            datas.add(FragmentHeaderDataHolder(R.string.torrent_file_chooser_title))
            notify = false
        }

        // Set drive selector
        if (datas.size < 2) {
            // The selector's second argument is true in modes 1 and 2; picking a drive replaces
            // curDir and rebuilds the list.
            datas.add(SelectDriveDataHolder(curDir, showMode == 1 || showMode == 2, isFocusDriveSelector) {
                this@SelectFileFragment.curDir = it
                setData()
            })
            isFocusDriveSelector = true
            notify = false
        }

        // Remove old items and add new
        while (datas.size > 2) {
            datas.removeAt(datas.size - 1)
        }
        getChildItems(datas)

        // Refresh recycler view
        if (notify)
            adapter.setData(recyclerView, oldSize, 1, datas)
        else
            adapter.setData(datas)

        // focusPath is the path shown before this rebuild. Going from /a/b up to /a gives "/a/b",
        // so setFocus looks for the row titled "b".
        recyclerView?.postDelayed({ setFocus(focusPath) }, 100)
    }

    /**
     * Appends the path row, a ".." row except at "/", then the entries, directories first and each
     * group ordered by title. Directories are always clickable; plain files are clickable only in
     * mode 0. Any error is swallowed, leaving only the fixed rows. If listFiles returns null, only
     * the path and ".." are added.
     */
    private fun getChildItems(datas: MutableList<RecyclerViewAdapter2.DataHolder>) {
        val curDir = this.curDir ?: return
        try {
            File(curDir.path ?: "").apply {
                if (exists() && isDirectory) {
                    datas.add(TextDataHolder(curDir.path))
                    if (curDir.path != "/")
                        datas.add(FileDataHolderTV("..", true, true, onClick = this@SelectFileFragment))

                    listFiles()?.map {
                        FileDataHolderTV(it.name, it.isDirectory, it.isDirectory || showMode == 0, it, this@SelectFileFragment)
                    }?.sortedWith(Comparator { o1, o2 ->
                        when {
                            // For example, folder "z" and file "a" sort as "z", "a"; two folders
                            // or two files compare by title.
                            o1.isDirectory != o2.isDirectory -> if (o1.isDirectory) -1 else 1
                            else -> o1.title.compareTo(o2.title)
                        }
                    })?.also {
                        datas.addAll(it)
                    }
                }
            }
        } catch (ignored: Throwable) {

        }
    }

    /**
     * A name that is not an existing directory sends the user back to the start folder. In modes 1
     * and 2 a non-writable folder shows a snackbar and returns false, and curDir is left
     * unchanged. Otherwise it returns true so the caller rebuilds.
     */
    private fun chooseDirectory(dir: String): Boolean {
        val cur = File(curDir?.path ?: "", dir)
        val file = if (cur.exists() && cur.isDirectory) {
            if ((showMode == 1 || showMode == 2) && !cur.canWrite()) {
                rootLayout?.let { Snackbar.make(it, R.string.permission_denied, Snackbar.LENGTH_SHORT).show() }
                return false
            }
            cur
        } else {
            File(getStartDir())
        }
        try {
            curDir = Uri.fromFile(file)
        } catch (ignored: Throwable) {
        }
        return true
    }

    /**
     * Refuses at the root, where parentFile is null. It also refuses when the parent cannot be
     * read (mode 0) or written (modes 1, 2). A refusal shows a snackbar and leaves curDir
     * unchanged.
     */
    private fun backToParent(): Boolean {
        var isParentChosen = true
        try {
            val parent: File? = File(curDir?.path ?: "").parentFile
            if (parent == null || showMode.let { (it == 0 && !parent.canRead()) || (it == 1 && !parent.canWrite()) || (it == 2 && !parent.canWrite()) }) {
                rootLayout?.let { Snackbar.make(it, R.string.permission_denied, Snackbar.LENGTH_SHORT).show() }
                isParentChosen = false
            } else {
                curDir = Uri.fromFile(parent)
            }
        } catch (ignored: Throwable) {
        }
        return isParentChosen
    }

    override fun backPressed(): Boolean {
        return when {
            // When the move up fails, the activity's fragment state is reset and false is
            // returned, so the press is not handled here.
            backToParent() -> {
                setData()
                true
            }
            else -> {
                (activity as? MainActivityTV)?.resetFragmentState()
                false
            }
        }
    }

    private fun setFocus(path: String?) {
        if (!isFocusFileRow) {
            isFocusFileRow = true
            return
        }
        // A row whose title matches counts only if the old path lies under the current folder.
        // Otherwise focus falls to the first file row.
        val isPathCorrect = curDir != null && curDir?.path != null && path?.startsWith(curDir!!.path!!) == true

        (path ?: curDir?.path)
                ?.split("/")
                ?.lastOrNull()
                ?.let { selectedItem ->
                    (adapter.getData()?.indexOfFirst { (it as? FileDataHolderTV)?.title == selectedItem && isPathCorrect }?.takeIf { it >= 0 }
                            ?: adapter.getData()?.indexOfFirst { it is FileDataHolderTV }?.takeIf { it >= 0 })
                            ?.let { focusItemIndex ->
                                recyclerView?.findViewHolderForLayoutPosition(focusItemIndex)?.itemView?.also {
                                    it.requestFocus()
                                    // This return leaves setFocus itself, because the lambdas are
                                    // inline; it skips the scroll path.
                                    return
                                }

                                // The row is not laid out yet, so LeftMenuView.allowedFocusHandler
                                // is held false while the list scrolls and the row is focused on
                                // the next post.
                                LeftMenuView.allowedFocusHandler = false
                                recyclerView?.scrollToPosition(focusItemIndex)
                                recyclerView?.post {
                                    recyclerView?.findViewHolderForLayoutPosition(focusItemIndex)?.itemView?.requestFocus()
                                    LeftMenuView.allowedFocusHandler = true
                                }
                            }
                }
    }

    override fun onClick(dataHolder: FileDataHolderTV) {
        if (dataHolder.isDirectory) {
            // The list is rebuilt only when the move succeeded.
            if (if (dataHolder.title == "..") backToParent() else chooseDirectory(dataHolder.title)) {
                setData()
            }
        } else {
            dataHolder.file?.let { file ->
                (activity as? MainActivityTV)?.apply {
                    // State is reset and this screen popped before the file goes to
                    // onSelectTorrentFile.
                    resetFragmentState()
                    navController?.popBackStack()
                    onSelectTorrentFile(file)
                }
            }
        }
    }

    companion object {
        /**
         * Does nothing unless context is a MainActivityTV. The showMode passed here goes in as an
         * argument, which overrides the saved value.
         */
        fun show(context: Context?, showMode: Int = 0) {  // 0 - select torrent file; 1 and 2 - browse writable folders only
            (context as? MainActivityTV)?.launchFragmentAtNavController(SelectFileFragment::class.java.name, true, Bundle().apply { put("showMode", showMode) })
        }
    }
}
