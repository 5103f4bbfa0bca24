/*
 * Formats a byte as two unsigned lowercase hex digits: 10 gives "0a", and -1 gives "ff".
 */
package com.calvotor.common_lib.utils.extensions

val Byte.hex get() = toUByte().toString(16).run {
    var res = this
    while (res.length < 2) {
        res = "0$res"
    }
    res
}
