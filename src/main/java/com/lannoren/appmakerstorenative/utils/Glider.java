/*
 * Starts a Glide request that loads a url or a file into the view. One variant also shows a
 * placeholder resource while the picture loads.
 */
package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Loads pictures into views with Glide.
 */
public final class Glider {

    private Glider() {
    }

    /**
     * With a null context nothing is started, and the view keeps what it already shows.
     */
    public static void show(Context context, String url, ImageView imageView) {
        if (context != null) {
            Glide.with(context).load(url).into(imageView);
        }
    }

    public static void show(Context context, File file, ImageView imageView) {
        if (context != null) {
            Glide.with(context).load(file).into(imageView);
        }
    }

    public static void showWithPlaceholder(Context context, String url, ImageView imageView, int placeholder) {
        if (context != null) {
            Glide.with(context).load(url).placeholder(placeholder).into(imageView);
        }
    }
}
