/*
 * Lets a signed-in end user edit their profile: the form is filled from the locally stored user,
 * shows only the fields the app configuration lists, and posts the edited values back.
 * onCreateView starts two background requests, for the country list and the server profile, then
 * runs initFields at once, which fills the inputs, builds the country spinner, registers
 * validators and inflates one input per configured custom field. On submit, validateAndPost checks
 * both validator sets, copies the configured fields and every custom field into a SignUpModel and
 * hands it to updateUser, which blocks the screen with a progress dialog until the reply. A
 * Facebook button links or unlinks the account through a token tracker, whose login result arrives
 * via onActivityResult.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.LoginCountriesSpinnerAdapter;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.entity.login.LoginUser;
import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel;
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.CountriesListRequest;
import com.lannoren.appmakerstorenative.data.network.request.EndUserAuthLinkRequest;
import com.lannoren.appmakerstorenative.data.network.request.LoginShowProfileRequest;
import com.lannoren.appmakerstorenative.data.network.request.UpdateUserRequest;
import com.lannoren.appmakerstorenative.data.realm.Country;
import com.lannoren.appmakerstorenative.data.realm.EndUserCustomField;
import com.lannoren.appmakerstorenative.data.realm.EndUserField;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.managers.FacebookManager;
import com.lannoren.appmakerstorenative.utils.BitmapUtils;
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection;
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper;
import com.lannoren.appmakerstorenative.utils.CustomDatePicker;
import com.lannoren.appmakerstorenative.utils.Glider;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.lannoren.appmakerstorenative.utils.TagLog;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.internal.CallbackManagerImpl;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The edit texts and sections are bound once in onCreateView and read again on submit. The
 * validators and the custom-field map are built only by initFields, so they stay null when no
 * stored user exists.
 */
public class LoginEditProfile extends BaseAppFragment implements View.OnClickListener {
    private Spinner spinnerCountry;
    private MaterialEditText etLogin, etEmail, etFirstName, etLastName, etPhone;
    private Button btnAvatar, btnFacebook;
    private ImageView ivAvatar;
    private RadioGroup rgGender;

    private MaterialEditText etCity, etZip, etAddress, etContactEmail;
    /**
     * Country id of the stored user, which initCountries uses to pick the spinner row; it stays 0
     * when no stored user exists.
     */
    private long mUserCountry;
    /**
     * Backs the spinner adapter, so on submit a spinner position is also an index into this list.
     */
    private List<Country> mCountriesList;

    private LinearLayout llCustomFields;
    /**
     * Maps each custom field id to its generated input, in ascending id order; null until
     * initCustomFields finds at least one field.
     */
    private TreeMap<Long, EditText> mSortedMapCustomFields;

    private ChooseImageHelper mChooseImageHelper;
    /**
     * Path of the last picked image, null until a pick succeeds; an avatar is sent only when this
     * is set and "avatar" is a configured field.
     */
    private String mImageUri;
    private FacebookManager mFacebookManager;
    /**
     * Null until the first connect attempt. While set, onActivityResult treats a login result that
     * leaves the token unchanged as a cancelled login.
     */
    private AccessTokenTracker mFacebookTracker;

    // Validation
    private MaterialEditTextMassValidator mValidator, mCustomFieldsValidator;

    // Birth date
    private CustomDatePicker datePickerBirthdate;

    /**
     * Created anew on each online submit and dismissed by the update listener.
     */
    private ProgressDialog progressDialog;

    private LinearLayout llCountry, llPhoto, llBirthdate, llGender;

    /**
     * Social accounts from the server profile reply; null until it arrives, and
     * isSocialModelLinked then reports false.
     */
    private List<SocialModel> mSocialModels;
    private boolean mIsFacebookLinked;

    public static LoginEditProfile newInstance() {
        return new LoginEditProfile();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists because onActivityResult and the profile listener both
        // depend on it.
        mFacebookManager = new FacebookManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_edit_profile, container, false);

