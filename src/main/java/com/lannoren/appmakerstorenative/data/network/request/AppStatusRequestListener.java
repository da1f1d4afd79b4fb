/*
 * Reacts to a finished app-status request by choosing the first screen. If the status demands
 * protection and no token is stored, a login fragment replaces the container; otherwise the gadget
 * list does. A failed request only shows a short error toast and leaves the current fragment in
 * place.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment;
import com.lannoren.appmakerstorenative.fragments.login.LoginFragment;
import com.lannoren.appmakerstorenative.utils.Toaster;

public final class AppStatusRequestListener extends BaseErrorRequestListener<RealmAppStatus> {

    private Activity mActivity;
    /**
     * Must belong to an activity whose layout contains R.id.container, since both transactions
     * replace that view.
     */
    private FragmentManager fragmentManager;

    public AppStatusRequestListener(Activity context,
                                    FragmentManager fragmentManager) {
        super(context);
        this.mActivity = context;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onRequestFailure(int statusCode, ErrorResponse errorResponse) {
        Toaster.showShort(mActivity, R.string.error_request_error);
    }

    @Override
    public void onRequestSuccess(RealmAppStatus appStatus) {
        String token = UserToken.getStaticToken();
        // TextUtils.isEmpty treats both a null and an empty token as missing, so either one sends
        // a protected app to login.
        if (appStatus.isProtection() && TextUtils.isEmpty(token)) {
            showLoginFragment();
        } else {
            showGadgetListFragment();
        }
    }

    private void showLoginFragment() {
        // commit() applies the replacement asynchronously and throws if the activity has already
        // saved its instance state.
        fragmentManager.beginTransaction()
                .replace(R.id.container, LoginFragment.newInstance(GadgetListFragment.class.getCanonicalName(), null))
                .commit();
    }

    private void showGadgetListFragment() {
        fragmentManager.beginTransaction()
                .replace(R.id.container, GadgetListFragment.Companion.newInstance())
                .commit();
    }

}
