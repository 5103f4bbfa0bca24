package com.obsatec.android.file

import android.content.Context
import android.text.format.Formatter

object StorageOptions {

    /** A byte count as the system writes file sizes ("1.5 GB"). */
    @JvmStatic
    fun calculateSize(context: Context?, bytes: Long): String = Formatter.formatFileSize(context, bytes)
}
