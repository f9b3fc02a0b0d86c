// Stand-in for the Fotoapparat camera library (io.fotoapparat): the library is not served by the
// registries this build reaches, and there is no camera here. Only what BluCameraView calls.
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The preview view the camera layout declares; it shows nothing.
 */
class CameraView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
