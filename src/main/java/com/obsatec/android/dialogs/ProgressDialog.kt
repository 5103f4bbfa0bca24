/*
 * Shows and hides one non-cancelable progress dialog on a FragmentActivity, tracked by the
 * fragment tag "ProgressDialog". find looks the dialog up by that tag and create adds a new one.
 * showIfNeed creates a dialog only when find returns nothing, so a dialog that is already attached
 * is reused. Any context that is not a FragmentActivity makes every call do nothing or return
 * null.
 */
package com.obsatec.android.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.obsatec.android.R

class ProgressDialog : DialogFragment() {
    companion object {
        fun find(context: Context?): ProgressDialog? {
            return (context as? FragmentActivity)?.run {
                supportFragmentManager.findFragmentByTag("ProgressDialog") as? ProgressDialog
            }
        }

        fun create(context: Context?): ProgressDialog? {
            return (context as? FragmentActivity)?.run {
                ProgressDialog().apply {
                    // Back presses and outside taps cannot close it, so the dialog stays until
                    // something calls dismiss, for example hide.
                    isCancelable = false
                }.also {
                    it.show(supportFragmentManager, "ProgressDialog")
                }
            }
        }

        fun showIfNeed(context: Context?) {
            find(context) ?: create(context)
        }

        fun hide(context: Context?) {
            find(context)?.dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_progress2, container, false)
    }
}
