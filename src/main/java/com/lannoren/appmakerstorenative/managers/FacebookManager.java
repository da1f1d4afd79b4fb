package com.lannoren.appmakerstorenative.managers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.lannoren.appmakerstorenative.data.entity.AppCredentials;

import java.util.Arrays;

/**
 * Facebook sign-in through the Facebook SDK, set up with the app id of the app's credentials.
 */
public class FacebookManager {

    private final Activity mActivity;
    private CallbackManager mCallbackManager;
    private AccessTokenTracker mTracker;

    public FacebookManager(Activity activity) {
        mActivity = activity;
        init();
    }

    /**
     * Sets the SDK up once the credentials hold a Facebook app id; without one it does nothing.
     */
    public void init() {
        String appId = AppCredentials.getInstance().facebookAppId;
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        // Set up again when the credentials now name another app than the one the SDK was started
        // with.
        if (!FacebookSdk.isInitialized() || !appId.equals(FacebookSdk.getApplicationId())) {
            FacebookSdk.setApplicationId(appId);
            FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
        }
        // One callback manager is kept across init calls, so results handed in later still reach
        // it.
        if (mCallbackManager == null) {
            mCallbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * Whether the credentials name a Facebook app and the SDK is set up with it.
     */
    public boolean hasActiveAppId() {
        String appId = AppCredentials.getInstance().facebookAppId;
        return !TextUtils.isEmpty(appId) && FacebookSdk.isInitialized() && appId.equals(FacebookSdk.getApplicationId());
    }

    /**
     * Starts the Facebook sign-in from the fragment; the tracker hears of the token it gives.
     */
    public void startTracking(Fragment fragment, AccessTokenTracker tracker) {
        // The previous tracker is stopped, so only the latest one hears of token changes.
        if (mTracker != null && mTracker != tracker) {
            mTracker.stopTracking();
        }
        mTracker = tracker;
        // The email permission is needed for the email field that getUserInfo asks for.
        LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("public_profile", "email"));
    }

    /**
     * Hands a result of the Facebook sign-in screen to the SDK.
     */
    public void deliverActivityResult(int requestCode, int resultCode, Intent data) {
        // Until init has run with an app id, results are dropped.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Loads the signed-in Facebook user's name, email and gender.
     */
    public static void getUserInfo(GraphRequest.GraphJSONObjectCallback callback) {
        // The request uses whatever token is current when it is called.
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), callback);
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,email,gender");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * The signed-in Facebook user's picture.
     */
    public static String getUserPictureURL() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Null when no one is signed in.
        return token == null ? null : "https://graph.facebook.com/" + token.getUserId() + "/picture?type=large";
    }

    public static void logout(Activity activity) {
        // Without the SDK set up there is no Facebook session to end.
        if (FacebookSdk.isInitialized()) {
            LoginManager.getInstance().logOut();
        }
    }
}
