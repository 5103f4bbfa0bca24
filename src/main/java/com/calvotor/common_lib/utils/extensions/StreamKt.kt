package com.calvotor.common_lib.utils.extensions

import java.io.InputStream
import java.io.OutputStream

/**
 * Copies the rest of the input into this stream, closing neither. Returns the bytes copied.
 */
fun OutputStream.write(input: InputStream): Long = input.copyTo(this)
