/*
 * Collects a login and a password and hands them to the enclosing LoginFragment, which runs the
 * sign-in. It also opens that parent's forgot-password dialog and, where registration is off, a
 * request-access dialog. onCreateView builds the views and one validator that requires both fields
 * to be non-empty; onClick routes each tap by button id. The parent is checked with instanceof on
 * every click, so outside a LoginFragment the sign-in and forgot-password buttons do nothing.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.login.LoginModel;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * The returning customer's sign-in inside LoginFragment: login (or phone) and password, handed to
 * the parent's loginStart. Where users cannot sign up, it offers to request access instead.
 */
public class LoginSignInFragment extends BaseAppFragment implements View.OnClickListener {

    private MaterialEditText etLogin;
    private MaterialEditText etPassword;
    private CheckBox chbRememberMe;
    private MaterialEditTextMassValidator mValidator;

    /**
     * The arguments name the screen shown after login, as LoginFragment's do.
     */
    public static LoginSignInFragment newInstance(String fragmentClassName, Bundle argumentForFragment) {
        Bundle args = new Bundle();
        args.putBundle(LoginFragment.BUNDLE, argumentForFragment);
        args.putString(LoginFragment.FRAGMENT, fragmentClassName);
        LoginSignInFragment fragment = new LoginSignInFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_sign_in, container, false);

        etLogin = view.findViewById(R.id.edit_text_login);
        etPassword = view.findViewById(R.id.edit_text_password);
        chbRememberMe = view.findViewById(R.id.check_box_remember_me);

        mValidator = new MaterialEditTextMassValidator();
        // One validator instance, with the shared empty-field message, serves both fields.
        MaterialEditTextMassValidator.EmptyValidator emptyValidator =
                new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty));
        mValidator.add(etLogin, emptyValidator);
        mValidator.add(etPassword, emptyValidator);

        view.findViewById(R.id.button_sign_in).setOnClickListener(this);
        view.findViewById(R.id.buttonForgotPassword).setOnClickListener(this);
        View btnRequestAccess = view.findViewById(R.id.button_request_access);
        btnRequestAccess.setOnClickListener(this);
        // The button shows only when getCanRegister is false: an app closed to sign-ups offers a
        // request for access, and an app open to sign-ups hides the button.
        btnRequestAccess.setVisibility(RealmAppStatus.getInstance().getCanRegister() ? View.GONE : View.VISIBLE);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_sign_in:
                // validate runs before the parent check, so an empty field stops the sign-in even
                // when a LoginFragment parent is present, and nothing is sent.
                if (mValidator.validate() && getParentFragment() instanceof LoginFragment) {
                    KeyboardUtil.hide(v);
                    // The login is trimmed of surrounding spaces, but the password is passed
                    // exactly as typed, so spaces in a password are kept.
                    LoginModel loginModel = new LoginModel(etLogin.getText().toString().trim(), etPassword.getText().toString());
                    ((LoginFragment) getParentFragment()).loginStart(loginModel, chbRememberMe.isChecked());
                }
                break;
            case R.id.buttonForgotPassword:
                if (getParentFragment() instanceof LoginFragment) {
                    ((LoginFragment) getParentFragment()).showForgotPasswordDialog();
                }
                break;
            case R.id.button_request_access:
                // The dialog is shown through this fragment's own fragment manager under the
                // LoginFragment.LOGIN tag.
                new LoginRequestAccessFragment().show(getFragmentManager(), LoginFragment.LOGIN);
                break;
        }
    }
}
