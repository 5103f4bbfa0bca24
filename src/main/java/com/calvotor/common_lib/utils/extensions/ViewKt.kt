package com.calvotor.common_lib.utils.extensions

import android.view.View
import android.view.ViewGroup

/**
 * Called for each view found by enumerateSubviews.
 */
fun interface OnViewEnumerateListener {
    fun onViewEnumerate(view: View)
}

/**
 * Visits every view below this one, depth first, each parent before its children. The view
 * itself is not reported.
 */
fun View.enumerateSubviews(listener: OnViewEnumerateListener) {
    val group = this as? ViewGroup ?: return
    for (i in 0 until group.childCount) {
        val child = group.getChildAt(i) ?: continue
        listener.onViewEnumerate(child)
        child.enumerateSubviews(listener)
    }
}

/**
 * False makes the view GONE, so it takes no room in the layout.
 */
fun View.setVisible(value: Boolean) {
    visibility = if (value) View.VISIBLE else View.GONE
}

fun View.setPaddingDp(left: Int, top: Int, right: Int, bottom: Int) {
    setPadding(context.dp(left), context.dp(top), context.dp(right), context.dp(bottom))
}
