package com.obsatec.android.utils

object PathDialogUtils {

    /** How many leading characters the two paths share ("/storage/emulated/0" and "/storage/emulated/0/Download": 19). */
    @JvmStatic
    fun getCommonSymbolsCount(path1: String?, path2: String?): Int {
        if (path1 == null || path2 == null) return 0
        return path1.commonPrefixWith(path2).length
    }
}
