/*
 * Null-safe emptiness checks: null counts as empty, so isNotEmpty is false for null, and first()
 * gives null on empty input.
 */
package com.calvotor.common_lib.utils.extensions

fun CharSequence.first(): Char? = if (isEmpty) null else this[0]
val CharSequence?.isEmpty get() = this?.length.let { it == null || it == 0 }
val CharSequence?.isNotEmpty get() = this?.isEmpty?.inverted == true
