/*
 * Glide calls transform with the size it wants, and Glide's fitCenter builds the result, taking
 * its bitmap from the pool where it can.
 */
package com.lannoren.appmakerstorenative.glide_transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Shows a picture whole, as a logo: scaled to fit inside the view, never cropped.
 */
public class LogoTransformation extends BitmapTransformation {

    public LogoTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.fitCenter(toTransform, pool, outWidth, outHeight);
    }

    @Override
    public String getId() {
        // Glide puts this id in its cache keys, so a change to transform needs a new id to avoid
        // reusing old cached results.
        return "LogoTransformation";
    }
}
