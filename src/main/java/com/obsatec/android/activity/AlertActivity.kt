package com.obsatec.android.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obsatec.android.R
import com.obsatec.android.utils.OnSingleClickListener
import com.calvotor.common_lib.utils.extensions.setVisible

/**
 * The app's choice dialog, a small activity over the current screen: a title, an optional message
 * and one row per choice, the preselected one focused. Choosing a row closes it and hands the
 * row's index to the callback; back closes it without a call.
 */
class AlertActivity : AppActivity() {

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_MESSAGE = "message"
        private const val EXTRA_CHOICES = "choices"
        private const val EXTRA_SELECTED_INDEX = "selectedIndex"
        private const val EXTRA_CALLBACK_KEY = "callbackKey"

        /** Callbacks of the open dialogs, by the key their intent carries. */
        private val callbacks = HashMap<Int, (Int) -> Unit>()
        private var nextCallbackKey = 1

        /**
         * Shows the choices with the one at selectedIndex preselected (none when it is out of
         * range, -1 say); callback gets the chosen index.
         */
        @JvmStatic
        fun show(
            context: Context?,
            title: String?,
            message: String?,
            choices: List<String?>,
            selectedIndex: Int = -1,
            callback: (Int) -> Unit
        ) {
            context ?: return
            val key = nextCallbackKey++
            callbacks[key] = callback
            val intent = Intent(context, AlertActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_MESSAGE, message)
                putStringArrayListExtra(EXTRA_CHOICES, ArrayList(choices.map { it ?: "" }))
                putExtra(EXTRA_SELECTED_INDEX, selectedIndex)
                putExtra(EXTRA_CALLBACK_KEY, key)
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(intent)
            } catch (e: Throwable) {
                callbacks.remove(key)
            }
        }
    }

    private var callbackKey = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.ShellAlertTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert)

        callbackKey = intent.getIntExtra(EXTRA_CALLBACK_KEY, 0)
        val title = intent.getStringExtra(EXTRA_TITLE)
        val message = intent.getStringExtra(EXTRA_MESSAGE)
        val choices = intent.getStringArrayListExtra(EXTRA_CHOICES) ?: arrayListOf()
        val selectedIndex = intent.getIntExtra(EXTRA_SELECTED_INDEX, -1)

        findViewById<TextView>(R.id.alertTitleTextView).apply {
            text = title
            setVisible(!title.isNullOrEmpty())
        }
        findViewById<TextView>(R.id.alertMessageTextView).apply {
            text = message
            setVisible(!message.isNullOrEmpty())
        }

        val choicesLayout = findViewById<LinearLayout>(R.id.alertChoicesLayout)
        val inflater = LayoutInflater.from(this)
        choices.forEachIndexed { index, choice ->
            val row = inflater.inflate(R.layout.item_alert_choice, choicesLayout, false) as TextView
            row.text = choice
            row.isSelected = index == selectedIndex
            row.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    choose(index)
                }
            })
            choicesLayout.addView(row)
        }
        // The preselected row takes focus, else the first one.
        (choicesLayout.getChildAt(selectedIndex) ?: choicesLayout.getChildAt(0))?.requestFocus()
    }

    private fun choose(index: Int) {
        val callback = callbacks.remove(callbackKey)
        finish()
        callback?.invoke(index)
    }

    override fun onDestroy() {
        // Closed without a choice: the callback is dropped.
        if (isFinishing) callbacks.remove(callbackKey)
        super.onDestroy()
    }
}
