/*
 * Fetches a fresh captcha by calling the API's getCaptcha with the session token stored for this
 * installation, and returns the parsed Captcha.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.data.entity.Captcha;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitSpiceRequest;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;

/**
 * Asks the backend for a new captcha for this installation's session.
 */
public class CaptchaRequest extends BaseRetrofitSpiceRequest<Captcha> {

    public CaptchaRequest(Context context) {
        super(Captcha.class);
    }

    @Override
    public Captcha loadDataFromNetwork() throws Exception {
        // The token is read when the request runs, not when it is built, and the retry policy is
        // left as inherited.
        return getService().getCaptcha(SessionToken.getSessionToken());
    }
}
