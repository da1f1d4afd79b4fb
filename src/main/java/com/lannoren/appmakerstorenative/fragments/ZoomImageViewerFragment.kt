/*
 * Displays one image at full resolution in a pinch-zoom view, hosted in its own themed activity.
 * start packs the URL into a bundle and launches ThemedActivity with this class's name.
 * onViewCreated finds the views and has Glide load the URL as a bitmap into the zoom view. The
 * request listener hides the progress bar when loading ends, and also shows a toast on failure.
 */
package com.lannoren.appmakerstorenative.fragments

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.ThemedActivity
import com.lannoren.appmakerstorenative.utils.Toaster
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import it.sephiroth.android.library.imagezoom.ImageViewTouch

class ZoomImageViewerFragment : BaseAppFragment() {
    companion object {
        private val ARG_IMAGE_URL = "arg_image_url"

        fun start(context: Context, imageUrl: String) {
            val bundle = Bundle()
            bundle.putString(ARG_IMAGE_URL, imageUrl)
            context.startActivity(ThemedActivity.getStartIntent(context, ZoomImageViewerFragment::class.java.name, bundle))
        }
    }

    private lateinit var progressBar: ProgressBar

    override fun onCreateView(inflater: LayoutInflater?,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater?.inflate(R.layout.activity_zoom_image_viewer, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val imageUrl = arguments.getString(ARG_IMAGE_URL)
        val touch = view!!.findViewById<ImageViewTouch>(R.id.ivPicture)
        progressBar = view.findViewById<ProgressBar>(R.id.progressBar)

        Glide.with(this)
                .load(imageUrl)
                .asBitmap()
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .listener(mRequestListener)
                .into(touch)
    }

    /**
     * The listener exists from construction, but its callbacks only run after onViewCreated has
     * assigned progressBar.
     */
    private val mRequestListener = object : RequestListener<String, Bitmap> {
        override fun onException(e: Exception?, model: String?,
                                 target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
            Toaster.showLong(activity, R.string.error_request_error)
            progressBar.visibility = View.GONE
            // Returning false in both callbacks lets Glide carry on with its own handling of the
            // result.
            return false
        }

        override fun onResourceReady(resource: Bitmap, model: String,
                                     target: Target<Bitmap>, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
            progressBar.visibility = View.GONE
            return false
        }
    }
}
