package com.obsatec.android.view

import android.view.View

/**
 * Lets a screen change where D-pad focus goes from a view: the view asks it with the direction
 * and the result the framework found (null when none), and moves to what it returns.
 */
interface FocusSearchDelegate {
    fun focusSearch(direction: Int, defaultResult: View?): View?
}
