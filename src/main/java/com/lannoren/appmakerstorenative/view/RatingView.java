package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.lannoren.appmakerstorenative.R;

/**
 * Five stars in a row, the first round(rating) of them lit and the others faded. The star is the
 * gadget's rating picture when it has one, else the app's own.
 */
public class RatingView extends LinearLayout {

    private static final int STARS = 5;
    /**
     * Alpha of the stars that are not lit.
     */
    private static final float FADED = 0.25f;

    private float rating;

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RatingView(Context context, int starSize, float rating) {
        super(context);
        init();
        // setHeight works on the five children that init adds, so init must come first.
        setHeight(starSize);
        setRating(rating);
    }

    private void init() {
        setOrientation(HORIZONTAL);
        for (int i = 0; i < STARS; i++) {
            ImageView star = new ImageView(getContext());
            star.setScaleType(ImageView.ScaleType.FIT_CENTER);
            star.setImageResource(R.drawable.ic_rating_star);
            addView(star);
        }
    }

    /** The size of each star, in pixels. */
    public void setHeight(int height) {
        for (int i = 0; i < STARS; i++) {
            // Replaces each star's layout params, so width and height both become the given number
            // of pixels.
            getChildAt(i).setLayoutParams(new LayoutParams(height, height));
        }
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
        // Math.round rounds halves up: 3.5 lights four stars, 3.49 three. A rating above 5 lights
        // all five, one below 0.5 none.
        int lit = Math.round(rating);
        for (int i = 0; i < STARS; i++) {
            getChildAt(i).setAlpha(i < lit ? 1f : FADED);
        }
    }

    /** Shows the star picture at the url; an empty url keeps the app's star. */
    public void loadImage(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        for (int i = 0; i < STARS; i++) {
            // One request per star, each loading the same picture.
            Glide.with(getContext()).load(url).into((ImageView) getChildAt(i));
        }
    }
}
