package com.bravinor.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import com.bravinor.R
import com.bravinor.webview.BluPartialWebView

/**
 * View binding of res/layout/partial_layout.xml, written by hand: no binding generator runs in
 * this build. The layout's root is the web view itself.
 */
class PartialLayoutBinding private constructor(val root: BluPartialWebView) {
    val apSdkBluView: BluPartialWebView = root

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PartialLayoutBinding {
            val root = inflater.inflate(R.layout.partial_layout, parent, false) as BluPartialWebView
            if (attachToParent) parent?.addView(root)
            return PartialLayoutBinding(root)
        }
    }
}
