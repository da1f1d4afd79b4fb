package com.lannoren.appmakerstorenative.data.entity;

import android.content.Context;
import android.text.TextUtils;

import com.lannoren.appmakerstorenative.utils.Toaster;

import java.util.List;

/**
 * The backend's error body: {"error": {"message": ..., "messages": [...]}}, and for some errors a
 * token.
 */
public class ErrorResponse {

    public Error error;
    public String token;

    public Error getError() {
        return error;
    }

    /**
     * Shows every message of the error, one a line, or its message when it lists none.
     */
    public void showMultilineError(Context context) {
        if (error == null) {
            return;
        }
        // A non-empty messages list wins over message, each entry on its own line. For example,
        // ["A", "B"] shows as "A\nB". A null or empty list falls back to message.
        String text = error.messages == null || error.messages.isEmpty()
                ? error.message : TextUtils.join("\n", error.messages);
        // No toast when neither field gives text.
        if (!TextUtils.isEmpty(text)) {
            Toaster.showLong(context, text);
        }
    }

    public static class Error {
        public String message;
        public List<String> messages;
    }
}