        // Fields

        etLogin = (MaterialEditText) view.findViewById(R.id.edit_text_login);
        etEmail = (MaterialEditText) view.findViewById(R.id.edit_text_email);
        etFirstName = (MaterialEditText) view.findViewById(R.id.edit_text_first_name);
        etLastName = (MaterialEditText) view.findViewById(R.id.edit_text_last_name);
        btnAvatar = (Button) view.findViewById(R.id.button_edit_text_add_avatar);
        ivAvatar = (ImageView) view.findViewById(R.id.edit_profile_avatar_image);
        etPhone = (MaterialEditText) view.findViewById(R.id.edit_text_phone);
        spinnerCountry = (Spinner) view.findViewById(R.id.spinner_country);
        etCity = (MaterialEditText) view.findViewById(R.id.edit_text_city);
        etZip = (MaterialEditText) view.findViewById(R.id.edit_text_zip_code);
        etAddress = (MaterialEditText) view.findViewById(R.id.edit_text_address);
        rgGender = (RadioGroup) view.findViewById(R.id.radio_group_gender);
        etContactEmail = (MaterialEditText) view.findViewById(R.id.edit_text_contact_email);
        llCustomFields = (LinearLayout) view.findViewById(R.id.linear_layout_custom_fields);
        datePickerBirthdate = (CustomDatePicker) view.findViewById(R.id.date_picker_birthdate);

        // Sections
        llCountry = (LinearLayout) view.findViewById(R.id.linear_layout_country);
        llPhoto = (LinearLayout) view.findViewById(R.id.linear_layout_photo);
        llBirthdate = (LinearLayout) view.findViewById(R.id.linear_layout_birthdate);
        llGender = (LinearLayout) view.findViewById(R.id.linear_layout_gender);

        // Social
        btnFacebook = (Button) view.findViewById(R.id.btnFacebook);

        Button btnCancel = (Button) view.findViewById(R.id.button_cancel);
        Button btnSubmit = (Button) view.findViewById(R.id.button_submit);

        // Fetch countries
        getSpiceManager().execute(new CountriesListRequest(), mCountriesRequestListener);

        // User
        getSpiceManager().execute(new LoginShowProfileRequest(), mLoginUserRequestListener);

        btnCancel.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        btnAvatar.setOnClickListener(this);
        btnFacebook.setOnClickListener(this);

        // Caps the picker at the current moment so a future birth date cannot be chosen.
        datePickerBirthdate.setMaxDate(new Date().getTime());
        // Built with the fragment, so its permission and activity results come back here and are
        // relayed from onRequestPermissionsResult and onActivityResult.
        mChooseImageHelper = new ChooseImageHelper(this);

