/*
 * Login screen that switches between sign-in and sign-up child screens, offers Facebook login and
 * password recovery, and finishes the session once the server accepts a login. The FRAGMENT class
 * name and BUNDLE arguments given to newInstance are passed on to the child screens and, after
 * login, open the next screen in R.id.container. loginStart sends an EndUserLoginRequest. Its
 * LoginUserRequestListener stores the returned token and calls login(), or on failure routes to
 * phone confirmation, sign-up or an error toast. Results from the phone restore and phone
 * confirmation screens come back through onActivityResult and also end in loginStart or login().
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.AppCredentials;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.entity.login.LoginModel;
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.AppCredentialsRequest;
import com.lannoren.appmakerstorenative.data.network.request.CountriesListRequest;
import com.lannoren.appmakerstorenative.data.network.request.EndUserLoginRequest;
import com.lannoren.appmakerstorenative.data.realm.Country;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.managers.FacebookManager;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;
import com.lannoren.appmakerstorenative.utils.CustomAppVerifier;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Login fragment
 * <br>
 * The host Activity may implement {@link LoginListener} to be notified of a successful login.
 */
public class LoginFragment extends BaseAppFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Argument keys: BUNDLE holds the arguments for the screen opened after login and FRAGMENT
     * holds its class name; LOGIN is used as the restore-password dialog tag.
     */
    public final static String BUNDLE = "bundle";

    public static final String FRAGMENT = "fragment";
    public static final String LOGIN = "login";

    /**
     * A callback interface that all activities containing this fragment should
     * implement. This allowing the fragment to notify the host.
     */
    public interface LoginListener {
        /**
         * Called when a user successfully logged in
         */
        void onLoginSuccess();
    }

    /**
     * Created in onCreate, so it exists before onCreateView checks the Facebook app id and before
     * any activity result arrives.
     */
    private FacebookManager mFacebookManager;
    private RadioGroup rgCustomerType;
    private Button btnFBLogin;
    /**
     * Set only by a Facebook login; it is handed to the sign-up screen and, on a 400 reply,
     * decides whether the user is sent to sign-up instead of seeing an error.
     */
    private SocialModel mSocialModel;

    public static LoginFragment newInstance(String fragmentClassName, Bundle argumentForFragment) {
        Bundle args = new Bundle();
        args.putBundle(BUNDLE, argumentForFragment);
        args.putString(FRAGMENT, fragmentClassName);
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFacebookManager = new FacebookManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        ActionBarUtils.show(getActivity(), false);

        btnFBLogin = (Button) view.findViewById(R.id.facebook_button);
        btnFBLogin.setOnClickListener(this);

        rgCustomerType = (RadioGroup) view.findViewById(R.id.rgCustomerType);
        rgCustomerType.setOnCheckedChangeListener(this);

        RadioButton bNewCustomer = (RadioButton) view.findViewById(R.id.rbNewCustomer);
        RadioButton bSignIn = (RadioButton) view.findViewById(R.id.rbReturningCustomer);

        initRadioButton(bNewCustomer, true);
        initRadioButton(bSignIn, false);

        // check if it is first open activity
        if (savedInstanceState == null) {
            // The listener is already attached, so this call fires onCheckedChanged and opens the
            // sign-in child; on recreation the child fragment manager restores the previous child,
            // so nothing is checked here.
            bSignIn.setChecked(true);
        }

        // Hide customer type selection when registration is disabled in protected mode
        RealmAppStatus appStatusRealm = RealmAppStatus.getInstance();
        if (!appStatusRealm.getCanRegister() && appStatusRealm.isProtection()) {
            rgCustomerType.setVisibility(View.GONE);
        } else {
            // The Facebook button is only considered when the customer type selection is shown.
            checkFBContainerVisibility();
        }

        // fetch countries in background
        fetchCountries();

        return view;
    }

    private void fetchCountries() {
        getSpiceManager().execute(new CountriesListRequest(), new RequestListener<Country.CountryList>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            @Override
            public void onRequestSuccess(Country.CountryList countries) {
            }
        });
    }

    public void showForgotPasswordDialog() {
        RealmAppStatus appStatusRealm = RealmAppStatus.getInstance();
        // Phone recovery needs both the SMS renewal flag and the isWeGou check, otherwise the
        // email dialog is shown; 51 is the request code matched in onActivityResult.
        if (appStatusRealm.isRenewPasswordBySms() && CustomAppVerifier.Companion.isWeGou()) {
            RestorePasswordByPhoneFragment.startInActivityForResult(this, 51);
        } else {
            RestorePasswordByEmailFragment.newInstance().show(getFragmentManager(), LoginFragment.LOGIN);
        }
    }

    /**
     * Styles the RadioButton with a rounded, state-dependent background.
     *
     * @param radioButton Instance of RadioButton that must be initialized.
     * @param isTopButton if value equals true <code>radioButton</code> is 'New customer'
     *                    button, otherwise it is 'Returning customer' button.
     */
    private void initRadioButton(RadioButton radioButton, boolean isTopButton) {
        AppContentSettings settings = AppContentSettings.getInstance();
        float radius = getResources().getDimension(R.dimen.rounded_button_corner);
        // RoundRectShape takes x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so the top button rounds its upper corners and the bottom one its
        // lower corners, and the two read as one joined control.
        float[] outerRadius = isTopButton ? new float[]{radius, radius, radius, radius, 0, 0, 0, 0} :
                new float[]{0, 0, 0, 0, radius, radius, radius, radius};

        RoundRectShape shape = new RoundRectShape(outerRadius, null, null);

        ShapeDrawable drawable_ac = new ShapeDrawable(shape);
        drawable_ac.getPaint().setColor(settings.getSecondaryBackgroundColor());

        ShapeDrawable drawable_n = new ShapeDrawable(shape);
        drawable_n.getPaint().setColor(settings.getBackgroundColor());

        ShapeDrawable drawable_p = new ShapeDrawable(shape);
        drawable_p.getPaint().setColor(settings.getSecondaryBackgroundColor());

        int itemMargin = getResources().getDimensionPixelSize(R.dimen.one_dp);

        // Each state stacks a shape inset by one_dp over a full shape in the secondary colour,
        // which leaves a thin secondary-coloured border; the default state is filled with the
        // background colour, and the pressed and checked states are filled with the secondary
        // colour.
        InsetDrawable passiveDrawable = new InsetDrawable(drawable_n, itemMargin);
        InsetDrawable pressedDrawable = new InsetDrawable(drawable_p, itemMargin);

        LayerDrawable passive = new LayerDrawable(new Drawable[]{drawable_ac, passiveDrawable});
        LayerDrawable pressed = new LayerDrawable(new Drawable[]{drawable_ac, pressedDrawable});

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{android.R.attr.state_checked}, pressed);
        // StateListDrawable uses the first matching entry, and the empty state set matches
        // anything, so it must stay last or it would hide the pressed and checked looks.
        states.addState(new int[]{}, passive);
        radioButton.setBackground(states);

        int margin_h = getResources().getDimensionPixelSize(R.dimen.default_margin_small);
        int margin_v = getResources().getDimensionPixelSize(R.dimen.default_margin_medium);
        radioButton.setPadding(margin_h, margin_v, margin_h, margin_v);

        // The text colour follows the theme's brightness so that it contrasts with the background
        // fill.
        if (settings.isLight()) {
            radioButton.setTextColor(Color.BLACK);
        } else {
            radioButton.setTextColor(Color.WHITE);
        }
    }

    private void checkFBContainerVisibility() {
        // Without an app id the credentials are fetched first, and the button is shown only if
        // mFacebookManager.init() then yields one; a failed fetch leaves the button as the layout
        // set it.
        if (mFacebookManager.hasActiveAppId()) {
            btnFBLogin.setVisibility(View.VISIBLE);
        } else {
            getSpiceManager().execute(new AppCredentialsRequest(), new RequestListener<AppCredentials>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                }

                @Override
                public void onRequestSuccess(AppCredentials appCredentials) {
                    // The reply can arrive after the view is gone or the fragment is detached, so
                    // both are checked before the button is touched.
                    if (btnFBLogin != null && isAdded()) {
                        mFacebookManager.init();
                        if (mFacebookManager.hasActiveAppId()) {
                            btnFBLogin.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mFacebookManager != null) {
            // Every result is offered to the Facebook manager before this fragment's own request
            // codes are checked.
            mFacebookManager.deliverActivityResult(requestCode, resultCode, data);
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 51:
                    // Request code 51 comes from showForgotPasswordDialog: the restore screen
                    // returns the phone and the new password, which are used to sign in at once
                    // with the user remembered.
                    String phone = data.getStringExtra(RestorePasswordByPhoneFragment.EXTRA_PHONE);
                    String password = data.getStringExtra(RestorePasswordByPhoneFragment.EXTRA_PASSWORD);
                    LoginModel loginModel = new LoginModel(phone, password);
                    loginStart(loginModel, true);
                    break;
                case PhoneConfirmFragment.REQUEST_CODE:
                    // Phone confirmation is started on a 422 reply after the token has already
                    // been saved, so a confirmed result only needs login() and no new request.
                    login();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.facebook_button:
                loginWithFacebook();
                break;
            default:
                break;
        }
    }

    private void loginWithFacebook() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // With no current token, a tracker waits for one to appear, logs in with it and stops
        // tracking, so later token changes do not log in again.
        if (accessToken != null) {
            loginWithFacebook(accessToken);
        } else {
            mFacebookManager.startTracking(this, new AccessTokenTracker() {
                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                    if (currentAccessToken != null) {
                        loginWithFacebook(currentAccessToken);
                        stopTracking();
                    }
                }
            });
        }
    }

    private void loginWithFacebook(AccessToken token) {
        Log.d("FacebookManager", "onCurrentAccessTokenChanged");
        // Keeping the social model lets a 400 reply open sign-up with these Facebook details.
        mSocialModel = new SocialModel("facebook", token.getUserId(), token.getToken());
        LoginModel loginModel = new LoginModel(mSocialModel);
        loginStart(loginModel, true);
    }

    /**
     * Start login request.
     *
     * @param loginModel model with parameters that need for server
     */
    public void loginStart(LoginModel loginModel, boolean rememberUser) {
        // No activity means the fragment is detached; both the request and the listener need the
        // activity.
        if (getActivity() == null) {
            return;
        }

        startProgress();

        EndUserLoginRequest requestLogin = new EndUserLoginRequest(getActivity(), loginModel);
        // rememberUser travels with the listener and later decides how the returned token is
        // stored.
        getSpiceManager().execute(requestLogin, new LoginUserRequestListener(getActivity(), rememberUser));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // The arguments are read on each change, so both children get the same next-screen class
        // name and bundle.
        String fragmentClassName = getArguments().getString(FRAGMENT);
        Bundle argumentForFragment = getArguments().getBundle(BUNDLE);

        switch (checkedId) {
            case R.id.rbNewCustomer:
                openSignUpFragment();
                break;
            case R.id.rbReturningCustomer:
                LoginSignInFragment fragment = LoginSignInFragment.newInstance(fragmentClassName, argumentForFragment);
                openChildFragment(fragment);
                break;
        }
    }

    private void openSignUpFragment() {
        LoginSignUpFragment fragment = LoginSignUpFragment.newInstance(
                getArguments().getString(FRAGMENT),
                getArguments().getBundle(BUNDLE),
                mSocialModel);
        openChildFragment(fragment);
    }

    private void openChildFragment(Fragment fragment) {
        // replace keeps at most one child in flContainer, so switching the radio buttons swaps
        // sign-in and sign-up instead of stacking them.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.flContainer, fragment)
                .commit();
    }

    private class LoginUserRequestListener extends BaseErrorRequestListener<RealmUser> {
        private static final int CODE_RESPONSE_BAD_REQUEST = 400;
        private boolean mRememberUser;

        LoginUserRequestListener(Activity activity, boolean rememberUser) {
            super(activity);
            mRememberUser = rememberUser;
        }

        @Override
        public void onRequestFinished(boolean success) {
            stopProgress(false);
        }

        @Override
        public void onRequestFailure(int responseCode, ErrorResponse error) {
            // Progress is stopped here as well as in onRequestFinished, and the work below is
            // skipped when the fragment is no longer added.
            stopProgress(false);

            if (isAdded()) {
                // On a 422 reply that carries a token, the token is saved and phone confirmation
                // is started; its OK result continues in onActivityResult.
                if (422 == responseCode && !TextUtils.isEmpty(error.token)) {
                    UserToken.saveUserToken(error.token);
                    PhoneConfirmFragment.startInActivityForResult(LoginFragment.this);
                } else if (CODE_RESPONSE_BAD_REQUEST == responseCode) {
                    // A 400 reply after a Facebook login, when registration is allowed, moves the
                    // user to sign-up; any other 400 means wrong credentials.
                    if (mSocialModel != null && RealmAppStatus.getInstance().getCanRegister()) {
                        // RadioGroup.check does nothing when the id is already checked, so that
                        // case calls openSignUpFragment directly; otherwise check() fires
                        // onCheckedChanged, which opens sign-up.
                        if (rgCustomerType.getCheckedRadioButtonId() == R.id.rbNewCustomer) {
                            openSignUpFragment();
                        } else {
                            rgCustomerType.check(R.id.rbNewCustomer);
                        }
                    } else {
                        Toaster.showShort(getActivity(), R.string.login_password_is_incorrect);
                    }

                } else {
                    super.onRequestFailure(responseCode, error);
                }
            }
        }

        @Override
        public void onRequestSuccess(RealmUser realmUser) {
            super.onRequestSuccess(realmUser);

            String token = realmUser.getToken();

            // Remembered logins go through saveUserToken; all others only set the token with
            // setStaticToken.
            if (mRememberUser) {
                UserToken.saveUserToken(token);
            } else {
                UserToken.setStaticToken(token);
            }

            login();
        }

    }

    private void login() {
        final FragmentActivity activity = getActivity();
        // The login screen hid the action bar; the screen shown after it has it again.
        ActionBarUtils.show(activity, true);

        // refresh user info and other
        final LoginUpdateUserInfo updateUserInfo = new LoginUpdateUserInfo(getActivity(), getSpiceManager());
        updateUserInfo.updateUserFromServer();

        Bundle argumentForNextFragment = getArguments().getBundle(BUNDLE);
        String fragmentClassName = getArguments().getString(FRAGMENT);

        // Without a class name in the arguments no next screen is opened, and only the host
        // callback below runs.
        if (fragmentClassName != null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, Fragment.instantiate(activity, fragmentClassName, argumentForNextFragment))
                    .commit();
        }

        if (activity instanceof LoginListener) {
            ((LoginListener) activity).onLoginSuccess();
        }
    }
}
