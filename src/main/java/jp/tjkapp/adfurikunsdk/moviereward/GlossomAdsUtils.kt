package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

object GlossomAdsUtils {
    /** Decodes an image file's bytes given in base64, or null when they are no image. */
    fun decodeBase64(data: String): Bitmap? {
        // Text that is not valid base64 throws IllegalArgumentException rather than returning
        // null.
        val bytes = Base64.decode(data, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Example: 24 dp at density 2.0 gives 48.0 pixels.
     */
    fun convertDpToPixel(context: Context, dp: Int): Float = dp * context.resources.displayMetrics.density
}
