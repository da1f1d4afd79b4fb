/*
 * Builds a sign-up form whose visible fields, required fields and custom fields come from the
 * app-status settings stored in Realm, then sends the entered values as a SignUpModel through the
 * spice manager. onCreateView binds the views, starts an optional Facebook profile prefill and
 * starts an asynchronous country query. That query's change listener fills the country spinner and
 * picks a default phone code from the device's country. onViewCreated then sets up the privacy
 * checkbox, the field validators and the custom-field inputs, which submit later reads. On success
 * the fragment either starts SMS phone confirmation or pops itself and opens the fragment named in
 * its arguments, then notifies the activity.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.LoginCountriesSpinnerAdapter;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.entity.fb.FacebookUser;
import com.lannoren.appmakerstorenative.data.entity.login.AndroidDevice;
import com.lannoren.appmakerstorenative.data.entity.login.LoginUser;
import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel;
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.SignUpRequest;
import com.lannoren.appmakerstorenative.data.realm.Country;
import com.lannoren.appmakerstorenative.data.realm.EndUserCustomField;
import com.lannoren.appmakerstorenative.data.realm.EndUserField;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment;
import com.lannoren.appmakerstorenative.gcm.DeviceRegister;
import com.lannoren.appmakerstorenative.managers.FacebookManager;
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter;
import com.lannoren.appmakerstorenative.utils.BitmapUtils;
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection;
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper;
import com.lannoren.appmakerstorenative.utils.CustomDatePicker;
import com.lannoren.appmakerstorenative.utils.Glider;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.realm.Case;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Receives clicks from the submit, avatar, phone-code and forgot-password views itself. Most
 * fields below are set in onCreateView or onViewCreated, so the other methods assume the view
 * already exists.
 */
public class LoginSignUpFragment extends BaseAppFragment implements View.OnClickListener {

    /**
     * These keys are matched against EndUserField.getKey() in both
     * prepareValidationFormAndValidate and validateAndSend. A key the settings list but these
     * constants lack is ignored by both switches, so it is neither shown nor sent.
     */
    public static final String REG_FIELD_LOGIN = "login";
    public static final String REG_FIELD_NAME = "name";
    public static final String REG_FIELD_EMAIL = "email";
    public static final String REG_FIELD_AVATAR = "avatar";
    public static final String REG_FIELD_PHONE = "phone";
    public static final String REG_FIELD_COUNTRY = "country_id";
    public static final String REG_FIELD_CITY = "city";
    public static final String REG_FIELD_ZIP = "zip";
    public static final String REG_FIELD_ADDRESS = "address";
    public static final String REG_FIELD_BIRTHDATE = "birthdate";
    public static final String REG_FIELD_GENDER = "gender";
    public static final String REG_FIELD_CONTACT_EMAIL = "contact_email";
    /**
     * Arguments key for the optional SocialModel. loadFBUser reads it to decide on a Facebook
     * prefill, and validateAndSend reads it to attach the model to the user being sent.
     */
    public static final String SOCIAL_MODEL_KEY = "social_model_key";


    private MaterialEditText etLogin;
    private MaterialEditText etPassword;
    private MaterialEditText etEmail;
    private MaterialEditText etFirstName;
    private MaterialEditText etLastName;
    private MaterialEditText etPhone;
    private MaterialEditText etCity;
    private MaterialEditText etZipCode;
    private MaterialEditText etAddress;
    private MaterialEditText etContactEmail;
    private Button btnSubmit;
    private Spinner spinnerCountry;
    private CustomDatePicker datePickerBirthdate;
    private RadioGroup rgGender;
    /**
     * The fragment's arguments as packed by newInstance: the nested bundle for the next fragment,
     * that fragment's class name and the social model.
     */
    private Bundle mBundle;
    /**
     * Set to true when loadFBUser starts a Facebook request, and nothing here sets it back. A
     * recreated view on the same instance therefore does not request the profile again.
     */
    private boolean mIsFBAlreadyLoading;
    private LoginCountriesSpinnerAdapter mCountriesAdapter;
    /**
     * Held so the change listener can be detached from these exact results when the view is made
     * again and in onDestroy.
     */
    private RealmResults<Country> mCountriesResults;
    private ChooseImageHelper mChooseImageHelper;
    private ImageView ivAvatar;
    /**
     * Local file path of the avatar to upload. Null means no avatar, and validateAndSend then
     * sends no image.
     */
    private String mAvatarPath;
    private Button btnAvatar;
    private LinearLayout llPolicy;
    private TextView tvPolicy;
    private CheckBox chbPolicy;
    /**
     * Maps each custom field's id to its input. The TreeMap keeps ids in ascending order. The
     * field is null when the settings list no custom fields, and a repeated id keeps only the last
     * input in the map.
     */
    private TreeMap<Long, EditText> mSortedMapCustomFields;
    private LinearLayout llGender;
    private LinearLayout llPhoto;
    private LinearLayout llCountry;
    private LinearLayout llBirth;
    private LinearLayout llCustomFields;
    /**
     * Validator for the standard fields, rebuilt each time prepareValidationFormAndValidate runs;
     * the password is always registered with it.
     */
    private MaterialEditTextMassValidator mValidator;
    private LinearLayout llPhone;
    private TextView tvPhoneCode;
    /**
     * Prefix joined to the typed phone number on submit. It is set from the device country when
     * countries load, or from the phone-code chooser's result.
     */
    private String mCurrentPhoneCode;
    /**
     * True when the app status has privacy text. Submit then refuses to validate until the
     * checkbox is ticked.
     */
    private boolean mIsPrivacyObligatory;
    private ProgressBar progressBar;
    /**
     * Created only when custom fields exist. validateAndSend treats a null value as passing.
     */
    private MaterialEditTextMassValidator mCustomFieldsValidator;

