/*
 * Extension helpers that let an Activity walk its view tree, find its root view, visible fragment
 * and NavController, and set fullscreen, status bar color and light status bar. The window helpers
 * set or clear single bits in the decor view's systemUiVisibility and leave the other bits as they
 * were. Each helper returns quietly, or yields null, when there is no window, the activity is not
 * the needed subclass, or the API level is too low.
 */
package com.calvotor.common_lib.utils.extensions

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.obsatec.android.R

fun Activity.enumerateSubviews(listener: OnViewEnumerateListener) {
  window?.decorView?.enumerateSubviews(listener)
}

val Activity.visibleFragment: Fragment? get() {
  return (this as? AppCompatActivity)?.let {
    // Only an AppCompatActivity qualifies, and the first top-level fragment reporting isVisible
    // wins, so when several are visible the list order decides.
    return it.supportFragmentManager.fragments.firstOrNull { fr -> fr.isVisible }
  }
}

fun Activity.findRootView(): View? {
  // Child 0 of android.R.id.content is the view passed to setContentView.
  return (window?.decorView?.findViewById(android.R.id.content) as? ViewGroup)?.getChildAt(0)
}

fun Activity.setFullScreen(value: Boolean, isAdjustResize: Boolean? = null) {
  val window = window ?: return
  // Adjust-resize overrides fullscreen: setFullScreen(true, true) clears the fullscreen flag but
  // still sets SOFT_INPUT_ADJUST_RESIZE.
  var fullscreen = value && (isAdjustResize != true)
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    window.decorView.systemUiVisibility = if (fullscreen)
      window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
    else
      window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
    // Re-layout the root view after leaving fullscreen
    findRootView()?.let {
      if (!fullscreen) it.post { it.requestLayout() }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && fullscreen) {
      window.statusBarColor = resources.getColor(R.color.transparent)
    }
  }
  // A null isAdjustResize leaves the soft input mode unchanged.
  if (isAdjustResize != null) {
    window.setSoftInputMode(if (isAdjustResize)
      WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    else
      WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
  }
}

fun Activity.setStatusBarLight(value: Boolean) {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    val window = window ?: return
    window.decorView.systemUiVisibility  = if (value)
      window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    else
      window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
  }
}

val Activity.isStatusBarLight: Boolean? get() {
  return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    val window = window ?: return null
    (window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0
  } else {
    // Null means unknown, because the light status bar flag only exists from API 23.
    null
  }
}

fun Activity.setStatusBarColor(color: Int) {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    window?.statusBarColor = color
  }
}

val Activity.navController: NavController? get() {
  // Only top-level fragments are searched, so a NavHostFragment nested inside another fragment is
  // not found.
  return (this as? FragmentActivity)?.supportFragmentManager?.fragments
      ?.mapNotNull { it as? NavHostFragment }
      ?.firstOrNull()
      ?.navController
}
