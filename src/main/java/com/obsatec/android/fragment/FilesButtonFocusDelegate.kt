/*
 * Sends leftward focus to the left menu only when the default search finds no target; any other
 * direction or found view passes through unchanged.
 */
package com.obsatec.android.fragment

import android.view.View

import com.obsatec.android.view.AppFrameLayout
import com.obsatec.android.view.FocusSearchDelegate
import com.obsatec.android.view.LeftMenuView

class FilesButtonFocusDelegate(
    private val layout: AppFrameLayout,
) : FocusSearchDelegate {

    override fun focusSearch(direction: Int, defaultResult: View?): View? {
        if (direction == View.FOCUS_LEFT && defaultResult == null) {
            val context = layout.context ?: return defaultResult
            return LeftMenuView.instance(context)
        }
        return defaultResult
    }

}
