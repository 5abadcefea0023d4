package android.support.v4.media.session

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader

/**
 * Gradient helper of the events widget's row icon: a highlighted icon fades from its colour at
 * the top to half its alpha at the bottom; otherwise the icon is returned as it is.
 */
object ImageConverter {
    @JvmStatic
    fun convert(bitmap: Bitmap, highlighted: Boolean): Bitmap {
        if (!highlighted) return bitmap
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        val color = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
        val paint = Paint().apply {
            shader = LinearGradient(
                0f, 0f, 0f, bitmap.height.toFloat(),
                color, (color and 0x00FFFFFF) or (0x80 shl 24),
                Shader.TileMode.CLAMP
            )
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }
        canvas.drawRect(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat(), paint)
        return output
    }
}
