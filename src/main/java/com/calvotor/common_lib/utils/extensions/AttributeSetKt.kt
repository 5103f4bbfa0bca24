/*
 * Reads one styled attribute from an optional AttributeSet as a string or drawable, giving null
 * when the set or context is null or the read throws.
 */
package com.calvotor.common_lib.utils.extensions

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet

fun AttributeSet?.stringOrNull(context: Context?, id: Int): String? {
  if (this == null) return null
  return context?.obtainStyledAttributes(this, intArrayOf(id))?.run {
    var text: String? = null
    try {
      val value = getString(0)
      // The value is stored only after recycle succeeds, so any exception leaves the result null.
      recycle()
      text = value
    } catch (e: Throwable) { }
    text
  }
}

fun AttributeSet?.drawableOrNull(context: Context?, id: Int): Drawable? {
  if (this == null) return null
  return context?.obtainStyledAttributes(this, intArrayOf(id))?.run {
    var drawable: Drawable? = null
    try {
      val value = getDrawable(0)
      recycle()
      drawable = value
    } catch (e: Throwable) { }
    drawable
  }
}
