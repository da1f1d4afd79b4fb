/*
 * Opens the image at url in ZoomImageViewerFragment, started from the given activity; the clicked
 * view plays no part.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.app.Activity
import android.view.View

import com.lannoren.appmakerstorenative.fragments.ZoomImageViewerFragment

/**
 * Opens the picture in the zoom viewer.
 */
class PhotoClickListener(private val context: Activity, private val url: String) : View.OnClickListener {

    override fun onClick(v: View?) {
        ZoomImageViewerFragment.start(context, url)
    }
}
