/*
 * Each public method wraps its argument in an implicit intent and passes it to start. start
 * launches the intent, and if no installed app can handle it, the user sees an error toast instead
 * of the app crashing.
 */
package com.lannoren.appmakerstorenative.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lannoren.appmakerstorenative.R;

/**
 * Hands a link, an address or a number to the app of the device that handles it.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    public static void openLink(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void sendEmail(Context context, String email) {
        // ACTION_SENDTO with a mailto URI offers only apps that handle mail addresses.
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)));
    }

    public static void callPhone(Context context, String phone) {
        // ACTION_DIAL only fills in the dialer, and the user still places the call.
        start(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
    }

    public static void sendSms(Context context, String phone, String text) {
        // sms_body is the extra that messaging apps read as the prefilled message text.
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null)).putExtra("sms_body", text));
    }

    private static void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.showError(context, R.string.error_no_app_for_action);
        }
    }
}
