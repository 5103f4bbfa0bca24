/*
 * A focusable number wheel that shows five stacked labels centred on the current value, by default
 * 0 to 23 and wrapping. setValue stores the target in futureValue, exposed as value, and either
 * redraws at once or animates. During animation setAnimation gets a fractional position, relabels
 * the views when the rounded position changes, and shifts and fades all five views each frame.
 * D-pad up and down step the target, and focus toggles a highlight view.
 */
package com.obsatec.android.view

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.RelativeLayout
import android.widget.TextView
import com.obsatec.android.R
import com.obsatec.android.utils.FloatAnimation
import com.obsatec.android.utils.Utils
import com.calvotor.common_lib.utils.extensions.getDimension
import com.calvotor.common_lib.utils.extensions.setVisible
import kotlin.math.absoluteValue
import kotlin.math.roundToInt

class WheelView: RelativeLayout {

    var minValue = 0
    var maxValue = 0
    var isCycled = false

    /**
     * currentValue is the integer the labels are built around. futureValue is the target, and the
     * two differ while an animation runs.
     */
    private var currentValue = 0
    private var futureValue = 0
    val value: Int get() = futureValue

    private val views: List<TextView>
    private val focusView: View

    private val animation = object : FloatAnimation(0f, 1f) {

        override fun animatorInit(animator: ObjectAnimator) {
            animator.duration = 200
            animator.interpolator = LinearInterpolator()
        }

        override fun setAnimation(value: Float) {
            val nextValue = value.roundToInt()
            if (currentValue != nextValue) {
                currentValue = nextValue
                setViews(nextValue)
            }
            views.forEach { view -> animateView(view, value) }
        }
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): super(context, attrs, defStyleAttr) {
        isFocusable = true
        isFocusableInTouchMode = true
        LayoutInflater.from(context).inflate(R.layout.view_wheel, this, true)

        // Order matters: list indices 0 to 4 map to offsets -2 to +2 from the value in setViews.
        val viewIds = intArrayOf(R.id.topTextView2, R.id.topTextView, R.id.centerTextView, R.id.bottomTextView, R.id.bottomTextView2)
        views = viewIds.map { id -> findViewById<TextView>(id) }
        focusView = findViewById(R.id.focusView)
        maxValue = 23
        isCycled = true
        if (isInEditMode) {
            setValue(5)
        }
        else {
            setValue(0)
        }
    }

    private fun normalize(value: Int): Int {
        return when {
            // Wraps by only one range length. With 0..23 cycled, -1 gives 23 and 24 gives 0;
            // without cycling, out-of-range values clamp to the nearest bound.
            value < minValue -> if (isCycled) value + (maxValue + 1 - minValue) else minValue
            value > maxValue -> if (isCycled) value - (maxValue + 1 - minValue) else maxValue
            else -> value
        }
    }

    fun setValue(value: Int, animated: Boolean = false) {
        val v = normalize(value)
        futureValue = v
        // Example: with currentValue 23, setValue(24, true) normalizes to 0 and animates from 23 +
        // (0 - 24) = -1 to 0.
        if (animated) {
            // A wrap starts one step beyond the other end, so the wheel moves one step, not the
            // whole range back.
            this.animation.start(currentValue + if (isCycled) v - value else 0, v)
        }
        else {
            currentValue = v
            setViews(v)
            views.forEach { view -> animateView(view, v.toFloat()) }
        }
    }

    private fun animateView(view: TextView, value: Float) {
        val index = view.tag as? Int
        if (index != null) {
            // Tags hold unnormalized indices, so diff is the view's distance in steps from the
            // animated position. Each step moves the view by one wheel_height and lowers alpha by
            // 0.5 before minmax is applied.
            val diff = index - value
            view.translationY = diff * context.getDimension(R.dimen.wheel_height)
            view.alpha = Utils.minmax(0f, 1f - diff.absoluteValue * 0.5f, 1f)
        }
    }

    private fun setViews(value: Int) {
        views.forEachIndexed { i, view ->
            val index = value - 2 + i
            // The raw index, not the normalized label, is stored so animateView can place the
            // views correctly across a wrap.
            view.tag = index
            if (isCycled || (index in minValue..maxValue)) {
                view.text = normalize(index).toString()
            }
            else {
                view.text = null
            }
        }
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        focusView.setVisible(gainFocus)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Steps from value, the target, so presses during an animation add up instead of
                // restarting from the displayed number.
                setValue(value - 1, true)
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                setValue(value + 1, true)
                true
            }
            else -> {
                super.onKeyDown(keyCode, event)
            }
        }
    }
}
