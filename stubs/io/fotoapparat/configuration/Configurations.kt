// Stand-in for the Fotoapparat camera library (io.fotoapparat): the library is not served by the
// registries this build reaches, and there is no camera here. Only what BluCameraView calls.
package io.fotoapparat.configuration

import io.fotoapparat.selector.FlashSelector
import io.fotoapparat.selector.ResolutionSelector

@Suppress("UNUSED_PARAMETER")
class CameraConfiguration(previewResolution: ResolutionSelector, pictureResolution: ResolutionSelector)

@Suppress("UNUSED_PARAMETER")
class UpdateConfiguration(flashMode: FlashSelector?)
