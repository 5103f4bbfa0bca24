/*
 * Stores a time of day as minutes since midnight and lets the user pick it through TimeDialog on
 * click. Both the dialog callback and setTime persist the value and call notifyChanged, which
 * redraws the locale-formatted summary.
 */
package com.obsatec.android.settings.customprefs

import android.content.Context
import android.text.format.DateFormat
import android.util.AttributeSet
import androidx.preference.Preference
import com.obsatec.android.activity.TimeDialog
import java.util.Date

class TimePreferenceTV @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0)
    : Preference(context, attrs, defStyleAttr, defStyleRes), TimeInterface {

    private var _time = 0

    override fun onClick() {
        TimeDialog.show(context, null, _time) { time ->
            _time = time
            persistInt(_time)
            notifyChanged()
        }
    }

    /**
     * Example: 450 splits into hour 7 and minute 30. Only the time part of this Date is formatted.
     */
    override fun getSummary() = DateFormat.getTimeFormat(context).format(Date(0, 0, 0, _time / 60, _time % 60))

    override fun setTime(value: Int) {
        _time = value
        persistInt(_time)
        notifyChanged()
    }
}
