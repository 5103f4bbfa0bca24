/*
 * Decodes an image file off the main thread, turns it upright according to its EXIF orientation,
 * and delivers the bitmap on the main thread. rotateBitmap can also be used on its own.
 */
package com.calvotor.common_lib.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ImageUtils {

    fun loadBitmapFromFile(fileName: String, onResult: (Bitmap?) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            // A file that fails to decode, or EXIF data that cannot be read, gives a null result
            // here instead of an exception.
            val bitmap = runCatching {
                val decoded = BitmapFactory.decodeFile(fileName)
                when (getImageOrientation(fileName)) {
                    ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(decoded, 180)
                    // Angles are passed negated because rotateBitmap negates them again: -270
                    // becomes postRotate(270f) and -90 becomes postRotate(90f).
                    ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(decoded, -270)
                    ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(decoded, -90)
                    else -> decoded
                }
            }.getOrNull()
            // The callback is posted to the main looper, so onResult always runs on the main
            // thread, even when the result is null.
            Handler(Looper.getMainLooper()).post { onResult(bitmap) }
        }
    }

    private fun getImageOrientation(fileName: String): Int {
        val exif = ExifInterface(fileName)
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
    }

    fun rotateBitmap(source: Bitmap, angle: Int): Bitmap {
        if (angle == 0) return source
        // The region is always the whole source; the matrix swaps the sides for 90 and 270.
        val matrix = Matrix()
        matrix.postRotate(-angle.toFloat())
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }
}
