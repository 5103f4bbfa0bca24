/*
 * Shows a cancelable dialog built from the dialog_wait_for_download layout, on a FragmentActivity
 * only. For any other context, show returns null and nothing appears. Tapping anywhere on the
 * inflated view dismisses the dialog.
 */
package com.obsatec.android.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.obsatec.android.R
import kotlin.jvm.JvmStatic

class WaitForDownloadDialog : DialogFragment() {

    companion object {
        private const val TAG = "WaitForDownloadDialogTag"

        @JvmStatic
        fun show(context: Context?): WaitForDownloadDialog? = (context as? FragmentActivity)?.run {
            WaitForDownloadDialog().apply { isCancelable = true }
                .also { it.show(supportFragmentManager, TAG) }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The fragment must be attached to an activity here, because activity!! throws when it is
        // null.
        val context = activity!!
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_wait_for_download, null).apply {
            setOnClickListener { dismiss() }
        }

        return AlertDialog.Builder(context)
            .setView(view)
            .create()
    }
}
