package com.obsatec.android.file

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obsatec.android.utils.AppSettings
import java.io.File

object UriUtils {

    private const val REQUEST_CODE_STORAGE = 1001

    /**
     * The roots of the storages (the primary one first, then SD cards) that can be read, or
     * written in write mode, as file URIs.
     */
    @JvmStatic
    fun getExtSdCardPaths(context: Context?, isWriteMode: Boolean): ArrayList<Uri> {
        val roots = LinkedHashSet<String>()
        Environment.getExternalStorageDirectory()?.let { roots += it.absolutePath }
        context?.getExternalFilesDirs(null)?.forEach { dir ->
            val path = dir?.absolutePath ?: return@forEach
            val appDir = path.indexOf("/Android/data/")
            roots += if (appDir > 0) path.substring(0, appDir) else path
        }
        return roots.map { File(it) }
            .filter { it.exists() && if (isWriteMode) it.canWrite() else it.canRead() }
            .mapTo(ArrayList()) { Uri.fromFile(it) }
    }

    /** Free bytes for the app on the storage of the folder (or of its nearest existing parent). */
    @JvmStatic
    fun getDirAvailableBytes(context: Context?, uri: Uri?): Long {
        var dir: File? = File(uri?.path ?: return 0L)
        while (dir != null && !dir.exists()) dir = dir.parentFile
        return dir?.usableSpace ?: 0L
    }

    /** Whether the app may write to shared storage (or to the given folder). */
    @JvmStatic
    fun isHasPermission(context: Context?, uri: Uri?): Boolean {
        context ?: return false
        if (uri?.path?.let { File(it).canWrite() } == true) return true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && AppSettings.isManageExternalStorage()) {
            return Environment.isExternalStorageManager()
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks for access to shared storage: the all-files access screen where the system has one,
     * else the storage permissions.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun requestPermission(uri: Uri?, fragment: Fragment) {
        val context = fragment.context ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && AppSettings.isManageExternalStorage()) {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + context.packageName))
            if (intent.resolveActivity(context.packageManager) != null) {
                fragment.startActivity(intent)
                return
            }
        }
        fragment.requestPermissions(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            REQUEST_CODE_STORAGE
        )
    }
}
