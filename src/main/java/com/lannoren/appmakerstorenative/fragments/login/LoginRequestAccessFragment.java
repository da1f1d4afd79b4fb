/*
 * Dialog that requests registration access: the user enters an email and the answer to a
 * server-supplied captcha. A captcha is fetched when the view is created and again from the
 * refresh button, and its key is kept in mCurrentCaptcha. Continue checks that both fields are
 * filled and that the email is well formed, and it requires a loaded captcha. It then sends the
 * email, the answer and the captcha key, dismissing the dialog with a toast on success. The
 * Continue button stays disabled while that request runs.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lannoren.appmakerstorenative.BaseDialogFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.Captcha;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.entity.RequestAccessModel;
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.CaptchaRequest;
import com.lannoren.appmakerstorenative.data.network.request.RequestAccessToAppRequest;
import com.lannoren.appmakerstorenative.utils.Glider;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.rengwuxian.materialedittext.MaterialEditText;

public class LoginRequestAccessFragment extends BaseDialogFragment implements View.OnClickListener {

    private MaterialEditText editTextEmail;
    private MaterialEditText editTextCaptcha;
    /**
     * Latest captcha received; null until the first fetch succeeds, and its key must accompany the
     * typed answer.
     */
    private Captcha mCurrentCaptcha;
    private ImageView ivCaptcha;
    private ImageButton btnUpdateCaptcha;
    private Button buttonCancel;
    private Button buttonContinue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_request_access, container, false);
        getDialog().setTitle(getString(R.string.request_registration));
        editTextEmail = (MaterialEditText) rootView.findViewById(R.id.edit_text_email);
        editTextCaptcha = (MaterialEditText) rootView.findViewById(R.id.edit_text_captcha);
        ivCaptcha = (ImageView) rootView.findViewById(R.id.ivCaptcha);
        buttonCancel = (Button) rootView.findViewById(R.id.button_cancel);
        buttonContinue = (Button) rootView.findViewById(R.id.button_continue);
        btnUpdateCaptcha = (ImageButton) rootView.findViewById(R.id.btnUpdateCaptcha);
        buttonCancel.setOnClickListener(this);
        buttonContinue.setOnClickListener(this);
        btnUpdateCaptcha.setOnClickListener(this);
        updateCaptchaImage();

        return rootView;
    }

    /**
     * Failure and no-network callbacks do nothing, so the previous captcha image and key, if any,
     * remain in place.
     */
    private void updateCaptchaImage() {
        getSpiceManager().execute(new CaptchaRequest(getActivity()), new AppSpiceManager.ErrorRequestListener<Captcha>() {
            @Override
            public void onRequestSuccess(Captcha captcha) {
                // The reply can arrive after the dialog is detached, when getActivity() would be
                // null and the image view gone.
                if (isAdded()) {
                    mCurrentCaptcha = captcha;
                    Glider.showWithPlaceholder(getActivity(), captcha.captchaUrl, ivCaptcha, android.R.drawable.progress_indeterminate_horizontal);
                }
            }

            @Override
            public void onRequestFailure(int status, ErrorResponse errorResponse) {

            }

            @Override
            public void onNoNetwork() {

            }
        });
    }

    private void requestRegistration() {
        // Disabling Continue before sending stops a second submission while the first is pending.
        setButtonsEnabled(false);
        KeyboardUtil.hide(editTextCaptcha);
        String email = editTextEmail.getText().toString();
        String captchaText = editTextCaptcha.getText().toString();
        // mCurrentCaptcha is non-null here because validateAndSend only calls this after checking
        // it.
        RequestAccessModel config = new RequestAccessModel(email, captchaText, mCurrentCaptcha.captchaKey);
        getSpiceManager().execute(new RequestAccessToAppRequest(config), new BaseErrorRequestListener<ErrorResponse>(getActivity()) {
            @Override
            public void onRequestSuccess(ErrorResponse errorResponse) {
                // The super calls keep the base listener's own handling before this dialog reacts.
                super.onRequestSuccess(errorResponse);
                if (isAdded()) {
                    dismiss();
                    Toaster.showLong(getActivity(), R.string.permissions_request_success);
                }
            }

            @Override
            public void onRequestFinished(boolean isCanceled) {
                super.onRequestFinished(isCanceled);
                // Re-enables Continue once the request finishes, so the user can retry after a
                // rejected captcha or email.
                setButtonsEnabled(true);
            }
        });
    }

    /**
     * Only Continue is toggled; Cancel and the captcha refresh stay usable during a request.
     */
    private void setButtonsEnabled(boolean enabled) {
        buttonContinue.setEnabled(enabled);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_cancel:
                getDialog().dismiss();
                break;
            case R.id.button_continue:
                validateAndSend();
                break;
            case R.id.btnUpdateCaptcha:
                updateCaptchaImage();
                break;
        }
    }

    /**
     * The email field gets two validators, emptiness and email format; the captcha field only
     * needs to be non-empty.
     */
    private void validateAndSend() {
        MaterialEditTextMassValidator validator = new MaterialEditTextMassValidator();
        validator.add(editTextEmail, new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)));
        validator.add(editTextCaptcha, new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)));
        validator.add(editTextEmail, new MaterialEditTextMassValidator.EmailValidator(getString(R.string.formvalidations_not_email)));

        // With no captcha loaded yet, pressing Continue silently does nothing even when the fields
        // are valid.
        if (validator.validate() && mCurrentCaptcha != null) {
            requestRegistration();
        }
    }
}
