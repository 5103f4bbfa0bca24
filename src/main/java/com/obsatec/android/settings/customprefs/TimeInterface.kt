package com.obsatec.android.settings.customprefs

/**
 * A preference that holds a time of day in minutes since midnight; the settings screen hands it
 * the stored value with setTime.
 */
interface TimeInterface {
    fun setTime(value: Int)
}
