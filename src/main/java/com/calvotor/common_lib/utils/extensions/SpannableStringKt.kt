package com.calvotor.common_lib.utils.extensions

import android.text.SpannableString
import android.text.Spanned

/**
 * Sets the span from start to end (the end of the text when not given) and returns the same
 * string, so calls chain.
 */
fun SpannableString.addSpan(
    span: Any,
    start: Int,
    end: Int = length,
    flags: Int = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
): SpannableString {
    setSpan(span, start, end, flags)
    return this
}
