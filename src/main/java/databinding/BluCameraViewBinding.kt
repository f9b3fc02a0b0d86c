/*
 * Inflates the camera screen layout and looks up each of its child views once, so callers get
 * typed, non-null references to them. inflate always inflates detached and only afterwards adds
 * the root to the parent when asked, so root is the layout's own root either way.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.bravinor.R
import com.bravinor.camera.BluFrameView
import io.fotoapparat.view.CameraView

/**
 * View binding of res/layout/blu_camera_view.xml, written by hand: no binding generator runs in
 * this build.
 */
class BluCameraViewBinding private constructor(val root: View) {
    /**
     * requireViewById throws IllegalArgumentException when no view under root has the id, so a
     * layout missing any of these views fails when the binding is built rather than on first use.
     */
    val previewCamera: CameraView = ViewCompat.requireViewById(root, R.id.previewCamera)
    val frameView: BluFrameView = ViewCompat.requireViewById(root, R.id.frameView)
    val titleText: TextView = ViewCompat.requireViewById(root, R.id.titleText)
    val hintText: TextView = ViewCompat.requireViewById(root, R.id.hintText)
    val shutterButton: View = ViewCompat.requireViewById(root, R.id.shutterButton)
    val switchCameraButton: View = ViewCompat.requireViewById(root, R.id.switchCameraButton)
    val flashButton: View = ViewCompat.requireViewById(root, R.id.flashButton)
    val processingView: View = ViewCompat.requireViewById(root, R.id.processingView)
    val retryButton: Button = ViewCompat.requireViewById(root, R.id.retryButton)
    val confirmButton: Button = ViewCompat.requireViewById(root, R.id.confirmButton)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BluCameraViewBinding {
            // With attachToRoot false, inflate returns the layout's own root instead of the
            // parent, and still gives it layout params from a non-null parent. The add below
            // happens only when attachToParent is true and parent is not null.
            val root = inflater.inflate(R.layout.blu_camera_view, parent, false)
            if (attachToParent) parent?.addView(root)
            return BluCameraViewBinding(root)
        }
    }
}
