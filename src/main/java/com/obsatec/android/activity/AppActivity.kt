package com.obsatec.android.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

/**
 * Base of the app's activities: starts activities and asks for permissions with a callback for the
 * answer, at any point of the activity's life.
 */
open class AppActivity : AppCompatActivity() {

    companion object {
        private val nextKey = AtomicInteger()
    }

    /**
     * Starts the activity; its result goes to the callback (one call).
     */
    fun startActivityForResult(intent: Intent, callback: ActivityResultCallback<in ActivityResult>) {
        launchForResult(ActivityResultContracts.StartActivityForResult(), intent) {
            callback.onActivityResult(it)
        }
    }

    /**
     * Calls back with true when the permission is held, asking the user for it first if needed.
     */
    fun getPermission(permission: String, callback: (granted: Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            callback(true)
            return
        }
        launchForResult(ActivityResultContracts.RequestPermission(), permission) { granted ->
            callback(granted == true)
        }
    }

    /** The first view of the content, the root of what setContentView set. */
    open fun findRootView(): View? {
        return (window?.decorView?.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
    }

    /**
     * Registers a one-off launcher (not bound to the lifecycle, so it can be made after onStart),
     * launches it and unregisters it once the result is in.
     */
    private fun <I, O> launchForResult(contract: ActivityResultContract<I, O>, input: I, callback: (O) -> Unit) {
        lateinit var launcher: ActivityResultLauncher<I>
        launcher = activityResultRegistry.register("AppActivity_" + nextKey.incrementAndGet(), contract) { result ->
            launcher.unregister()
            callback(result)
        }
        launcher.launch(input)
    }
}
