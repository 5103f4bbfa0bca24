/*
 * Negates a nullable Boolean and keeps null as null.
 */
package com.calvotor.common_lib.utils.extensions

val Boolean?.inverted get() = this?.let { !it }
