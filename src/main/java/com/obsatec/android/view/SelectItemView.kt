/*
 * Shows one line of text as a focusable item: it inflates view_select_item into itself, adds a
 * focus-aware background and 4 dp padding, and bind sets the text of the inflated TextView.
 */
package com.obsatec.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.obsatec.android.R
import com.calvotor.common_lib.utils.extensions.setPaddingDp

class SelectItemView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val textView: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.view_select_item, this, true)
        setBackgroundResource(R.drawable.item_filter_focusable)
        isFocusableInTouchMode = true
        setPaddingDp(4,4,4,4)
        // Must come after the inflate, because textView lives in that inflated layout.
        textView = findViewById(R.id.textView)
    }

    fun bind(text: String) {
        textView.text = text
    }

}
