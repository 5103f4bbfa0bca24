/*
 * Shows a dialog with hour and minute wheels for choosing a time of day, given and returned as
 * minutes since midnight. Pressing the button passes the chosen total to the callback and
 * dismisses the dialog.
 */
package com.obsatec.android.activity

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.obsatec.android.R
import com.obsatec.android.view.WheelView
import com.calvotor.common_lib.utils.extensions.baseContext

class TimeDialog {
    companion object {
        /**
         * Nothing is shown, and the callback is never called, when the context is null or its base
         * context is not an `AppActivity`.
         */
        fun show(context: Context?, title: String? = context?.getString(R.string.dialog_select_time), time: Int, resultCallback: (time: Int) -> Unit) {
            (context?.baseContext as? AppActivity)?.let { activity ->
                val builder = AlertDialog.Builder(activity, R.style.BaseTheme_Dialog_Dark)
                builder.setTitle(title)
                val view = LayoutInflater.from(activity).inflate(R.layout.dialog_time, null)
                builder.setView(view)
                // The dialog returned by `show` is kept so the button handler can dismiss it.
                val dialog = builder.show()
                val hoursWheel = view.findViewById<WheelView>(R.id.wheelView1).also { wheelView ->
                    wheelView.maxValue = 23
                    // For example, an input of 605 sets hours to 10 and minutes to 5, and the
                    // button rebuilds 10 * 60 + 5 = 605.
                    wheelView.setValue(time / 60)
                }
                val minutesWheel = view.findViewById<WheelView>(R.id.wheelView2).also {
                    it.maxValue = 59
                    it.setValue(time % 60)
                }
                view.findViewById<Button>(R.id.button1).setOnClickListener {
                    resultCallback.invoke(hoursWheel.value * 60 + minutesWheel.value)
                    dialog.dismiss()
                }
            }
        }
    }
}