    /**
     * Packs the class name and bundle of the fragment to open after sign-up, which
     * moveToNextFragment instantiates later, plus the social model. A null socialModel means no
     * Facebook prefill and no social list in the request.
     */
    public static LoginSignUpFragment newInstance(String fragment, Bundle bundle, SocialModel socialModel) {
        Bundle args = new Bundle();

        args.putBundle(LoginFragment.BUNDLE, bundle);
        args.putString(LoginFragment.FRAGMENT, fragment);
        args.putParcelable(SOCIAL_MODEL_KEY, socialModel);

        LoginSignUpFragment fragmentLogin = new LoginSignUpFragment();

        fragmentLogin.setArguments(args);
        return fragmentLogin;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.fragment_login_sign_up, container, false);

        // Read before loadFBUser runs, since that method looks up the social model in it.
        mBundle = getArguments();

        llPolicy = v.findViewById(R.id.text_view_privacy_policy_layout);
        tvPolicy = v.findViewById(R.id.text_view_privacy_policy_text);
        chbPolicy = v.findViewById(R.id.text_view_privacy_policy_check_box);
        etLogin = v.findViewById(R.id.edit_text_login);
        etPassword = v.findViewById(R.id.edit_text_password);
        etEmail = v.findViewById(R.id.edit_text_email);
        etFirstName = v.findViewById(R.id.edit_text_first_name);
        etLastName = v.findViewById(R.id.edit_text_last_name);
        btnAvatar =  v.findViewById(R.id.button_edit_text_add_avatar);
        ivAvatar =  v.findViewById(R.id.image_view_avatar_edit_text);
        etPhone = v.findViewById(R.id.edit_text_phone);
        spinnerCountry = v.findViewById(R.id.spinner_country);
        etCity = v.findViewById(R.id.edit_text_city);
        etZipCode = v.findViewById(R.id.edit_text_zip_code);
        etAddress = v.findViewById(R.id.edit_text_address);
        datePickerBirthdate = v.findViewById(R.id.date_picker_birthdate);
        rgGender = v.findViewById(R.id.radio_group_gender);
        etContactEmail = v.findViewById(R.id.edit_text_contact_email);
        btnSubmit = v.findViewById(R.id.button_submit);
        progressBar = v.findViewById(R.id.progressBar);
        // Hidden until a sign-up request is in flight.
        progressBar.setVisibility(View.INVISIBLE);

        llCountry = v.findViewById(R.id.linear_layout_country);
        llPhoto = v.findViewById(R.id.linear_layout_photo);
        llBirth = v.findViewById(R.id.linear_layout_birthdate);
        llGender = v.findViewById(R.id.linear_layout_gender);
        llCustomFields = v.findViewById(R.id.linear_layout_custom_fields);
        llPhone = v.findViewById(R.id.llPhone);
        tvPhoneCode = v.findViewById(R.id.tvPhoneCode);

        // Caps the picker at the current moment, so a future birthdate cannot be chosen.
        datePickerBirthdate.setMaxDate(new Date().getTime());

        btnSubmit.setOnClickListener(this);
        btnAvatar.setOnClickListener(this);
        tvPhoneCode.setOnClickListener(this);
        v.findViewById(R.id.buttonForgotPassword).setOnClickListener(this);

