// Stand-in for the Fotoapparat camera library (io.fotoapparat): the library is not served by the
// registries this build reaches, and there is no camera here. Only what BluCameraView calls.
package io.fotoapparat

import android.content.Context
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.view.CameraView

/**
 * A camera with nothing behind it: starting, stopping, switching and configuring do nothing, and
 * every picture is a plain bitmap (see PhotoResult).
 */
@Suppress("UNUSED_PARAMETER")
class Fotoapparat(context: Context, view: CameraView, lensPosition: LensPositionSelector) {
    fun start() {}

    fun stop() {}

    fun updateConfiguration(configuration: UpdateConfiguration) {}

    fun switchTo(lensPosition: LensPositionSelector, cameraConfiguration: CameraConfiguration) {}

    fun autoFocus(): Fotoapparat = this

    fun takePicture(): PhotoResult = PhotoResult()
}
