package com.obsatec.android.fragments

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Base of the app's screens. The activity asks [backPressed] before leaving a screen and calls
 * [save] before it navigates away from one or saves its own state. While started, a screen that
 * declares `@Subscribe` methods is registered with the EventBus.
 */
open class AppFragment : Fragment() {

    /**
     * True when the screen handled back itself (going up a folder, say) and stays; false lets the
     * activity leave it.
     */
    open fun backPressed(): Boolean = false

    /**
     * Stores what the screen needs to come back as it was (in GlobalStorage, under keys that
     * start with its class's canonical name). Nothing here.
     */
    open fun save() {}

    /** The string, or "" while the screen has no context. */
    fun getStringSafety(@StringRes id: Int): String {
        return try {
            context?.getString(id) ?: ""
        } catch (e: Throwable) {
            ""
        }
    }

    private val hasSubscribers: Boolean by lazy {
        var type: Class<*>? = javaClass
        var found = false
        while (!found && type != null && type != AppFragment::class.java) {
            found = type.declaredMethods.any { it.isAnnotationPresent(Subscribe::class.java) }
            type = type.superclass
        }
        found
    }

    override fun onStart() {
        super.onStart()
        if (hasSubscribers && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onStop()
    }
}
