package com.calvotor.common_lib.utils.extensions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.WeakHashMap
import kotlin.math.roundToInt

/**
 * The Activity behind a context: the context itself, or the first Activity found by unwrapping
 * ContextWrappers. Null for the application context and other contexts without one.
 */
val Context.baseContext: Activity?
    get() {
        var context: Context? = this
        while (context != null) {
            if (context is Activity) return context
            context = (context as? ContextWrapper)?.getBaseContext()
        }
        return null
    }

/**
 * Not attached to the parent unless asked, as a RecyclerView holder's view must not be.
 */
fun Context.inflate(@LayoutRes layoutId: Int, parent: ViewGroup?, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(this).inflate(layoutId, parent, attachToRoot)
}

fun Context.dp(value: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
}

/**
 * Rounded to whole pixels, for layout sizes and paddings.
 */
fun Context.dp(value: Int): Int = dp(value.toFloat()).roundToInt()

fun Context.sp(value: Int): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value.toFloat(), resources.displayMetrics).roundToInt()
}

fun Context.color(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

/**
 * The dimension in pixels, unrounded.
 */
fun Context.getDimension(@DimenRes id: Int): Float = resources.getDimension(id)

/**
 * The id of the app's drawable with this name, or null when there is none.
 */
fun Context.findDrawable(name: String): Int? {
    return resources.getIdentifier(name, "drawable", packageName).takeIf { it != 0 }
}

/**
 * Duration in ms of the left menu's expand and collapse and of its rows' label fades: the
 * platform's short animation time.
 */
val Context.leftMenuAnimationDuration: Long
    get() = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

private val lifecycleScopes = WeakHashMap<LifecycleOwner, CoroutineScope>()

/**
 * A main-thread coroutine scope tied to the Activity behind the context: it is cancelled when that
 * Activity is destroyed. Null when the context has no such Activity (the application context) or
 * the Activity is already destroyed. Read it on the main thread.
 */
val Context.scope: CoroutineScope?
    get() {
        val owner = baseContext as? LifecycleOwner ?: return null
        val lifecycle = owner.lifecycle
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return null
        lifecycleScopes[owner]?.let { return it }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        lifecycleScopes[owner] = scope
        lifecycle.addObserver(LifecycleEventObserver { source, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                lifecycleScopes.remove(source)
                scope.cancel()
            }
        })
        return scope
    }

/**
 * The app's own preferences that are not settings (the settings live in the default
 * preferences): values that a screen keeps for its next visit. Null without a context.
 */
fun Context?.getNonSyncPrefs(): SharedPreferences? {
    return this?.getSharedPreferences("non_sync_prefs", Context.MODE_PRIVATE)
}
