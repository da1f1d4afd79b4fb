/*
 * Asks for the SMS code and sends it to the backend to confirm the phone, or asks the backend to
 * send a fresh code. It is opened through startInActivityForResult, which hosts it in a
 * GadgetActivity. onClick handles both buttons. The new-code button skips validation entirely,
 * while confirm first requires a non-empty code. Both requests use BaseErrorRequestListener
 * subclasses that extend only its success handling.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.ConfirmUserSmsRequest;
import com.lannoren.appmakerstorenative.data.network.request.GetNewSmsCodeRequest;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Confirms the logged-in user's phone with the code the backend sent by SMS; a new code can be
 * asked for. Ends with RESULT_OK once the phone is confirmed.
 */
public class PhoneConfirmFragment extends BaseAppFragment implements View.OnClickListener {

    /** The request code the callers' onActivityResult expects. */
    public static final int REQUEST_CODE = 52;

    private MaterialEditText etCode;

    public static void startInActivityForResult(Fragment fragment) {
        fragment.startActivityForResult(GadgetActivity.Companion.getStartIntent(fragment.getActivity(),
                PhoneConfirmFragment.class.getName(), new Bundle()), REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_confirm, container, false);
        etCode = view.findViewById(R.id.edit_text_code);
        view.findViewById(R.id.button_confirm).setOnClickListener(this);
        view.findViewById(R.id.button_new_code).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The new-code branch returns early, so an empty code field never blocks asking for
        // another SMS.
        if (v.getId() == R.id.button_new_code) {
            getSpiceManager().execute(new GetNewSmsCodeRequest(), new BaseErrorRequestListener<Void>(getActivity()) {
                @Override
                public void onRequestSuccess(Void result) {
                    // super runs first, so whatever the base listener does on success happens
                    // before the toast.
                    super.onRequestSuccess(result);
                    Toaster.showShort(getActivity(), R.string.sms_code_sent);
                }
            });
            return;
        }
        // The validator is built fresh on every click, so nothing from an earlier attempt carries
        // over.
        MaterialEditTextMassValidator validator = new MaterialEditTextMassValidator();
        validator.add(etCode, new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)));
        if (!validator.validate()) {
            return;
        }
        KeyboardUtil.hide(v);
        // The typed code is trimmed, so " 123 " is sent as "123".
        getSpiceManager().execute(new ConfirmUserSmsRequest(etCode.getText().toString().trim()), new BaseErrorRequestListener<Void>(getActivity()) {
            @Override
            public void onRequestSuccess(Void result) {
                super.onRequestSuccess(result);
                // The reply can land after the activity is gone; the null check then drops the
                // result instead of touching a missing activity.
                if (getActivity() != null) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        });
    }
}
