/*
 * Runs phone-based password recovery in two steps on one screen. startInActivityForResult hosts it
 * in a GadgetActivity under the caller's own request code. The send button validates the phone and
 * asks the backend to text a new password. After that the password field and sign-in button are
 * made visible. The sign-in button validates both fields and finishes with RESULT_OK, carrying the
 * phone and the typed password. onClick shares one validator setup between both buttons and
 * branches on the button id.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.ForgotPasswordRequest;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Password renewal by SMS: the backend sends a new password to the phone given here; the user
 * types it in, and the screen returns the phone and that password ("extra_phone",
 * "extra_password") to sign in with.
 */
public class RestorePasswordByPhoneFragment extends BaseAppFragment implements View.OnClickListener {

    public static final String EXTRA_PHONE = "extra_phone";
    public static final String EXTRA_PASSWORD = "extra_password";

    private MaterialEditText etPhone;
    private MaterialEditText etPassword;
    private View btnSend;
    private View btnLogin;

    public static void startInActivityForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(GadgetActivity.Companion.getStartIntent(fragment.getActivity(),
                RestorePasswordByPhoneFragment.class.getName(), new Bundle()), requestCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restore_password_by_phone, container, false);
        etPhone = view.findViewById(R.id.edit_text_phone);
        etPassword = view.findViewById(R.id.edit_text_password);
        btnSend = view.findViewById(R.id.button_send);
        btnLogin = view.findViewById(R.id.button_sign_in);
        btnSend.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        MaterialEditTextMassValidator validator = new MaterialEditTextMassValidator();
        MaterialEditTextMassValidator.EmptyValidator emptyValidator =
                new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty));
        validator.add(etPhone, emptyValidator);
        // Only sign-in needs the password. Sending needs just the phone, so an empty password
        // field never blocks a send.
        if (v.getId() == R.id.button_sign_in) {
            validator.add(etPassword, emptyValidator);
        }
        if (!validator.validate()) {
            return;
        }
        KeyboardUtil.hide(v);
        // The phone is trimmed in both steps; for example, " 555 " is used as "555" for the SMS
        // request and in the returned extra alike.
        String phone = etPhone.getText().toString().trim();
        if (v.getId() == R.id.button_send) {
            sendPhone(phone);
        } else {
            Intent data = new Intent()
                    .putExtra(EXTRA_PHONE, phone)
                    .putExtra(EXTRA_PASSWORD, etPassword.getText().toString());
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    private void sendPhone(String phone) {
        // The button stays disabled until the request finishes, so repeated taps do not send
        // several SMS requests.
        btnSend.setEnabled(false);
        getSpiceManager().execute(new ForgotPasswordRequest(ForgotPasswordRequest.TYPE_PHONE, phone),
                new BaseErrorRequestListener<Void>(getActivity()) {
                    @Override
                    public void onRequestSuccess(Void result) {
                        super.onRequestSuccess(result);
                        Toaster.showLong(getActivity(), R.string.password_restore_sms_sent);
                        // The new password comes by SMS: now it can be typed in.
                        etPassword.setVisibility(View.VISIBLE);
                        btnLogin.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onRequestFinished(boolean success) {
                        // The button is re-enabled whatever the flag's value, so a failed send can
                        // be retried.
                        btnSend.setEnabled(true);
                    }
                });
    }
}
