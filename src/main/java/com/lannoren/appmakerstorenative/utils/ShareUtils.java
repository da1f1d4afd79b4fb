/*
 * Offers plain text to any app that accepts it.
 */
package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.content.Intent;

import com.lannoren.appmakerstorenative.R;

public final class ShareUtils {

    private ShareUtils() {
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // A chooser titled with the share string is shown even when the user has set a default
        // share target.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }
}
