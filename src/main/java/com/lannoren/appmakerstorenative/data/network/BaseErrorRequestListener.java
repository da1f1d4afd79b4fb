package com.lannoren.appmakerstorenative.data.network;

import android.content.Context;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.octo.android.robospice.persistence.exception.SpiceException;

/**
 * Shows a failed request's error to the user: the backend's message, or a general one.
 */
public abstract class BaseErrorRequestListener<T> extends AppSpiceManager.ErrorRequestListener<T> {

    private final Context mContext;

    public BaseErrorRequestListener(Context context) {
        mContext = context;
    }

    /**
     * Called first on either outcome (success true or false), e.g. to hide a progress.
     */
    public void onRequestFinished(boolean success) {
    }

    @Override
    public void onRequestSuccess(T result) {
        onRequestFinished(true);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        // Runs before the error is shown, so a progress can be hidden before the toast appears.
        onRequestFinished(false);
        super.onRequestFailure(spiceException);
    }

    @Override
    public void onRequestFailure(int statusCode, ErrorResponse errorResponse) {
        // The backend's own message wins. The general text is shown when the body had no error or
        // no message, a status 0 included.
        if (errorResponse.error != null && errorResponse.error.message != null) {
            Toaster.showError(mContext, errorResponse.error.message);
        } else {
            Toaster.showError(mContext, R.string.error_request_error);
        }
    }

    @Override
    public void onNoNetwork() {
        // Shown for both kinds of no-network failure that the parent listener sorts out.
        Toaster.showError(mContext, R.string.error_no_internet);
    }
}