        // Long-pressing the avatar asks whether to remove it. Returning false leaves the event
        // unconsumed.
        ivAvatar.setOnLongClickListener(view -> {
            removeAvatar();
            return false;
        });

        // Built with this fragment, so picked images and permission results come back through this
        // fragment's callbacks, which forward them to the helper.
        mChooseImageHelper = new ChooseImageHelper(this);

        // Both calls start asynchronous work, so their results arrive after onViewCreated has set
        // up the fields.
        loadFBUser();
        initCountries();

        return v;
    }

    /**
     * Forwards to the parent LoginFragment. When the fragment is hosted anywhere else, the button
     * does nothing.
     */
    private void showForgotPasswordDialog() {
        if (getParentFragment() instanceof LoginFragment) {
            ((LoginFragment) getParentFragment()).showForgotPasswordDialog();
        }
    }

    /**
     * Asks for confirmation first. On OK it clears the path, the shown image and the button title,
     * so the next submit sends no avatar.
     */
    private void removeAvatar() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.remove_avatar))
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    mAvatarPath = null;
                    ivAvatar.setImageDrawable(null);
                    changeButtonAvatarTitle();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the helper can continue an image request that was waiting for
        // permission.
        mChooseImageHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Prefills the form from the Facebook profile. It runs only when the SDK is initialized, a
     * social model with provider "facebook" was passed and no request has started yet.
     */
    private void loadFBUser() {
        if (!FacebookSdk.isInitialized()) {
            return;
        }

        SocialModel model = mBundle.getParcelable(SOCIAL_MODEL_KEY);

        if (mIsFBAlreadyLoading || (model == null) ||
                !model.provider.equals("facebook")) {
            return;
        }

        mIsFBAlreadyLoading = true;

        // The callback is asynchronous. A response with an error leaves the form untouched, and
        // isAdded() stops writes to views after the fragment has been detached.
        FacebookManager.getUserInfo((object, response) -> {
            if (response.getError() == null) {
                if ((object != null) && isAdded()) {
                    fillFields(object);
                }
            }
        });
    }

    /**
     * Gson maps the Graph response onto FacebookUser. Any gender other than "male" checks the
     * female button.
     */
    private void fillFields(JSONObject object) {
        FacebookUser user = new Gson().fromJson(object.toString(), FacebookUser.class);
        etFirstName.setText(user.getFirstName());
        etLastName.setText(user.getLastName());
        etEmail.setText(user.getEmail());
        rgGender.check(user.getGender().equals("male") ?
                R.id.radio_button_male : R.id.radio_button_female);
        // The profile picture is downloaded only when the avatar field is shown, which
        // prepareValidationFormAndValidate decides.
        if (llPhoto.getVisibility() == View.VISIBLE) {
            Glide.with(this).load(FacebookManager.getUserPictureURL()).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    // Applied only while no avatar has been chosen, so a picture the user picked
                    // first is not replaced by the Facebook one.
                    if (TextUtils.isEmpty(mAvatarPath) && (ivAvatar != null)) {
                        ivAvatar.setImageBitmap(resource);
                        FileOutputStream out = null;
                        // Saved under one fixed name in the app's files directory, so each prefill
                        // overwrites the same file, at JPEG quality 100.
                        String path = getActivity().getFilesDir() + "/avatar_fb.jpg";
                        File file = new File(path);
                        try {
                            out = new FileOutputStream(file);
                            resource.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            // The path is set only once compress has returned. An exception before
                            // this line leaves the picture on screen, but mAvatarPath stays empty
                            // and nothing is uploaded.
                            mAvatarPath = file.getCanonicalPath();

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Closing in finally releases the stream whether or not writing
                            // failed.
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // checkAppStatus also builds mValidator, which validateAndSend needs; initCustomFields
        // builds the separate custom-field validator.
        checkAppStatus();
        initCustomFields();
    }

    /**
     * A non-empty privacy text makes the checkbox row visible and its acceptance required. Empty
     * or null text hides the row and lifts the requirement.
     */
    private void checkAppStatus() {
        final RealmAppStatus statusSettings = RealmAppStatus.getInstance();
        final String privacyPolicyText = statusSettings.getPrivacyPolicyText();

        if (!TextUtils.isEmpty(privacyPolicyText)) {
            mIsPrivacyObligatory = true;
            llPolicy.setVisibility(View.VISIBLE);
            tvPolicy.setText(privacyPolicyText);
        } else {
            mIsPrivacyObligatory = false;
            llPolicy.setVisibility(View.GONE);
        }

        // Run from here, so the validator is rebuilt each time the view is created.
        prepareValidationFormAndValidate();
    }

    /**
     * Creates one input per custom field, in list order, from a layout template. Required fields
     * get an "(obligatory)" hint suffix and the empty-text validator.
     */
    private void initCustomFields() {
        final List<EndUserCustomField> customFields = RealmAppStatus.getInstance().getCustomFields();

        if ((customFields != null) && (!customFields.isEmpty())) {
            llCustomFields.setVisibility(View.VISIBLE);
            // Clearing first keeps a recreated view from showing each field twice.
            llCustomFields.removeAllViews();

            mSortedMapCustomFields = new TreeMap<>();

            MaterialEditTextMassValidator.EmptyValidator emptyValidator = new MaterialEditTextMassValidator
                    .EmptyValidator(getString(R.string.formvalidations_empty));

            mCustomFieldsValidator = new MaterialEditTextMassValidator();

            for (EndUserCustomField customField : customFields) {
                boolean isObligatory = customField.isObligatory();
                MaterialEditText editText = (MaterialEditText) View.inflate(getActivity(),
                        R.layout.fragment_login_sign_up_edit_custom_field, null);
                String hint = customField.getTitle();

                if (isObligatory) {
                    hint = hint + " (" + getString(R.string.obligatory) + ")";
                }

                editText.setHint(hint);
                editText.setFloatingLabelText(hint);
                editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_NORMAL);

                mSortedMapCustomFields.put(customField.getId(), editText);

                if (isObligatory) {
                    mCustomFieldsValidator.add(editText, emptyValidator);
                }

                llCustomFields.addView(editText);
            }
        } else {
            // Null tells validateAndSend to send no custom-field data.
            mSortedMapCustomFields = null;
            llCustomFields.setVisibility(View.GONE);
        }
    }

    /**
     * The password always needs text and at least the minimum length of 6. Other fields become
     * visible only when the settings list them, and only required ones get validators. A required
     * email must be non-empty and well-formed, while a required contact email gets only the format
     * check.
     */
    private void prepareValidationFormAndValidate() {
        mValidator = new MaterialEditTextMassValidator();
        MaterialEditTextMassValidator.EmptyValidator emptyValidator = new MaterialEditTextMassValidator
                .EmptyValidator(getString(R.string.formvalidations_empty));
        MaterialEditTextMassValidator.EmailValidator emailValidator =
                new MaterialEditTextMassValidator.EmailValidator(getString(R.string.formvalidations_not_email));
        MaterialEditTextMassValidator
                .LengthValidator lengthValidator =
                new MaterialEditTextMassValidator.LengthValidator(getString(R.string
                        .formvalidations_length_min, 6), 6);

        mValidator.add(etPassword, emptyValidator);
        mValidator.add(etPassword, lengthValidator);
        setObligatoryHint(etPassword, R.string.password);

        List<EndUserField> endUserFieldList = RealmAppStatus.getInstance().getEndUserFields();

        // With no field list, only the password is validated and no optional field is made visible
        // here.
        if (endUserFieldList == null) {
            return;
        }

        boolean isObligatory;

        for (final EndUserField item : endUserFieldList) {
            isObligatory = item.isObligatory();

            switch (item.getKey()) {
                case REG_FIELD_NAME:
                    etFirstName.setVisibility(View.VISIBLE);
                    etLastName.setVisibility(View.VISIBLE);

                    // A required name makes the first and last names both required.
                    if (isObligatory) {
                        setObligatoryHint(etFirstName, R.string.first_name);
                        setObligatoryHint(etLastName, R.string.last_name);
                        mValidator.add(etFirstName, emptyValidator);
                        mValidator.add(etLastName, emptyValidator);
                    }

                    break;
                case REG_FIELD_LOGIN:
                    etLogin.setVisibility(View.VISIBLE);
                    if (isObligatory) {
                        setObligatoryHint(etLogin, R.string.login);
                        mValidator.add(etLogin, emptyValidator);
                    }

                    break;
                // The avatar, birthdate and gender rows are only shown; none of them gets a
                // validator, even when marked obligatory.
                case REG_FIELD_AVATAR:
                    llPhoto.setVisibility(View.VISIBLE);

                    break;
                case REG_FIELD_PHONE:
                    llPhone.setVisibility(View.VISIBLE);
                    if (isObligatory) {
                        setObligatoryHint(etPhone, R.string.phone);
                        mValidator.add(etPhone, emptyValidator);
                    }
                    break;
                case REG_FIELD_BIRTHDATE:
                    llBirth.setVisibility(View.VISIBLE);
                    break;
                case REG_FIELD_GENDER:
                    llGender.setVisibility(View.VISIBLE);
                    break;
                case REG_FIELD_CONTACT_EMAIL:
                    etContactEmail.setVisibility(View.VISIBLE);
                    if (isObligatory) {
                        setObligatoryHint(etContactEmail, R.string.contact_email);
                        mValidator.add(etContactEmail, emailValidator);
                    }

                    break;
                case REG_FIELD_CITY:
                    etCity.setVisibility(View.VISIBLE);
                    if (isObligatory) {
                        setObligatoryHint(etCity, R.string.city);
                        mValidator.add(etCity, emptyValidator);
                    }

                    break;
                case REG_FIELD_ZIP:
                    etZipCode.setVisibility(View.VISIBLE);
                    if (isObligatory) {
                        setObligatoryHint(etZipCode, R.string.zip_code);
                        mValidator.add(etZipCode, emptyValidator);
                    }
                    break;
                case REG_FIELD_ADDRESS:
                    etAddress.setVisibility(View.VISIBLE);
                    if (isObligatory) {
                        setObligatoryHint(etAddress, R.string.address);
                        mValidator.add(etAddress, emptyValidator);
                    }
                    break;
                case REG_FIELD_COUNTRY:
                    llCountry.setVisibility(View.VISIBLE);
                    if (isObligatory) {
                        // Spinner reports -1 when no row is selected; a required country adds no
                        // validator here.
                        if (spinnerCountry.getSelectedItemPosition() == -1) {
                            TextView errorText = (TextView) spinnerCountry.getSelectedView();
                            if (errorText != null) {
                                errorText.setError("Nothing selected");
                            }
                        }
                    }
                    break;
                case REG_FIELD_EMAIL:
                    etEmail.setVisibility(View.VISIBLE);
                    if (isObligatory) {
                        setObligatoryHint(etEmail, R.string.email);
                        mValidator.add(etEmail, emptyValidator);
                        mValidator.add(etEmail, emailValidator);
                    }

                    break;
            }
        }
    }

    /**
     * Appends " *" to the string resource, so a title such as "Phone" becomes "Phone *" in both
     * the hint and the floating label.
     */
    private void setObligatoryHint(MaterialEditText et, int string) {
        String hint = getString(string) + " *";
        et.setHint(hint);
        et.setFloatingLabelText(hint);
    }

    /**
     * Starts from the current moment in the default time zone and overwrites only year, month and
     * day, so the time of day is kept. Both DatePicker and Calendar count months from zero. For
     * example, 1990, month 0 and day 15 give 15 January 1990 at the current clock time.
     */
    public static long datePickerToDate(DatePicker datePicker) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        calendar.set(Calendar.YEAR, datePicker.getYear());
        calendar.set(Calendar.MONTH, datePicker.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

        return calendar.getTimeInMillis();
    }

    /**
     * The async query starts empty. The adapter and the phone-code default get filled in from the
     * change listener once results arrive. The listener is removed from earlier results when the
     * view is made again, and in onDestroy.
     */
    private void initCountries() {
        // Detaches the listener from the previous results, so a recreated view does not keep two
        // listeners.
        if (mCountriesResults != null) {
            mCountriesResults.removeChangeListener(mCountriesChangeListener);
        }
        // findAllAsync returns at once with empty results that fill in later and then trigger the
        // change listener.
        mCountriesResults = getRealm()
                .where(Country.class)
                .findAllAsync();

        mCountriesAdapter = new LoginCountriesSpinnerAdapter(getActivity(), mCountriesResults);
        spinnerCountry.setAdapter(mCountriesAdapter);
        // Added after the adapter is set, so the first notification refreshes a spinner that is
        // already bound.
        mCountriesResults.addChangeListener(mCountriesChangeListener);
    }

    /**
     * Runs on every change of the country results. Each run refreshes the adapter and calls
     * initCurrentPhoneCode again, which reselects the device country in the spinner.
     */
    private RealmChangeListener<RealmResults<Country>> mCountriesChangeListener = element -> {
        if (mCountriesAdapter != null) {
            mCountriesAdapter.notifyDataSetChanged();
        }

        initCurrentPhoneCode();
    };

    /**
     * Looks up the device's ISO country, for example "gb", against iso2 ignoring case. On a match
     * it shows that country's phone code and selects its row in the spinner.
     */
    private void initCurrentPhoneCode() {
        String countryIso = PhoneCodeChooserFragment.getDeviceCountryIso(getActivity());

        // With no device country, the phone-code label keeps its current text and no row is
        // selected.
        if (TextUtils.isEmpty(countryIso)) {
            return;
        }

        final Country country = getRealm().where(Country.class)
                .equalTo("iso2", countryIso, Case.INSENSITIVE)
                .findFirst();

        if (country != null) {
            mCurrentPhoneCode = country.getPhoneCode();

            // mCurrentPhoneCode is updated even when empty; only the label keeps its previous text
            // then.
            if (!(TextUtils.isEmpty(mCurrentPhoneCode))) {
                tvPhoneCode.setText(mCurrentPhoneCode);
            }

            if (mCountriesAdapter != null) {
                // Linear search over the adapter rows that stops at the first row with the same
                // iso2.
                for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
                    final Country c = mCountriesAdapter.getItem(i);

                    if (c.getIso2().equalsIgnoreCase(country.getIso2())) {
                        spinnerCountry.setSelection(i);

                        return;
                    }
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_submit:
                // The privacy check comes before validation, so an unticked box shows only this
                // toast and no field errors.
                if (mIsPrivacyObligatory) {
                    if (!chbPolicy.isChecked()) {
                        Toaster.showError(getActivity(), R.string
                                .privacy_policy_is_not_accepted);
                    } else {
                        validateAndSend();
                    }
                } else {
                    validateAndSend();
                }
                break;
            case R.id.button_edit_text_add_avatar:
                if (mChooseImageHelper != null) {
                    mChooseImageHelper.selectImage();
                }
                break;
            case R.id.tvPhoneCode:
                // The chosen code comes back through onActivityResult under
                // PhoneCodeChooserFragment.REQUEST_CODE.
                PhoneCodeChooserFragment.startInActivityForResult(this);
                break;
            case R.id.buttonForgotPassword:
                showForgotPasswordDialog();
        }
    }

    /**
     * Runs the custom-field validator first and the standard one second. Both run before the && is
     * evaluated, so every invalid field shows its error together.
     */
    private void validateAndSend() {
        boolean isCustomFieldsOk = true;

        if (mCustomFieldsValidator != null) {
            isCustomFieldsOk = mCustomFieldsValidator.validate();
        }

        if (mValidator.validate() && isCustomFieldsOk) {
            SignUpModel signUpModel = new SignUpModel();
            LoginUser loginUser = new LoginUser();
            signUpModel.setEndUser(loginUser);
            loginUser.setPassword(etPassword.getText().toString());

            // Only fields listed in the settings are copied. Text typed into a field the list does
            // not include is not sent.
            List<EndUserField> endUserFieldList = RealmAppStatus.getInstance().getEndUserFields();

            if (endUserFieldList != null) {
                for (final EndUserField item : endUserFieldList) {

                    switch (item.getKey()) {
                        case REG_FIELD_NAME:
                            loginUser.setFirstName(etFirstName.getText().toString());
                            loginUser.setLastName(etLastName.getText().toString());

                            break;
                        case REG_FIELD_LOGIN:
                            loginUser.setLogin(etLogin.getText().toString());

                            break;
                        case REG_FIELD_AVATAR:
                            if (mAvatarPath != null) {
                                // Scales and crops the image to 512 by 512, then compresses it to
                                // JPEG at quality 90. Base64.DEFAULT wraps the encoded text with
                                // line breaks. If the bitmap cannot be made, no image is sent.
                                Bitmap bitmap = BitmapUtils.resizeAndCrop(mAvatarPath,
                                        512, 512);

                                if (bitmap != null) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                                    loginUser.setProfileImage(Base64.encodeToString(baos.toByteArray
                                            (), Base64.DEFAULT));
                                }
                            }

                            break;
                        case REG_FIELD_PHONE:
                            // The phone is the chosen code with the typed number appended as is.
                            // For example, a code "+44" and text "7700900123" give
                            // "+447700900123". With no code, only the typed text is sent, and
                            // with no typed text, no phone.
                            if (TextUtils.isEmpty(etPhone.getText())) {
                                break;
                            }
                            String phone = "";

                            if (!TextUtils.isEmpty(mCurrentPhoneCode)) {
                                phone += mCurrentPhoneCode;
                            }

                            phone += etPhone.getText().toString();

                            loginUser.setPhone(phone);

                            break;
                        case REG_FIELD_BIRTHDATE:
                            long birthdayMillis = datePickerToDate(datePickerBirthdate);
                            // The date is formatted with the US locale, so "yyyy-MM-dd" keeps
                            // ASCII digits whatever the device's locale.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                                    Locale.US);
                            String formattedDate = sdf.format(new Date(birthdayMillis));
                            loginUser.setBirthdate(formattedDate);

                            break;
                        case REG_FIELD_GENDER:
                            // Sent as a boolean. When no button is checked, the id never equals
                            // the female button, so false is sent.
                            loginUser.setFemale(rgGender.getCheckedRadioButtonId() ==
                                    R.id.radio_button_female);

                            break;
                        case REG_FIELD_CONTACT_EMAIL:
                            loginUser.setContactEmail(etContactEmail.getText().toString());

                            break;
                        case REG_FIELD_CITY:
                            loginUser.setCity(etCity.getText().toString());

                            break;
                        case REG_FIELD_ZIP:
                            loginUser.setZip(etZipCode.getText().toString());

                            break;
                        case REG_FIELD_ADDRESS:
                            loginUser.setAddress(etAddress.getText().toString());

                            break;
                        case REG_FIELD_EMAIL:
                            loginUser.setEmail(etEmail.getText().toString());

                            break;
                        case REG_FIELD_COUNTRY:
                            // The row index is applied to mCountriesResults, the same results the
                            // adapter shows. The size check keeps a position from outside those
                            // results from being read.
                            if (spinnerCountry.getSelectedItemPosition() != -1 &&
                                    spinnerCountry.getSelectedItemPosition() < mCountriesResults
                                            .size()) {
                                Country country = mCountriesResults.get(spinnerCountry
                                        .getSelectedItemPosition());
                                loginUser.setCountryId(country.getId());
                            }
                            break;

                    }
                }
            }

            // Every custom field is sent under its id, including optional ones left empty, which
            // are sent as empty strings.
            if ((mSortedMapCustomFields != null) && !mSortedMapCustomFields.isEmpty()) {
                Map<Long, String> customFieldsData = new HashMap<>(mSortedMapCustomFields.size());

                for (Map.Entry<Long, EditText> customFieldEntry : mSortedMapCustomFields
                        .entrySet()) {
                    String customFieldValue = customFieldEntry.getValue().getText().toString();
                    customFieldsData.put(customFieldEntry.getKey(), customFieldValue);
                }

                loginUser.setCustomFields(customFieldsData);
            }

            // Set only when acceptance is required; onClick has already confirmed the checkbox is
            // ticked.
            if (mIsPrivacyObligatory) {
                loginUser.setPrivacyPolicyAccepted(true);
            }

            SocialModel model = mBundle.getParcelable(SOCIAL_MODEL_KEY);

            // When present, the social model is sent as a one-element list.
            if (model != null) {
                List<SocialModel> list = new ArrayList<>(1);
                list.add(model);
                loginUser.setSocialModelsList(list);
            }

            String gcmKey = DeviceRegister.getRegistrationId(getActivity());
            String androidId = AndroidIdDeviceParameter.generateAndroidId(getActivity());

            // Device data is added only when both the registration id and the Android id are
            // non-empty.
            if (!TextUtils.isEmpty(gcmKey) && !TextUtils.isEmpty(androidId)) {
                signUpModel.setAndroidDevice(new AndroidDevice(gcmKey, androidId));
            }

            // When offline, nothing is sent, no message appears here and the button stays enabled.
            if (CheckInternetConnection.isConnected(getActivity())) {
                KeyboardUtil.hide(getView());
                signUp(signUpModel);

                // The button stays disabled while the request runs. The failure callback
                // re-enables it, and the success path does not.
                progressBar.setVisibility(View.VISIBLE);
                btnSubmit.setEnabled(false);
            }

        } else {
            // A single toast. Each invalid field already shows its own message from the
            // validators.
            Toaster.showError(getActivity(), R.string.please_fix_errors_and_try_again);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored. getActivity() is checked because each branch
        // below uses the activity.
        if ((resultCode == Activity.RESULT_OK) && (getActivity() != null)) {
            switch (requestCode) {
                // phone code chosen
                case PhoneCodeChooserFragment.REQUEST_CODE:
                    // An empty or missing code puts back the default "code" label, and no prefix
                    // is sent then.
                    mCurrentPhoneCode = data.getStringExtra(PhoneCodeChooserFragment.ARG_PHONE_CODE);

                    if (!(TextUtils.isEmpty(mCurrentPhoneCode))) {
                        tvPhoneCode.setText(mCurrentPhoneCode);
                    } else {
                        tvPhoneCode.setText(R.string.code);
                    }

                    break;
                // avatar taken or picked
                case 111:
                case ChooseImageHelper.REQUEST_CODE_PICK_IMAGE:
                    if (mChooseImageHelper != null) {
                        // A null result keeps the avatar chosen earlier.
                        String avatarPath = mChooseImageHelper.onActivityResult(requestCode, data);

                        if (avatarPath != null) {
                            mAvatarPath = avatarPath;
                            // Glider loads the chosen file into the avatar view, which is made
                            // visible in case it was hidden.
                            Glider.show(getActivity(), new File(mAvatarPath), ivAvatar);
                            ivAvatar.setVisibility(View.VISIBLE);
                            changeButtonAvatarTitle();
                        }
                    }

                    break;

                // phone confirmed by SMS
                case PhoneConfirmFragment.REQUEST_CODE:
                    // Navigation for a user who needs SMS confirmation waits until this
                    // confirmation result comes back OK.
                    moveToNextFragment();
                    break;
            }
        }
    }


    /**
     * The button title depends only on whether mAvatarPath is set.
     */
    private void changeButtonAvatarTitle() {
        btnAvatar.setText(mAvatarPath == null ? getString(R.string.button_edit_text_add_avatar_title) :
                getString(R.string.button_edit_text_change_avatar_title));
    }

    /**
     * Runs SignUpRequest through the spice manager. Success passes the returned user to
     * finishSignUp. Failure hides the progress bar, re-enables submit and shows the server error.
     */
    private void signUp(SignUpModel model) {
        getSpiceManager().execute(new SignUpRequest(model), new BaseErrorRequestListener<RealmUser>
                (getActivity()) {

            @Override
            public void onRequestSuccess(RealmUser realmUser) {
                finishSignUp(realmUser);
            }

            @Override
            public void onRequestFailure(int error, ErrorResponse response) {
                progressBar.setVisibility(View.INVISIBLE);
                btnSubmit.setEnabled(true);

                // The outer-class qualifier directs the call to this fragment's showError.
                LoginSignUpFragment.this.showError(response);
            }
        });
    }

    /**
     * The success toast appears even when realmUser is null. In that case nothing else happens and
     * submit stays disabled.
     */
    private void finishSignUp(RealmUser realmUser) {
        FragmentActivity activity = getActivity();
        progressBar.setVisibility(View.INVISIBLE);
        Toaster.showShort(activity, getString(R.string.registration_is_successful));

        if (realmUser == null) {
            return;
        }

        // A user who needs SMS confirmation goes to PhoneConfirmFragment. Navigation then waits
        // until that fragment returns OK to onActivityResult.
        if (realmUser.isSmsConfirmation()) {
            PhoneConfirmFragment.startInActivityForResult(this);
        } else {
            moveToNextFragment();
        }
    }

    private void showError(ErrorResponse response) {
        // A response with an error object shows its messages on several lines. Anything else falls
        // back to the generic toast.
        if ((response != null) && (response.error != null)) {
            response.showMultilineError(getActivity());

        } else {
            Toaster.showError(getActivity(), R.string.please_fix_errors_and_try_again);
        }
    }

    /**
     * Pops the top back-stack entry at once, then replaces the container. With arguments it opens
     * the fragment class named there, passing its nested bundle. Without arguments it opens
     * GadgetListFragment.
     */
    private void moveToNextFragment() {
        FragmentActivity activity = getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.popBackStackImmediate();

        if (mBundle != null) {
            Bundle bundle = mBundle.getBundle(LoginFragment.BUNDLE);
            String fragmentName = mBundle.getString(LoginFragment.FRAGMENT);

            // When arguments exist but name no fragment, the container is not replaced.
            if ((fragmentName != null)) {
                fm.beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(activity, fragmentName, bundle))
                        .commit();
            }
        } else {
            fm.beginTransaction()
                    .replace(R.id.container, GadgetListFragment.Companion.newInstance())
                    .commit();
        }

        // The activity is told of the login whether or not a fragment was opened above.
        if (activity instanceof LoginFragment.LoginListener) {
            ((LoginFragment.LoginListener) activity).onLoginSuccess();
        }
    }

    @Override
    public void onDestroy() {
        // Detached here so a later country change does not call back into a fragment that is being
        // destroyed.
        if (mCountriesResults != null) {
            mCountriesResults.removeChangeListener(mCountriesChangeListener);
        }

        super.onDestroy();
    }
}
