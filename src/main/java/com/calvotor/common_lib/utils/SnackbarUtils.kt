/*
 * Shows a Snackbar with a string resource on the activity's root view. Nothing happens if the
 * context is not an Activity or no root view is found.
 */
package com.calvotor.common_lib.utils

import android.app.Activity
import android.content.Context
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar
import com.calvotor.common_lib.utils.extensions.findRootView

object SnackbarUtils {

    fun show(context: Context, @StringRes resId: Int, duration: Int = Snackbar.LENGTH_LONG) {
        (context as? Activity)?.findRootView()?.let { root ->
            Snackbar.make(root, resId, duration).show()
        }
    }
}
