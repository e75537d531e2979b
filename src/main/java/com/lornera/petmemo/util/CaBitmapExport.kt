/*
 * Renders a short text summary onto a white 1080x640 PNG and saves it to the shared images
 * collection through MediaStore. saveReportPreview draws the bitmap and passes it to saveBitmap.
 * saveBitmap inserts a MediaStore row, then streams the PNG into it. It returns false when the
 * insert or opening the stream yields null.
 */
package com.lornera.petmemo.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

object CaBitmapExport {

    fun saveReportPreview(context: Context, summary: String): Boolean {
        val w = 1080
        val h = 640
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#241F1A")
            textSize = 42f
        }
        // At most 80 characters are drawn as one line at baseline (48, 120), because drawText does
        // not wrap.
        val lines = summary.take(80)
        canvas.drawText(lines, 48f, 120f, paint)
        // The millisecond timestamp gives each save its own file name.
        return saveBitmap(context, bitmap, "ca_report_${System.currentTimeMillis()}.png")
    }

    private fun saveBitmap(context: Context, bitmap: Bitmap, name: String): Boolean {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // RELATIVE_PATH exists only from Android 10 (Q), so older versions omit it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        // use closes the stream after writing. The quality value 100 has no effect for PNG, which
        // is lossless.
        return resolver.openOutputStream(uri)?.use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            true
        } ?: false
    }
}
