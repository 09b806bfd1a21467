/*
 * Converts a bitmap to PNG-encoded bytes and decodes such bytes back into a bitmap, so images can
 * be kept as byte arrays.
 */
package com.dralanor.lazyboard.Helpers.SQLite

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream

object DbBitmapUtility {

    //region GET
    fun getBytes(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument 0 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)
        return stream.toByteArray()
    }

    fun getImage(image: ByteArray): Bitmap {
        return BitmapFactory.decodeByteArray(image, 0, image.size);
    }
    //endregion
}
