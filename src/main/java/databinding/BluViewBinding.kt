/*
 * Inflates the layout that holds the web view and the camera view and exposes both, typed, using
 * the same order as the camera binding: inflate detached, then add if asked.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.bravinor.R
import com.bravinor.camera.BluCameraView
import com.bravinor.webview.BluWebView

/**
 * View binding of res/layout/blu_view.xml, written by hand: no binding generator runs in this
 * build.
 */
class BluViewBinding private constructor(val root: View) {
    val bluWebView: BluWebView = ViewCompat.requireViewById(root, R.id.bluWebView)
    val bluCameraView: BluCameraView = ViewCompat.requireViewById(root, R.id.bluCameraView)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BluViewBinding {
            // A null parent leaves the root unattached even when attachToParent is true.
            val root = inflater.inflate(R.layout.blu_view, parent, false)
            if (attachToParent) parent?.addView(root)
            return BluViewBinding(root)
        }
    }
}
