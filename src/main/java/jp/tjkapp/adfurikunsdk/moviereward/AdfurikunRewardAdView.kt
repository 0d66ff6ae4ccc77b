/*
 * Shows an ad image, reading the whole stream into memory for ImageDecoder. An animated result is
 * started and a still one just shown. destroy stops any animation and clears the image.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.widget.ImageView
import java.io.InputStream
import java.nio.ByteBuffer

/** The view that shows one image or animated GIF ad. */
class AdfurikunRewardAdView(context: Context) : ImageView(context) {
    fun playGifImage(inputStream: InputStream) {
        val drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(inputStream.readBytes())))
        setImageDrawable(drawable)
        (drawable as? AnimatedImageDrawable)?.start()
    }

    fun destroy() {
        (drawable as? AnimatedImageDrawable)?.stop()
        setImageDrawable(null)
    }
}
