package com.lannoren.appmakerstorenative.data.network;

import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The SpiceManager of the app's screens, running requests in ApiSpiceService unless another
 * service is given.
 */
public class AppSpiceManager extends SpiceManager {

    public AppSpiceManager() {
        // Requests then run in ApiSpiceService.
        this(ApiSpiceService.class);
    }

    public AppSpiceManager(Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);
    }

    /**
     * Splits a failure into no network, or the HTTP status with the backend's error body (an
     * empty one when the body has none).
     */
    public abstract static class ErrorRequestListener<T> implements RequestListener<T> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Throwable cause = spiceException.getCause();
            // Here && binds tighter than ||. The branch is taken when RoboSpice found no network,
            // or when Retrofit failed with an I/O error before any response.
            if (spiceException instanceof NoNetworkException
                    || cause instanceof RetrofitError && ((RetrofitError) cause).getKind() == RetrofitError.Kind.NETWORK) {
                onNoNetwork();
                onRequestFinished(false);
                return;
            }
            // Stays 0 when no HTTP response came, for example after a conversion or an unexpected
            // error.
            int statusCode = 0;
            ErrorResponse errorResponse = null;
            if (cause instanceof RetrofitError) {
                RetrofitError error = (RetrofitError) cause;
                Response response = error.getResponse();
                if (response != null) {
                    statusCode = response.getStatus();
                    try {
                        errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
                    } catch (RuntimeException e) {
                        // Not an error body: the status alone is reported.
                    }
                }
            }
            // Never passes null, so implementations can read errorResponse's fields without a
            // check.
            onRequestFailure(statusCode, errorResponse == null ? new ErrorResponse() : errorResponse);
            // Runs after the failure callback, just as it does after onNoNetwork.
            onRequestFinished(false);
        }

        /** Ends a success; overriders call it first, so onRequestFinished runs before their work. */
        @Override
        public void onRequestSuccess(T result) {
            onRequestFinished(true);
        }

        /** Runs once a request has succeeded or failed. */
        public void onRequestFinished(boolean success) {
        }

        public abstract void onRequestFailure(int statusCode, ErrorResponse errorResponse);

        public abstract void onNoNetwork();
    }
}
