/*
 * Dialog that asks for the current password and for a new one typed twice, checks the inputs
 * locally and then sends the change to the server. onCreateView registers the field rules in a
 * MaterialEditTextMassValidator. The change button runs those rules and compares the two new
 * entries before it starts the request. The request's listener closes the dialog on success and
 * shows a dedicated message for a 403 reply.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannoren.appmakerstorenative.BaseDialogFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitSpiceRequest;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.google.gson.JsonObject;
import com.rengwuxian.materialedittext.MaterialEditText;

public class LoginChangePassword extends BaseDialogFragment implements View.OnClickListener {
    /**
     * HTTP 403 Forbidden; the failure listener below reads it as a wrong current password instead
     * of passing it to the generic error handling.
     */
    public static final int CODE_RESPONSE_FORBIDDEN = 403;

    private MaterialEditText etCurrentPassword;
    private MaterialEditText etNewPassword;
    private MaterialEditText etConfirmNewPassword;

    private MaterialEditTextMassValidator mValidator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_change_password, container, false);

        getDialog().setTitle(getString(R.string.change_password));

        etCurrentPassword = (MaterialEditText) view.findViewById(R.id.edit_text_current_password);
        etNewPassword = (MaterialEditText) view.findViewById(R.id.edit_text_new_password);
        etConfirmNewPassword = (MaterialEditText) view.findViewById(R.id.edit_text_confirm_new_password);

        mValidator = new MaterialEditTextMassValidator();
        MaterialEditTextMassValidator.EmptyValidator emptyValidator = new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty));
        // The minimum of 6 appears twice, once formatted into the message and once as the rule, so
        // both must change together.
        MaterialEditTextMassValidator.LengthValidator lengthValidator = new MaterialEditTextMassValidator.LengthValidator(getString(R.string.formvalidations_length_min, 6), 6);

        // The current password only has to be non-empty, while both new-password fields also need
        // at least 6 characters; one validator instance of each kind is shared by every field it
        // is added to.
        mValidator.add(etCurrentPassword, emptyValidator);

        mValidator.add(etNewPassword, emptyValidator);
        mValidator.add(etNewPassword, lengthValidator);

        mValidator.add(etConfirmNewPassword, emptyValidator);
        mValidator.add(etConfirmNewPassword, lengthValidator);

        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        view.findViewById(R.id.button_change).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                dismiss();
                break;

            case R.id.button_change:
                onChangePressed();
                break;
        }
    }

    private void onChangePressed() {
        if (mValidator.validate()) {
            // Runs only after every rule has passed, so both values are non-empty and at least 6
            // characters long; for example "secret1" and "secret2" pass validation but fail here,
            // and both fields are marked.
            if (etNewPassword.getText().toString().equals(etConfirmNewPassword.getText().toString())) {
                changePassword();
            } else {
                etNewPassword.setError(getString(R.string.passwords_do_not_match));
                etConfirmNewPassword.setError(getString(R.string.passwords_do_not_match));
            }
        }
    }

    private void changePassword() {
        getSpiceManager().execute(new BaseRetrofitSpiceRequest<Void>(Void.class) {

            @Override
            public Void loadDataFromNetwork() throws Exception {
                // A null retry policy stops RoboSpice from retrying, so a failed change is not
                // sent again automatically.
                setRetryPolicy(null);

                JsonObject jsonObject = new JsonObject();

                JsonObject jsonPassword = new JsonObject();
                // The body has the shape {"password": {"current": ..., "new": ...}}; the
                // confirmation field is not sent.
                jsonPassword.addProperty("current", etCurrentPassword.getText().toString());
                jsonPassword.addProperty("new", etNewPassword.getText().toString());

                jsonObject.add("password", jsonPassword);
                return getService().changePassword(jsonObject);
            }

        }, new BaseErrorRequestListener<Void>(getActivity()) {

            @Override
            public void onRequestSuccess(Void result) {
                // Success does not call the base listener; it shows its own toast and closes the
                // dialog through the outer instance.
                Toaster.showShort(getActivity(), R.string.the_password_is_changed);
                LoginChangePassword.this.dismiss();
            }

            @Override
            public void onRequestFailure(int responseCode, ErrorResponse error) {
                // A 403 reply shows the invalid-password toast and leaves the dialog open for
                // another try; every other code goes to the base listener.
                if (responseCode == CODE_RESPONSE_FORBIDDEN) {
                    Toaster.showShort(LoginChangePassword.this.getActivity(), R.string.authentication_password_invalid);
                } else {
                    super.onRequestFailure(responseCode, error);
                }
            }
        });
    }
}
