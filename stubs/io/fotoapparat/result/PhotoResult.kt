// Stand-in for the Fotoapparat camera library (io.fotoapparat): the library is not served by the
// registries this build reaches, and there is no camera here. Only what BluCameraView calls.
package io.fotoapparat.result

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import io.fotoapparat.result.transformer.ResolutionTransformer
import kotlin.math.roundToInt

/**
 * A picture of 1600x1200, landscape as a sensor delivers it, scaled by the transformer's factor.
 */
class PhotoResult {
    fun toBitmap(transformer: ResolutionTransformer): PendingResult<BitmapPhoto> {
        val width = (1600 * transformer.scaleFactor).roundToInt()
        val height = (1200 * transformer.scaleFactor).roundToInt()
        return PendingResult(BitmapPhoto(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
    }
}

class PendingResult<T>(private val result: T) {
    /**
     * Hands the result to the callback on the main thread.
     */
    fun whenAvailable(callback: (T?) -> Unit) {
        Handler(Looper.getMainLooper()).post { callback(result) }
    }
}

class BitmapPhoto(val bitmap: Bitmap)
