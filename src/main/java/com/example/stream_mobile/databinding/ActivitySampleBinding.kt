package com.example.stream_mobile.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import com.bravinor.BluView
import com.example.stream_mobile.R

/**
 * View binding of res/layout/activity_sample.xml, written by hand: no binding generator runs in
 * this build.
 */
class ActivitySampleBinding private constructor(val root: View) {
    val bluView: BluView = ViewCompat.requireViewById(root, R.id.bluView)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySampleBinding =
            ActivitySampleBinding(inflater.inflate(R.layout.activity_sample, null, false))
    }
}