        initFields();
        return view;
    }

    private void initFields() {
        // Without a stored user nothing is filled and no validators are made; the form keeps its
        // layout defaults.
        RealmUser user = RealmUser.getUser();
        if (user == null) {
            return;
        }

        mUserCountry = user.getCountryId();

        // Null values from the stored user leave the matching inputs blank.
        etLogin.setText(user.getLogin());
        etEmail.setText(user.getEmail());
        etFirstName.setText(user.getFirstName());
        etLastName.setText(user.getLastName());
        etPhone.setText(user.getPhone());
        etCity.setText(user.getCity());
        etZip.setText(user.getZip());
        etAddress.setText(user.getAddress());
        etContactEmail.setText(user.getContactEmail());

        // An existing avatar switches the button to its change title and loads the original image
        // URL into the preview.
        if (user.getAvatar() != null) {
            setButtonAvatarName(false);
            Glider.show(getActivity(), user.getAvatar().getOriginal(), ivAvatar);
        }

        // isFemale is tri-state; null leaves both radio buttons unchecked.
        if (user.isFemale() != null) {
            rgGender.check(user.isFemale() ? R.id.radio_button_female : R.id.radio_button_male);
        }

        // Zero or a negative value means no birth date, so the picker keeps its default.
        if (user.getBirth() > 0) {
            try {
                long birthTimeStamp = user.getBirth();
                // The stored millis are split into fields in the default time zone. Calendar.MONTH
                // is zero-based and is passed on unchanged, so a January birthday gives mm = 0.
                Calendar c = Calendar.getInstance(Locale.getDefault());
                c.setTimeInMillis(birthTimeStamp);
                int yyyy = c.get(Calendar.YEAR);
                int mm = c.get(Calendar.MONTH);
                int dd = c.get(Calendar.DAY_OF_MONTH);
                datePickerBirthdate.updateDate(yyyy, mm, dd);
            } catch (NumberFormatException ignored) {
            }
        }

        // Countries come first so that the spinner already has the user's row selected when the
        // country check in the validator setup looks at it.
        initCountries();

        // Init validator
        prepareValidationFormAndValidate();

        // Custom fields
        initCustomFields();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Relayed so the image helper can continue a pick that was waiting on a permission.
        mChooseImageHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Appends the obligatory suffix to both the hint and the floating label. The contains check
     * stops a second call from doubling the suffix, and a field without a hint is left alone.
     */
    private void setObligatoryHint(MaterialEditText editText) {
        String obligatory = " (" + getString(R.string.obligatory) + ")";
        CharSequence hint = editText.getHint();
        if (hint != null && !hint.toString().contains(obligatory)) {
            editText.setHint(hint + obligatory);
            editText.setFloatingLabelText(hint + obligatory);
        }
    }

    /**
     * Walks the app's configured end-user fields. Each known key makes its input or section
     * visible, and obligatory keys get the suffix and a rule in mValidator. Unknown keys are
     * ignored. Nothing is checked here; validate runs only in validateAndPost.
     */
    private void prepareValidationFormAndValidate() {
        mValidator = new MaterialEditTextMassValidator();

        MaterialEditTextMassValidator.EmptyValidator notEmpty = new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty));
        MaterialEditTextMassValidator.EmailValidator validEmail = new MaterialEditTextMassValidator.EmailValidator(getString(R.string.formvalidations_not_email));

        // When the configuration has no field list, no field is made visible or required here.
        List<EndUserField> fields = RealmAppStatus.getInstance().getEndUserFields();
        if (fields != null) {
            for (EndUserField field : fields) {
                String key = field.getKey();
                boolean isObligatory = field.isObligatory();
                switch (key) {
                    case "name":
                        etFirstName.setVisibility(View.VISIBLE);
                        etLastName.setVisibility(View.VISIBLE);
                        if (isObligatory) {
                            setObligatoryHint(etFirstName);
                            setObligatoryHint(etLastName);
                            // One key covers both name parts, so both become required together.
                            mValidator.add(etFirstName, notEmpty);
                            mValidator.add(etLastName, notEmpty);
                        }
                        break;

                    // Photo, gender and birth date are only made visible; they get no validator
                    // even when obligatory.
                    case "avatar":
                        llPhoto.setVisibility(View.VISIBLE);
                        break;

                    case "login":
                        etLogin.setVisibility(View.VISIBLE);
                        if (isObligatory) {
                            setObligatoryHint(etLogin);
                            mValidator.add(etLogin, notEmpty);
                        }
                        break;

                    case "gender":
                        llGender.setVisibility(View.VISIBLE);
                        break;

                    case "phone":
                        etPhone.setVisibility(View.VISIBLE);
                        if (isObligatory) {
                            setObligatoryHint(etPhone);
                            mValidator.add(etPhone, notEmpty);
                        }
                        break;

                    case "birthdate":
                        llBirthdate.setVisibility(View.VISIBLE);
                        break;

                    case "country_id":
                        llCountry.setVisibility(View.VISIBLE);
                        if (isObligatory) {
                            // Country has no validator. An obligatory country only gets an error
                            // on the spinner's selected text view, once at setup and only if
                            // nothing is selected. An empty spinner has no selected view, and then
                            // no error shows.
                            if (spinnerCountry.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
                                TextView errorText = (TextView) spinnerCountry.getSelectedView();
                                if (errorText != null) {
                                    errorText.setError("Nothing selected");
                                }
                            }
                        }
                        break;

                    case "address":
                        etAddress.setVisibility(View.VISIBLE);
                        if (isObligatory) {
                            setObligatoryHint(etAddress);
                            mValidator.add(etAddress, notEmpty);
                        }
                        break;

                    case "email":
                        etEmail.setVisibility(View.VISIBLE);
                        if (isObligatory) {
                            // An obligatory email must be both non-empty and well formed.
                            mValidator.add(etEmail, notEmpty);
                            mValidator.add(etEmail, validEmail);
                            setObligatoryHint(etEmail);
                        }
                        break;

                    case "contact_email":
                        etContactEmail.setVisibility(View.VISIBLE);
                        if (isObligatory) {
                            setObligatoryHint(etContactEmail);
                            // Only the format rule is added here, without the empty rule that
                            // email gets.
                            mValidator.add(etContactEmail, validEmail);
                        }
                        break;

                    case "zip":
                        etZip.setVisibility(View.VISIBLE);
                        if (isObligatory) {
                            setObligatoryHint(etZip);
                            mValidator.add(etZip, notEmpty);
                        }
                        break;

                    case "city":
                        etCity.setVisibility(View.VISIBLE);
                        if (isObligatory) {
                            setObligatoryHint(etCity);
                            mValidator.add(etCity, notEmpty);
                        }
                        break;
                }
            }
        }
    }

    private void initCountries() {
        // Read straight from Realm, so an early call may find an empty list; the countries
        // listener calls this again. Selection stops at the first row whose id equals
        // mUserCountry, and with no match the spinner keeps its default row.
        mCountriesList = getRealm().where(Country.class).findAll();
        spinnerCountry.setAdapter(new LoginCountriesSpinnerAdapter(getActivity(), mCountriesList));
        for (int i = 0; i < mCountriesList.size(); i++) {
            Country country = mCountriesList.get(i);
            if (country.getId() == mUserCountry) {
                spinnerCountry.setSelection(i);
                break;
            }
        }
    }

    private void initCustomFields() {
        RealmUser user = RealmUser.getUser();
        RealmAppStatus appStatus = RealmAppStatus.getInstance();
        // With no custom fields the section is hidden, and mSortedMapCustomFields and
        // mCustomFieldsValidator stay as they were, null on a first call, so submit skips them.
        if (appStatus == null
                || appStatus.getCustomFields() == null
                || appStatus.getCustomFields().isEmpty()) {
            llCustomFields.setVisibility(View.GONE);
            return;
        }

        llCustomFields.setVisibility(View.VISIBLE);
        // Clearing first stops a repeat call from stacking duplicate inputs.
        llCustomFields.removeAllViews();

        // Rebuilt on each call so the map and the validator match the inputs inflated below.
        mSortedMapCustomFields = new TreeMap<>();
        mCustomFieldsValidator = new MaterialEditTextMassValidator();
        MaterialEditTextMassValidator.EmptyValidator notEmpty = new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty));
        for (EndUserCustomField endUserCustomField : appStatus.getCustomFields()) {

            MaterialEditText editText = (MaterialEditText) getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_login_sign_up_edit_custom_field, llCustomFields, false);

            String hint = endUserCustomField.getTitle();
            long customId = endUserCustomField.getId();
            boolean isObligatory = endUserCustomField.isObligatory();
            if (isObligatory) {
                hint += " (" + getString(R.string.obligatory) + ")";
            }
            editText.setHint(hint);
            editText.setFloatingLabelText(hint);
            // Normal floating label mode
            editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_NORMAL);

            // Set value
            String value = null;
            // The user's saved value is matched by id; with no match, value stays null and the
            // input starts empty.
            if (user != null) {
                for (EndUserCustomField userCustomField : user.getCustomFields()) {
                    if (userCustomField.getId() == customId) {
                        value = userCustomField.getValue();
                        break;
                    }
                }
            }
            editText.setText(value);

            // Keyed by id, so two fields with the same id would leave one map entry while both
            // inputs stay in the layout.
            mSortedMapCustomFields.put(customId, editText);

            if (isObligatory) {
                mCustomFieldsValidator.add(editText, notEmpty);
            }

            llCustomFields.addView(editText);
        }
    }

    /**
     * true selects the add title; false selects the change title, used once an avatar exists or
     * has been picked.
     */
    private void setButtonAvatarName(boolean isAdd) {
        btnAvatar.setText(getString(isAdd ? R.string.button_edit_text_add_avatar_title : R.string.button_edit_text_change_avatar_title));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                // Leaves without saving, so edits are dropped.
                getActivity().onBackPressed();
                break;
            case R.id.button_edit_text_add_avatar:
                if (mChooseImageHelper != null) {
                    mChooseImageHelper.selectImage();
                }
                break;
            case R.id.button_submit:
                validateAndPost();
                break;
            case R.id.btnFacebook:
                connectFacebook();
                break;
        }
    }

    private RequestListener<RealmUser> mLoginUserRequestListener = new RequestListener<RealmUser>() {
        @Override
        public void onRequestSuccess(RealmUser realmUser) {
            // isAdded guards against a reply that arrives after the fragment has left its
            // activity. The button is shown only when the manager reports an active app id, and
            // the linked state comes from the server's social list, not from stored data.
            if (isAdded()) {
                if (mFacebookManager.hasActiveAppId()) {
                    btnFacebook.setVisibility(View.VISIBLE);
                }
                mSocialModels = realmUser.getSocialModelsList();
                mIsFacebookLinked = isSocialModelLinked("facebook");
                setFacebookBtnText();
            }
        }

        @Override
        public void onRequestFailure(SpiceException e) {
        }
    };

    private RequestListener<Country.CountryList> mCountriesRequestListener = new RequestListener<Country.CountryList>() {
        @Override
        public void onRequestSuccess(Country.CountryList countryArrayList) {
            if (isAdded()) {
                // Re-reads the countries now stored and selects the user's row again.
                initCountries();
            }
        }

        @Override
        public void onRequestFailure(SpiceException e) {
        }
    };

    /**
     * The button is disabled until a link or unlink listener, setFacebookBtnText, or a cancelled
     * or failed Facebook login re-enables it; this blocks double submits.
     */
    private void connectFacebook() {
        btnFacebook.setEnabled(false);
        if (mIsFacebookLinked) {
            // Unlinking sends only the provider name with null id and token; false selects unlink.
            SocialModel socialModel = new SocialModel("facebook", null, null);
            getSpiceManager().execute(new EndUserAuthLinkRequest(socialModel, false), unlinkFacebookRequestListener);
        } else {
            mFacebookTracker = new AccessTokenTracker() {
                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                    // Only a non-null new token starts linking, and stopping the tracker right
                    // after means one login sends one link request.
                    if (currentAccessToken != null) {
                        SocialModel socialModel = new SocialModel("facebook", currentAccessToken.getUserId(), currentAccessToken.getToken());
                        getSpiceManager().execute(new EndUserAuthLinkRequest(socialModel, true), linkFacebookRequestListener);
                        stopTracking();
                    }
                }
            };
            mFacebookManager.startTracking(this, mFacebookTracker);
        }
    }

    private RequestListener<SocialModel> linkFacebookRequestListener = new RequestListener<SocialModel>() {
        @Override
        public void onRequestFailure(SpiceException e) {
            // Failure only re-enables the button; the linked state and its text stay as they were.
            btnFacebook.setEnabled(true);
        }

        @Override
        public void onRequestSuccess(SocialModel socialModel) {
            // setFacebookBtnText flips the text and also re-enables the button.
            mIsFacebookLinked = true;
            setFacebookBtnText();
        }
    };
    private RequestListener<SocialModel> unlinkFacebookRequestListener = new RequestListener<SocialModel>() {
        @Override
        public void onRequestFailure(SpiceException e) {
            btnFacebook.setEnabled(true);
        }

        @Override
        public void onRequestSuccess(SocialModel socialModel) {
            // The local Facebook session is cleared only after the server has removed the link.
            FacebookManager.logout(getActivity());
            mIsFacebookLinked = false;
            setFacebookBtnText();
        }
    };

    private boolean isSocialModelLinked(String provider) {
        if (mSocialModels != null) {
            for (SocialModel socialModel : mSocialModels) {
                // Exact, case-sensitive provider match; a missing list means not linked.
                if (socialModel.provider.equals(provider)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setFacebookBtnText() {
        String facebookBtnText = getString(mIsFacebookLinked
                ? R.string.facebook_disconnect_account : R.string.facebook_connect_account);
        btnFacebook.setEnabled(true);
        btnFacebook.setText(facebookBtnText);
    }

    private void validateAndPost() {
        // Custom fields are checked first and the result is stored, so both validators run and
        // mark their errors before the results are combined. With no custom fields the result is
        // true.
        boolean isCustomFieldsValid = (mCustomFieldsValidator == null || mCustomFieldsValidator.validate());
        // mValidator is created in initFields only when a stored user exists; without it the
        // fields count as valid.
        if ((mValidator != null && !mValidator.validate()) || !isCustomFieldsValid) {
            // Validation errors occurred
            Toaster.showError(getActivity(), R.string.please_fix_errors_and_try_again);
        } else {
            // Validation success

            SignUpModel signUpModel = new SignUpModel();
            LoginUser endUser = new LoginUser();
            signUpModel.setEndUser(endUser);

            // Only configured keys are copied; LoginUser members for other keys stay unset.
            List<EndUserField> fields = RealmAppStatus.getInstance().getEndUserFields();
            if (fields != null) {
                for (EndUserField field : fields) {
                    switch (field.getKey()) {
                        case "name":
                            endUser.setFirstName(etFirstName.getText().toString());
                            endUser.setLastName(etLastName.getText().toString());
                            break;

                        case "avatar":
                            if (mImageUri != null) {
                                // A picked image is resized and cropped to 512 by 512, then sent
                                // as JPEG at quality 90 in Base64 with DEFAULT flags, which wraps
                                // lines. If the bitmap comes back null, no image is set.
                                Bitmap bitmap = BitmapUtils.resizeAndCrop(mImageUri, 512, 512);
                                if (bitmap != null) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                                    byte[] bytes = baos.toByteArray();
                                    String avatar = Base64.encodeToString(bytes, Base64.DEFAULT);
                                    endUser.setProfileImage(avatar);
                                }
                            }
                            break;

                        case "login":
                            endUser.setLogin(etLogin.getText().toString());
                            break;

                        case "gender":
                            // An unchecked group returns -1, which counts as not female.
                            endUser.setFemale(rgGender.getCheckedRadioButtonId() == R.id.radio_button_female);
                            break;

                        case "phone":
                            endUser.setPhone(etPhone.getText().toString());
                            break;

                        case "birthdate":
                            // For a picker showing 5 March 1990, the millis format as
                            // "1990-03-05"; Locale.US keeps plain ASCII digits whatever the device
                            // language.
                            long birthdayMillis = LoginSignUpFragment.datePickerToDate(datePickerBirthdate);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            String date = sdf.format(new Date(birthdayMillis));
                            endUser.setBirthdate(date);
                            break;

                        case "country_id":
                            // INVALID_POSITION is -1, so with no selection the country id stays
                            // unset.
                            int position = spinnerCountry.getSelectedItemPosition();
                            Country country = position >= 0 ? mCountriesList.get(position) : null;
                            if (country != null) {
                                endUser.setCountryId(country.getId());
                            }
                            break;

                        case "address":
                            endUser.setAddress(etAddress.getText().toString());
                            break;

                        case "email":
                            endUser.setEmail(etEmail.getText().toString());
                            break;

                        case "contact_email":
                            endUser.setContactEmail(etContactEmail.getText().toString());
                            break;

                        case "zip":
                            endUser.setZip(etZip.getText().toString());
                            break;

                        case "city":
                            endUser.setCity(etCity.getText().toString());
                            break;
                    }
                }
            }

            // Custom fields
            if (mSortedMapCustomFields != null && !mSortedMapCustomFields.isEmpty()) {
                // Every custom input is sent, with blank ones as empty strings, keyed by field id.
                Map<Long, String> endUserCustomFields = new HashMap<>(mSortedMapCustomFields.size());

                Iterator<Map.Entry<Long, EditText>> it = mSortedMapCustomFields.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, EditText> pairs = it.next();
                    EditText editText = pairs.getValue();
                    String value = editText.getText().toString();
                    endUserCustomFields.put(pairs.getKey(), value);
                }

                endUser.setCustomFields(endUserCustomFields);
            }

            // When offline, nothing is sent and no message appears.
            if (CheckInternetConnection.isConnected(getActivity())) {
                KeyboardUtil.hide(getView());
                // The request is queued before the dialog is built; its listener later dismisses
                // progressDialog.
                updateUser(signUpModel);

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setIndeterminate(true);
                // Non-cancelable, so neither back nor an outside touch closes it while the update
                // runs.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                // The custom layout is set after show(), replacing the dialog's default content.
                progressDialog.setContentView(R.layout.progressdialog);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login results come back here and must be passed on for the token tracker to
        // fire. A cancelled or failed login leaves the token as it was: tracking stops and the
        // button is enabled again.
        AccessToken oldToken = mFacebookTracker != null ? AccessToken.getCurrentAccessToken() : null;
        mFacebookManager.deliverActivityResult(requestCode, resultCode, data);
        // Tokens are compared by reference, so any new token object counts as a completed login
        // and is left for the tracker to handle.
        if (mFacebookTracker != null && requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()
                && AccessToken.getCurrentAccessToken() == oldToken) {
            mFacebookTracker.stopTracking();
            btnFacebook.setEnabled(true);
        }
        // The image helper is asked on every result; one that yields no picture keeps an earlier
        // pick.
        if (mChooseImageHelper != null && getActivity() != null) {
            String imageUri = mChooseImageHelper.onActivityResult(requestCode, data);
            TagLog.d(this, "Chosen image url " + imageUri);
            if (imageUri != null) {
                mImageUri = imageUri;
                // The picked file is previewed at once but uploaded only on submit.
                Glider.show(getActivity(), new File(mImageUri), ivAvatar);
                setButtonAvatarName(false);
            }
        }
    }

    /**
     * Success dismisses the dialog, shows a toast and goes back. Failure shows the server error
     * and dismisses the dialog only while the fragment is attached.
     */
    private void updateUser(SignUpModel model) {
        getSpiceManager().execute(new UpdateUserRequest(model),
                new BaseErrorRequestListener<RealmUser>(getActivity()) {
                    @Override
                    public void onRequestSuccess(RealmUser realmUser) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Toaster.showShort(getActivity(), getString(R.string.profile_updated));
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onRequestFailure(int httpStatusCode, ErrorResponse error) {
                        showError(error);

                        if (isAdded() && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Falls back to the generic fix-errors toast when there is no error body or it carries no
     * error.
     */
    private void showError(ErrorResponse error) {
        if (error != null && error.error != null) {
            error.showMultilineError(getActivity());
        } else {
            Toaster.showError(getActivity(), getString(R.string.please_fix_errors_and_try_again));
        }
    }

}
