package com.obsatec.android.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Keeps state too heavy for a saved-instance Bundle (file trees and lists) across an activity's
 * recreation: a retained fragment without a view, one per fragment manager, holding Bundles by tag
 * in memory. A pushed Bundle stays until it is popped or the activity is finished.
 */
class HeavyInstanceStorage : Fragment() {
    private val data = HashMap<String, Bundle>()

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    fun pushData(tag: String, bundle: Bundle) {
        data[tag] = bundle
    }

    /** Returns the Bundle last pushed under this tag and forgets it; null when there is none. */
    fun popData(tag: String): Bundle? = data.remove(tag)

    companion object {
        private const val TAG = "HeavyInstanceStorage"

        /**
         * Finds the manager's storage or adds a new one. The add is committed without waiting
         * (callers run inside the manager's own transactions and state saving), and the new
         * storage is returned at once; null when the manager can take no fragment.
         */
        @JvmStatic
        fun getInstance(fragmentManager: FragmentManager?): HeavyInstanceStorage? {
            fragmentManager ?: return null
            (fragmentManager.findFragmentByTag(TAG) as? HeavyInstanceStorage)?.let { return it }
            return try {
                HeavyInstanceStorage().also {
                    fragmentManager.beginTransaction().add(it, TAG).commitAllowingStateLoss()
                }
            } catch (e: IllegalStateException) {
                null
            }
        }
    }
}
