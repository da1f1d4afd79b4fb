/*
 * Read-only profile screen for the stored user. It inflates a layout of field rows and makes a row
 * visible only when the app's end-user field list names that field and the user has a non-empty
 * value for it. Nothing here hides a row, so every other row keeps the visibility set in the
 * layout. Custom fields are added as extra inflated rows. Edit swaps in LoginEditProfile on the
 * back stack, and Change opens LoginChangePassword as a dialog. The user is read once, when the
 * view is created.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.RealmUserDeserializer;
import com.lannoren.appmakerstorenative.data.realm.EndUserCustomField;
import com.lannoren.appmakerstorenative.data.realm.EndUserField;
import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.utils.Glider;

import io.realm.RealmList;

import java.util.Date;
import java.util.List;

public class LoginShowProfile extends BaseAppFragment {

    /**
     * Used both as the back stack entry name for the edit screen and as the tag of the password
     * dialog.
     */
    public static final String LOGIN = "login";
    private TextView textViewLogin;
    private TextView textViewEmail;
    private TextView textViewFirstName;
    private TextView textViewLastName;
    private TextView textViewPhone;
    private TextView textViewCountry;
    private TextView textViewGender;
    private LinearLayout linearLayoutCountry;
    private LinearLayout linearLayoutFirstName;
    private LinearLayout linearLayoutLastName;
    private LinearLayout linearLayoutLogin;
    private LinearLayout linearLayoutPhone;
    private LinearLayout linearLayoutEmail;
    private LinearLayout linearLayoutCustomFields;
    /**
     * Kept so rows without a cached field (gender, avatar, contact email, birthdate, zip, city,
     * address) can be looked up when their key appears.
     */
    private View rootView;

    public static LoginShowProfile newInstance() {
        return new LoginShowProfile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login_show_profile, container, false);

        textViewLogin = (TextView) rootView.findViewById(R.id.text_view_login);
        textViewEmail = (TextView) rootView.findViewById(R.id.text_view_email);
        textViewFirstName = (TextView) rootView.findViewById(R.id.text_view_first_name);
        textViewLastName = (TextView) rootView.findViewById(R.id.text_view_last_name);
        textViewPhone = (TextView) rootView.findViewById(R.id.text_view_phone);
        textViewCountry = (TextView) rootView.findViewById(R.id.text_view_country);
        textViewGender = (TextView) rootView.findViewById(R.id.text_view_gender);
        linearLayoutCountry = (LinearLayout) rootView.findViewById(R.id.linear_layout_country);
        linearLayoutFirstName = (LinearLayout) rootView.findViewById(R.id.linear_layout_first_name);
        linearLayoutLastName = (LinearLayout) rootView.findViewById(R.id.linear_layout_last_name);
        linearLayoutLogin = (LinearLayout) rootView.findViewById(R.id.linear_layout_login);
        linearLayoutPhone = (LinearLayout) rootView.findViewById(R.id.linear_layout_phone);
        linearLayoutEmail = (LinearLayout) rootView.findViewById(R.id.linear_layout_email);
        linearLayoutCustomFields = (LinearLayout) rootView.findViewById(R.id.linear_layout_custom_fields);

        Button buttonEdit = (Button) rootView.findViewById(R.id.button_edit);
        Button buttonChange = (Button) rootView.findViewById(R.id.button_change);
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Created by class name with no arguments, so the edit screen loads the user
                // itself.
                Fragment fragment = Fragment.instantiate(getActivity(), LoginEditProfile.class.getCanonicalName());
                FragmentManager fm = LoginShowProfile.this.getFragmentManager();
                fm.beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack(LOGIN)
                        .commit();
            }
        });
        buttonChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final DialogFragment loginChangePassword = (DialogFragment) DialogFragment.instantiate(
                        LoginShowProfile.this.getActivity(), LoginChangePassword.class.getCanonicalName());
                loginChangePassword.show(getFragmentManager(), LOGIN);
            }
        });

        // Standard fields are filled first, then the custom field block below them.
        setViewsFromCursor();
        initCustomFields();
        return rootView;
    }

    /**
     * Hides the block when there is no user or no custom fields. Otherwise it rebuilds one row per
     * field whose value is non-empty, and a title such as "Size" is shown as "Size:".
     */
    private void initCustomFields() {
        final RealmUser user = RealmUser.getUser();
        if (user != null && !user.getCustomFields().isEmpty()) {
            linearLayoutCustomFields.setVisibility(View.VISIBLE);
            final RealmList<EndUserCustomField> endUserCustomFields = user.getCustomFields();
            // Clearing first keeps rows from doubling when the view is created again, for example
            // after returning from the edit screen.
            linearLayoutCustomFields.removeAllViews();
            for (EndUserCustomField field : endUserCustomFields) {
                final LinearLayout rootElementView = (LinearLayout) getActivity().getLayoutInflater()
                        .inflate(R.layout.fragment_login_show_profile_custom_field, null);
                String title = field.getTitle();
                // A null title leaves the inflated layout's default title text, but the row is
                // still added if it has a value.
                if (title != null) {
                    TextView textView = (TextView) rootElementView.findViewById(R.id.text_view_custom_field_title);
                    textView.setText(title + ":");
                }
                String value = field.getValue();
                if (value != null) {
                    TextView tv = (TextView) rootElementView.findViewById(R.id.text_view_custom_field);
                    tv.setText(value);
                }
                // Rows with a null or empty value are inflated but never attached.
                if (!TextUtils.isEmpty(value)) {
                    linearLayoutCustomFields.addView(rootElementView);
                }
            }
        } else {
            linearLayoutCustomFields.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing is shown if either the stored user or the configured field list is missing; each key
     * maps to a fixed row, so list order does not affect placement.
     */
    private void setViewsFromCursor() {
        final RealmUser user = RealmUser.getUser();
        List<EndUserField> endUserFields = RealmAppStatus.getInstance().getEndUserFields();
        if (user != null && endUserFields != null) {
            for (EndUserField field : endUserFields) {
                String key = field.getKey();
                setNotEmptyViewFromCursor(user, key);
            }
        }
    }

    private void setNotEmptyViewFromCursor(RealmUser user, String key) {
        // Keys without a case, such as any unknown key, leave the screen unchanged.
        switch (key) {
            case "email":
                setNotEmptyText(linearLayoutEmail, textViewEmail, user.getEmail());
                break;
            case "gender":
                // A null Boolean means gender is unset, and the row stays as the layout defines
                // it; true shows the female string.
                if (user.isFemale() != null) {
                    textViewGender.setText(user.isFemale() ? R.string.female : R.string.male);
                    rootView.findViewById(R.id.linear_layout_gender).setVisibility(View.VISIBLE);
                }
                break;
            case "avatar":
                Photo avatar = user.getAvatar();
                final LinearLayout avatarBlockLinearLayout = (LinearLayout) rootView.findViewById(R.id.show_profile_avatar_block);
                // Loads the avatar's original image URL; with no avatar the block is left as the
                // layout defines it.
                if (avatar != null) {
                    avatarBlockLinearLayout.setVisibility(View.VISIBLE);
                    ImageView imageViewAvatar = (ImageView) rootView.findViewById(R.id.show_profile_avatar_image);
                    Glider.show(getActivity(), avatar.getOriginal(), imageViewAvatar);
                }
                break;
            // The single "name" key controls two rows, and each is shown independently when its
            // own value is non-empty.
            case "name":
                setNotEmptyText(linearLayoutFirstName, textViewFirstName, user.getFirstName());
                setNotEmptyText(linearLayoutLastName, textViewLastName, user.getLastName());
                break;
            case "phone":
                setNotEmptyText(linearLayoutPhone, textViewPhone, user.getPhone());
                break;
            case "contact_email":
                setNotEmptyText((LinearLayout) rootView.findViewById(R.id.linear_layout_contact_email),
                        (TextView) rootView.findViewById(R.id.text_view_contact_email),
                        user.getContactEmail());
                break;
            case "login":
                setNotEmptyText(linearLayoutLogin, textViewLogin, user.getLogin());
                break;
            // The key refers to the country id, but the displayed value is the country name.
            case "country_id":
                setNotEmptyText(linearLayoutCountry, textViewCountry, user.getCountryName());
                break;
            case "birthdate":
                // Birthdate is treated as epoch milliseconds with 0 meaning unset; formatting uses
                // the same DATE_FORMAT as the deserializer.
                long birthDate = user.getBirth();
                LinearLayout linearLayoutBirthdate = (LinearLayout) rootView.findViewById(R.id.linear_layout_birthdate);
                TextView textViewBirthDate = (TextView) rootView.findViewById(R.id.text_view_birthdate);
                if (birthDate != 0) {
                    linearLayoutBirthdate.setVisibility(View.VISIBLE);
                    textViewBirthDate.setText(RealmUserDeserializer.DATE_FORMAT.format(new Date(birthDate)));
                }
                break;
            case "zip":
                setNotEmptyText((LinearLayout) rootView.findViewById(R.id.linear_layout_zip),
                        (TextView) rootView.findViewById(R.id.text_view_zip),
                        user.getZip());
                break;
            case "city":
                setNotEmptyText((LinearLayout) rootView.findViewById(R.id.linear_layout_city),
                        (TextView) rootView.findViewById(R.id.text_view_city),
                        user.getCity());
                break;
            case "address":
                setNotEmptyText((LinearLayout) rootView.findViewById(R.id.linear_layout_address),
                        (TextView) rootView.findViewById(R.id.text_view_address),
                        user.getAddress());
                break;
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both leave the row untouched; this method
     * only ever makes a row visible.
     */
    private void setNotEmptyText(View linearLayout, TextView textView, String value) {
        if (!TextUtils.isEmpty(value)) {
            linearLayout.setVisibility(View.VISIBLE);
            textView.setText(value);
        }
    }
}
