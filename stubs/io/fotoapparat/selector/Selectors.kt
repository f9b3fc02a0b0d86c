// Stand-in for the Fotoapparat camera library (io.fotoapparat): the library is not served by the
// registries this build reaches, and there is no camera here. Only what BluCameraView calls.
package io.fotoapparat.selector

enum class LensPositionSelector { BACK, FRONT }

enum class FlashSelector { TORCH, OFF }

/**
 * The stand-in camera has a single resolution, so every resolution selector picks it.
 */
class ResolutionSelector

fun back() = LensPositionSelector.BACK

fun front() = LensPositionSelector.FRONT

fun torch() = FlashSelector.TORCH

fun off() = FlashSelector.OFF

fun highestResolution() = ResolutionSelector()

fun wideRatio(selector: ResolutionSelector) = selector

fun standardRatio(selector: ResolutionSelector) = selector

fun firstAvailable(vararg selectors: ResolutionSelector) = selectors.first()
