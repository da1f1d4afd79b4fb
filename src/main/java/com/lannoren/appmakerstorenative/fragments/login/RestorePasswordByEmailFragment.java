/*
 * A dialog that checks the entered email and asks the backend to send a password reset to it.
 * onClick either dismisses the dialog on cancel, or validates the field and starts the request.
 * The send button is disabled while a request is in flight and re-enabled in onRequestFinished, so
 * repeated taps cannot stack requests. On success the dialog shows a long toast and closes itself
 * if still attached.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannoren.appmakerstorenative.BaseDialogFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.ForgotPasswordRequest;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Dialog that asks for the account's email and has the backend send the password reset there.
 */
public class RestorePasswordByEmailFragment extends BaseDialogFragment implements View.OnClickListener {

    private MaterialEditText etEmail;
    private View btnSend;

    public static RestorePasswordByEmailFragment newInstance() {
        return new RestorePasswordByEmailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restore_password_by_email, container, false);
        // The title is set on the dialog itself, so this fragment must be shown as a dialog, where
        // getDialog is non-null.
        getDialog().setTitle(getString(R.string.forgot_password));
        etEmail = view.findViewById(R.id.edit_text_email);
        btnSend = view.findViewById(R.id.button_send);
        btnSend.setOnClickListener(this);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_cancel) {
            dismiss();
            return;
        }
        MaterialEditTextMassValidator validator = new MaterialEditTextMassValidator();
        validator.add(etEmail, new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)));
        // Both validators sit on the same field, so the entry must be non-empty and also pass the
        // email check.
        validator.add(etEmail, new MaterialEditTextMassValidator.EmailValidator(getString(R.string.formvalidations_not_email)));
        if (!validator.validate()) {
            return;
        }
        KeyboardUtil.hide(etEmail);
        btnSend.setEnabled(false);
        // The email is trimmed, so spaces typed around it are not sent.
        getSpiceManager().execute(new ForgotPasswordRequest(ForgotPasswordRequest.TYPE_EMAIL, etEmail.getText().toString().trim()),
                new BaseErrorRequestListener<Void>(getActivity()) {
                    @Override
                    public void onRequestSuccess(Void result) {
                        super.onRequestSuccess(result);
                        Toaster.showLong(getActivity(), R.string.password_restore_email_sent);
                        // A reply that arrives after the fragment is no longer added skips
                        // dismiss.
                        if (isAdded()) {
                            dismiss();
                        }
                    }

                    @Override
                    public void onRequestFinished(boolean isCanceled) {
                        // Re-enables the button once the request has finished, so the user can try
                        // again.
                        btnSend.setEnabled(true);
                    }
                });
    }
}
