// Stand-in for the Fotoapparat camera library (io.fotoapparat): the library is not served by the
// registries this build reaches, and there is no camera here. Only what BluCameraView calls.
package io.fotoapparat.result.transformer

class ResolutionTransformer(val scaleFactor: Float)

fun scaled(scaleFactor: Float) = ResolutionTransformer(scaleFactor)
