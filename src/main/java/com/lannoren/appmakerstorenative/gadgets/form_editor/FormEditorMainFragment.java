/*
 * Builds and submits a dynamic form for one gadget. Field definitions read from Realm become
 * inflated views chosen by type. Fields governed by conditional rules are shown or hidden from the
 * current select and multiselect choices. The visible fields are collected into a key-value map
 * and sent as a network request. Fields flagged to keep their value after submit are stored per
 * gadget and token as FormEditorItemKeep rows, read back into mKeepAfterSubmitMap, and used to
 * prefill views whenever the form is rebuilt.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.FormEditorSendRequest;
import com.lannoren.appmakerstorenative.data.realm.ConditionalLogicFormEditor;
import com.lannoren.appmakerstorenative.data.realm.FormEditorLocation;
import com.lannoren.appmakerstorenative.data.realm.FormEditorSelectOption;
import com.lannoren.appmakerstorenative.data.realm.Info;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.Rules;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation;
import com.lannoren.appmakerstorenative.managers.LocationChecker;
import com.lannoren.appmakerstorenative.utils.BitmapUtils;
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection;
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper;
import com.lannoren.appmakerstorenative.utils.CustomDatePicker;
import com.lannoren.appmakerstorenative.utils.Glider;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.lannoren.appmakerstorenative.view.CustomWebView;
import com.bumptech.glide.Glide;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Handles the reset, send and cancel buttons itself through onClick. Each FormEditorItem holds
 * both its definition and its built view, so typed answers survive hiding and re-attaching.
 */
public class FormEditorMainFragment extends BaseRealmGadgetFragment implements View.OnClickListener {
    /**
     * Type strings are matched against FormEditorItem.getType() in setLayout and sendData. A type
     * not listed here gets no view and is never sent.
     */
    private static final String IMAGE = "image";
    /**
     * Prefix of every request key. A field with id 12 is sent as "field[12]", and location parts
     * extend it, as in "field[12][title]".
     */
    private static final String FIELD = "field[";
    private static final String SELECT = "select";
    private static final String DATESELECT = "dateselect";
    private static final String INPUT = "input";
    private static final String TEXTAREA = "textarea";
    private static final String MULTISELECT = "multiselect";
    private static final String LOCATION = "location";

    /**
     * Marks "nothing chosen". A select field starts with it, the location spinner's placeholder
     * carries it, and a SELECT holding this value is left out of the request.
     */
    public static final int CHOOSER_ITEM_ID = -1;
    /**
     * Request code for the system location settings screen. onActivityResult uses it to keep that
     * result away from the image chooser helper.
     */
    private static final int REQUEST_CODE_GPS_SETTINGS = 1122;

    private TextView tvTitle;
    private ImageView ivPicture;
    private CustomWebView webViewDescription;
    /**
     * Scratch reference reused by every view builder, by onActivityResult and by sendData. It only
     * points at the layout currently being built or read.
     */
    private LinearLayout linearLayoutType;
    private LinearLayout llGadget;
    private CheckBox chbSendCopy;

    private ChooseImageHelper mChooseImageHelper;
    private String mTitle;
    /**
     * Form fields in Realm query order, which is also their order on screen. It is null when the
     * gadget has no items, and every method that uses it checks for that.
     */
    private ArrayList<FormEditorItem> mFormEditorItemList;
    /**
     * Detached conditional logic keyed by its own id, which setShowField looks up with the field's
     * id. It is null when the gadget has no rules.
     */
    private HashMap<Long, ConditionalLogicFormEditor> mLogicFormEditorHashMap;
    /**
     * Maps a field id to the stored string of a kept field: text, date, option ids or a file path.
     * It is null when nothing is stored for this gadget and token.
     */
    private HashMap<Long, String> mKeepAfterSubmitMap;
    /**
     * Image field whose button last opened the chooser, so onActivityResult knows which layout
     * receives the chosen path.
     */
    private FormEditorItem mFormEditorItemImage;
    /**
     * Set during sendData by checkMandatory or by an empty mandatory location, and reset at the
     * start of each send.
     */
    private boolean mIsMandatory;
    /**
     * Key under which kept values are stored and loaded. It is set in onViewCreated before
     * loadKeepData, which filters on it.
     */
    private String mToken;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gadget_formeditor_main, container, false);

        tvTitle = (TextView) view.findViewById(R.id.text_view_title);
        ivPicture = (ImageView) view.findViewById(R.id.image);
        webViewDescription = (CustomWebView) view.findViewById(R.id.text_view_description);
        llGadget = (LinearLayout) view.findViewById(R.id.linear_layout);
        chbSendCopy = (CheckBox) view.findViewById(R.id.send_copy);
        view.findViewById(R.id.button_reset).setOnClickListener(this);
        view.findViewById(R.id.button_send).setOnClickListener(this);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        // Created before any field is built, since image buttons, permission results and activity
        // results all go through this helper.
        mChooseImageHelper = new ChooseImageHelper(this);
        initRootSubgadgets();

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results to the image chooser helper as well.
        mChooseImageHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToken = UserToken.getStaticToken();
        // Without a stored user token, a fixed fallback string is used so kept values still have a
        // key. The send-copy checkbox is made visible only when a real token exists.
        if (mToken == null) {
            mToken = "lugeayqm1s2jo6";
        } else {
            chbSendCopy.setVisibility(View.VISIBLE);
        }
        // Order matters here. Kept values must be loaded before setLayout prefills views, and
        // items before setLayout builds them. The rules read in initGadgetData are needed by
        // setShowField, which must run before showLayout filters on isShow.
        loadKeepData();
        initItems();
        initGadgetData();
        setLayout();
        setShowField();
        showLayout();
    }

    /**
     * Fills the header from the gadget's form info and collects the conditional rules. A null
     * title hides the title view. mTitle, used as the title of every dialog, is set only when the
     * info exists.
     */
    private void initGadgetData() {
        RealmGadget gadget = getRealmGadget();
        if (gadget != null) {
            Info info = gadget.getFormEditorInfo();
            if (info != null) {
                String title = info.getTitle();
                if (title != null) {
                    tvTitle.setText(title);
                } else {
                    tvTitle.setVisibility(View.GONE);
                }

                String description = info.getDescription();
                if (description != null) webViewDescription.loadData(description);
                mTitle = gadget.getTitle();
            }
            // A missing photo gives a null URL, which is still passed to Glide with the
            // LogoTransformation.
            String url = gadget.getFormEditorPhoto() == null ? null : gadget.getFormEditorPhoto().getOriginal();
            Glide.with(getActivity()).load(url).asBitmap().transform(new LogoTransformation(getActivity())).into(ivPicture);


            if (gadget.getConditionalLogicContainer() != null) {
                RealmList<ConditionalLogicFormEditor> conditionalLogicFormEditorArrayList = gadget.getConditionalLogicContainer().getConditionalLogicFormEditorArrayList();
                if (!conditionalLogicFormEditorArrayList.isEmpty()) {
                    mLogicFormEditorHashMap = new HashMap<>();
                    for (ConditionalLogicFormEditor conditionalLogicFormEditor : conditionalLogicFormEditorArrayList) {
                        // copyFromRealm detaches each rule set so setShowField can read it later
                        // without the Realm query. A later rule set with the same id replaces an
                        // earlier one.
                        mLogicFormEditorHashMap.put(conditionalLogicFormEditor.getId(), getRealm().copyFromRealm(conditionalLogicFormEditor));
                    }
                }
            }
        }
    }

    /**
     * Wraps a detached copy of each stored item in a FormEditorItem, which also carries the view
     * and the user's current answer. If the query is empty, the list stays null and the form shows
     * no fields.
     */
    private void initItems() {
        RealmResults<RealmFormEditorItem> formEditorItems = getRealm().where(RealmFormEditorItem.class).equalTo("gadgetId", getGadgetId()).findAll();
        if (!formEditorItems.isEmpty()) {
            mFormEditorItemList = new ArrayList<>();
            for (RealmFormEditorItem formEditorItem : formEditorItems) {
                mFormEditorItemList.add(new FormEditorItem(getRealm().copyFromRealm(formEditorItem)));
            }
        }
    }

    /**
     * Rebuilds the kept-value map from scratch for this gadget and token. Clearing it to null
     * first means values deleted since the last load do not linger.
     */
    private void loadKeepData() {
        mKeepAfterSubmitMap = null;
        RealmResults<FormEditorItemKeep> formEditorItemKeepRealmResults = getRealm().where(FormEditorItemKeep.class).
                equalTo("gadgetId", getGadgetId()).equalTo("token", mToken).findAll();
        if (!formEditorItemKeepRealmResults.isEmpty()) {
            mKeepAfterSubmitMap = new HashMap<>(formEditorItemKeepRealmResults.size());
            for (FormEditorItemKeep item : formEditorItemKeepRealmResults) {
                // With duplicate field ids, the later row wins.
                mKeepAfterSubmitMap.put(item.getFieldId(), item.getValue());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_reset:
                // Reset rebuilds every field view from the definitions, clearing all answers
                // except kept fields, which setLayout prefills again from mKeepAfterSubmitMap.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle(mTitle)
                        .setMessage(getString(R.string.form_editor_reset_message))
                        .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                            dialog.dismiss();
                            setLayout();
                            setShowField();
                            showLayout();
                            // The title has to be made focusable in touch mode first, or
                            // requestFocus would not take it in touch mode.
                            tvTitle.setFocusableInTouchMode(true);
                            tvTitle.requestFocus();
                        });
                builder.show();
                break;
            case R.id.button_send:
                sendData();
                break;
            case R.id.button_cancel:
                if (getActivity() != null) {
                    // Cancel leaves the form the same way as the back key.
                    getActivity().onBackPressed();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a fresh view for each item by type and stores it on the item. Nothing is attached
     * here, so showLayout must follow. Items of an unlisted type keep whatever view they already
     * had.
     */
    private void setLayout() {
        if (mFormEditorItemList != null)
            for (FormEditorItem item : mFormEditorItemList) {
                switch (item.getType()) {
                    case MULTISELECT:
                        multiselect(item);
                        break;
                    case DATESELECT:
                        dateselect(item);
                        break;
                    case INPUT:
                        input(item);
                        break;
                    case TEXTAREA:
                        textarea(item);
                        break;
                    case SELECT:
                        select(item);
                        break;
                    case IMAGE:
                        image(item);
                        break;
                    case LOCATION:
                        location(item);
                        break;
                    default:
                        break;
                }
            }
    }

    /**
     * Recomputes isShow for each conditional field from its rule set. Unflagged items, or items
     * without a matching rule set, keep their current isShow. Example: action "show", logic "all",
     * rules "field 5 is 2" and "field 6 is 9". With option 2 chosen in field 5 and checkbox 9
     * unchecked in field 6, the first rule is true and the second false, so the loop breaks with
     * false and the field is hidden. With a "hide" action it would be shown.
     */
    private void setShowField() {
        if (mFormEditorItemList != null && mLogicFormEditorHashMap != null) {
            for (FormEditorItem item : mFormEditorItemList) {
                if (item.isConditionalLogic()) {
                    ConditionalLogicFormEditor logic = mLogicFormEditorHashMap.get(item.getId());
                    if (logic != null) {
                        boolean showField = "show".equals(logic.getActionType());
                        final boolean anyLogic = "any".equals(logic.getLogicType());
                        // A one-element array holds the result. After the loop it holds the last
                        // evaluated rule's result, which is the deciding one for both "any" and
                        // "all".
                        final boolean[] logicIsTrue = {false};
                        RealmList<Rules> rules = logic.getRules();
                        for (Rules rule : rules) {
                            // Any operator other than "is" is treated as its negation.
                            final boolean logicIsOperatorIS = "is".equals(rule.getOperator());
                            // Each rule starts false, so a rule pointing at a missing field, or at
                            // a field that is neither select nor multiselect, counts as not
                            // matching.
                            logicIsTrue[0] = false;
                            for (FormEditorItem itemField : mFormEditorItemList) {
                                if (itemField.getId() == rule.getField()) {
                                    switch (itemField.getType()) {
                                        case SELECT:
                                            // For a select, the rule's input is compared with the
                                            // chosen option id. With nothing chosen the id is
                                            // CHOOSER_ITEM_ID, so only a negated rule matches.
                                            if (itemField.getSelected() == rule.getInput() && logicIsOperatorIS
                                                    || itemField.getSelected() != rule.getInput() && !logicIsOperatorIS) {
                                                logicIsTrue[0] = true;
                                            }
                                            break;
                                        case MULTISELECT:
                                            // For a multiselect, the rule's input is an option id
                                            // looked up in the checkbox state map built by
                                            // multiselect().
                                            if ((itemField.getMultiselect().get(rule.getInput()) && logicIsOperatorIS)
                                                    || (!itemField.getMultiselect().get(rule.getInput()) && !logicIsOperatorIS)) {
                                                logicIsTrue[0] = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // "any" stops at the first matching rule, "all" at the first failing one
                            if (anyLogic == logicIsTrue[0]) {
                                break;
                            }
                        }

                        // The action type decides the outcome. "show" displays the field when the
                        // rules hold, and any other action hides it then.
                        if (showField) {
                            item.setShow(logicIsTrue[0]);
                        } else {
                            item.setShow(!logicIsTrue[0]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Detaches every field view and re-adds the visible ones in list order. Hidden fields keep
     * their views and typed input inside their items and reappear in place.
     */
    private void showLayout() {
        if (mFormEditorItemList != null) {
            llGadget.removeAllViews();
            for (FormEditorItem item : mFormEditorItemList) {
                if (item.getLinearLayout() != null) {
                    if (item.isShow()) {
                        llGadget.addView(item.getLinearLayout());
                    }
                }
            }
        }
    }

    /**
     * Clears the location text and any error, then asks LocationChecker for a position and an
     * address. The result reaches the item only through onAddressReceived.
     */
    private void setCurrentLocation(FormEditorItem item, TextView textView) {
        LocationChecker checker = new LocationChecker(getActivity());
        textView.setText("");
        textView.setTextColor(Color.BLACK);
        textView.setError(null);
        checker.setCallback(new LocationChecker.LocationCheckerCallback() {
            @Override
            public void onLocationChanged(@NonNull Location location) {

            }

            @Override
            public void onError() {
                // An empty error string marks the view with the error indicator but no text, while
                // the message itself goes into the text in red.
                textView.setError("");
                textView.setText(R.string.form_editor_location_error);
                textView.setTextColor(Color.RED);
                stopProgress(false);
                // Checking again lets the GPS dialog appear if the failure came from a disabled
                // provider. Its return value is not used here.
                checkConnectionAndGps();
            }

            @Override
            public void onAddressReceived(Address address) {
                stopProgress(false);
                // The address callback carries no coordinates, so they are read from the checker's
                // last position. Without one, nothing is stored and the connection and GPS check
                // runs again.
                Location location = checker.getCurrentLocation();
                if (location != null) {
                    String locationAddress = LocationChecker.Companion.getAddressAsString(address);
                    String latitude = String.valueOf(location.getLatitude());
                    String longitude = String.valueOf(location.getLongitude());

                    textView.setText(locationAddress);
                    // The place is stored on the item only here, so sendData sees a current
                    // location only after an address was received.
                    FormEditorLocation formEditorLocaton = new FormEditorLocation("Current location", locationAddress, latitude, longitude);
                    item.setFormEditorLocation(formEditorLocaton);
                }else {
                    checkConnectionAndGps();
                }
            }
        });

        // Progress starts and the checker connects only when the network and GPS are both
        // available. Otherwise no request is made.
        if (checkConnectionAndGps()) {
            startProgress();
            checker.connect(false,true);
        }
    }

    /**
     * Returns true only when the fragment is attached, a network connection exists and the GPS
     * provider is enabled. When connected but GPS is off, it also offers a dialog that opens the
     * system location settings under REQUEST_CODE_GPS_SETTINGS. Without a connection it returns
     * false with no dialog.
     */
    private boolean checkConnectionAndGps() {
        if (isAdded() && CheckInternetConnection.isConnected(getActivity())) {
            boolean enabled = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE))
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (enabled) {
                return true;
            } else {
                new android.app.AlertDialog.Builder(getActivity()).setTitle(getString(R.string.setting))
                        .setMessage(getString(R.string.now_gps_off_enable_it))
                        .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> startActivityForResult(
                                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_GPS_SETTINGS
                        )
                        ).show();
            }
        }
        return false;
    }

    /**
     * Builds a location field with a button for the current position and, when the item has preset
     * places, a spinner of them.
     */
    private void location(FormEditorItem item) {
        linearLayoutType = (LinearLayout) View.inflate(getActivity(), R.layout.fragment_gadget_formeditor_location, null);
        ((TextView) linearLayoutType.findViewById(R.id.header)).setText(item.getTitle());
        ((TextView) linearLayoutType.findViewById(R.id.tvHelp)).setText(item.getTitleHelp());
        TextView tvLocation = (TextView) linearLayoutType.findViewById(R.id.tvCurrentLocation);
        Spinner spinner = (Spinner) linearLayoutType.findViewById(R.id.spinner);
        // A rebuilt field starts empty; a kept place is set again when the spinner selects it.
        item.setFormEditorLocation(null);

        // The button resets the spinner to the placeholder and drops any chosen place before the
        // current position is fetched.
        linearLayoutType.findViewById(R.id.btnUseMyLocation).setOnClickListener(v -> {
            spinner.setSelection(0);
            item.setFormEditorLocation(null);
            setCurrentLocation(item, tvLocation);
        });

        // Without preset places, the whole chooser container is hidden.
        if (item.getFormEditorLocationList().size() > 0) {
            ArrayAdapter<FormEditorLocation> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
            List<FormEditorLocation> formEditorLocationList = new ArrayList<>();
            // Position 0 is a placeholder with id CHOOSER_ITEM_ID, which the listener below also
            // selects for it.
            formEditorLocationList.add(new FormEditorLocation(CHOOSER_ITEM_ID, getString(R.string.choose_place)));
            formEditorLocationList.addAll(item.getFormEditorLocationList());
            arrayAdapter.addAll(formEditorLocationList);
            spinner.setAdapter(arrayAdapter);
            // The kept value is the id saved from getSelected() in sendData, and the adapter
            // position with that id is selected. A kept CHOOSER_ITEM_ID matches the placeholder at
            // position 0.
            if (item.isKeepAfterSubmit() && mKeepAfterSubmitMap != null) {
                String value = mKeepAfterSubmitMap.get(item.getId());
                if (!TextUtils.isEmpty(value)) {
                    long selected = Integer.parseInt(value);
                    for (int i = 0; i < arrayAdapter.getCount(); i++) {
                        if (arrayAdapter.getItem(i).getId() == selected) {
                            spinner.setSelection(i);
                        }
                    }
                }
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The placeholder at position 0 records CHOOSER_ITEM_ID without touching the
                    // stored location, so a current position fetched earlier stays in place.
                    if (position != 0) {
                        FormEditorLocation formEditorLocaton = arrayAdapter.getItem(position);
                        item.setFormEditorLocation(formEditorLocaton);
                        // The selected id is what gets kept after submit, while the location
                        // object is what gets sent.
                        item.setSelected(formEditorLocaton.getId());
                    } else {
                        item.setSelected(CHOOSER_ITEM_ID);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        } else {
            linearLayoutType.findViewById(R.id.llChoosePlaceContainer).setVisibility(View.GONE);
        }

        item.setLinearLayout(linearLayoutType);
    }

    /**
     * Builds an image field. Its button remembers this item in mFormEditorItemImage and opens the
     * chooser, and onActivityResult later writes the chosen path into text_view_path.
     */
    private void image(FormEditorItem item) {
        linearLayoutType = (LinearLayout) View.inflate(getActivity(), R.layout.fragment_gadget_formeditor_image, null);
        ((TextView) linearLayoutType.findViewById(R.id.header)).setText(item.getTitle());
        linearLayoutType.findViewById(R.id.button).setOnClickListener(v -> {
            if (mChooseImageHelper != null) {
                mChooseImageHelper.selectImage();
            }
            mFormEditorItemImage = item;
        });

        // A kept path is shown again only if the file still exists, and the "file not chosen" text
        // is skipped. For a kept field the help text is not set, even when no path is stored.
        if (item.isKeepAfterSubmit() && mKeepAfterSubmitMap != null) {
            String filePath = mKeepAfterSubmitMap.get(item.getId());
            if (filePath != null && !filePath.equals(getString(R.string.file_not_chosen))) {
                File file = new File(filePath);
                if (file.exists()) {
                    TextView textViewPatch = (TextView) linearLayoutType.findViewById(R.id.text_view_path);
                    textViewPatch.setText(filePath);
                    Glider.show(getActivity(), file, (ImageView) linearLayoutType.findViewById(R.id.imageView));
                } else {
                    Log.e(getActivity().getPackageName(), "Keep image file not find!");
                }
            }
        } else if (!TextUtils.isEmpty(item.getTitleHelp())) {
            TextView tvHelp = (TextView) linearLayoutType.findViewById(R.id.text_view_help);
            tvHelp.setText(item.getTitleHelp());
        }

        item.setLinearLayout(linearLayoutType);
    }

    /**
     * Builds a select field as an AutoCompleteTextView backed by FormEditorSpinnerAdapter. The
     * user's choice reaches the item only through the item-click listener.
     */
    private void select(FormEditorItem item) {
        linearLayoutType = (LinearLayout) View.inflate(getActivity(), R.layout.fragment_gadget_formeditor_select_autocomplete, null);
        ((TextView) linearLayoutType.findViewById(R.id.header)).setText(item.getTitle());
        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) linearLayoutType.findViewById(R.id.autoCompleteTextView);

        // CHOOSER_ITEM_ID matches no option, so no text is set when nothing was kept.
        long selectedId = CHOOSER_ITEM_ID;
        if (item.isKeepAfterSubmit() && mKeepAfterSubmitMap != null) {
            String value = mKeepAfterSubmitMap.get(item.getId());
            // The kept value is the option id written by sendData. It is "-1" when nothing was
            // chosen, so it parses back to CHOOSER_ITEM_ID.
            if (value != null) {
                selectedId = Long.parseLong(value);
            }
        }
        // Setting the selection before any click means a rebuilt field starts from the kept option
        // or from nothing.
        item.setSelected(selectedId);

        RealmList<FormEditorSelectOption> options = item.getSelectOptions();
        if (options != null) {
            for (FormEditorSelectOption option : options) {
                if (selectedId == option.getId()) {
                    autoCompleteTextView.setText(option.getTitle());
                }
            }
        }

        autoCompleteTextView.setAdapter(new FormEditorSpinnerAdapter(getActivity(), options));
        // A click or gaining focus opens the full list without typing. The focus handler skips
        // this when the fragment is detached and ignores exceptions from showDropDown.
        autoCompleteTextView.setOnClickListener(v -> {
            if (!autoCompleteTextView.isPopupShowing()) {
                autoCompleteTextView.showDropDown();
            }
        });
        autoCompleteTextView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && isAdded()) {
                try {
                    autoCompleteTextView.showDropDown();
                } catch (Exception ignored) {

                }
            }
        });
        // The id the adapter reports for the clicked row is stored as the selection. Visibility is
        // recomputed at once, since rules may depend on this field.
        autoCompleteTextView.setOnItemClickListener((parent, view, position, adapterId) -> selectedListener(item, adapterId));
        // A threshold of 1 starts filtering after one typed character.
        autoCompleteTextView.setThreshold(1);

        item.setLinearLayout(linearLayoutType);
    }

    /**
     * A text area uses the input layout and prefill unchanged. sendData differs only in skipping
     * the email checks for it.
     */
    private void textarea(FormEditorItem item) {
        input(item);
    }

    /**
     * A kept non-empty value prefills the text. For fields that are not kept, the help text
     * becomes the hint instead.
     */
    private void input(FormEditorItem item) {
        linearLayoutType = (LinearLayout) View.inflate(getActivity(), R.layout.fragment_gadget_formeditor_input, null);
        ((TextView) linearLayoutType.findViewById(R.id.header)).setText(item.getTitle());

        if (item.isKeepAfterSubmit() && mKeepAfterSubmitMap != null) {
            String value = mKeepAfterSubmitMap.get(item.getId());
            if (!TextUtils.isEmpty(value)) {
                EditText editText = (EditText) linearLayoutType.findViewById(R.id.edit_text_input);
                editText.setText(value);
            }
        } else if (!TextUtils.isEmpty(item.getTitleHelp())) {
            EditText editText = (EditText) linearLayoutType.findViewById(R.id.edit_text_input);
            editText.setHint(item.getTitleHelp());
        }

        item.setLinearLayout(linearLayoutType);
    }

    /**
     * Restores a kept date written by sendData as day.month.year with a one-based month. For
     * example, "5.3.Y" becomes updateDate(Y, 2, 5), since the picker's month is zero-based.
     */
    private void dateselect(FormEditorItem item) {
        linearLayoutType = (LinearLayout) View.inflate(getActivity(), R.layout.fragment_gadget_formeditor_dateselect, null);
        ((TextView) linearLayoutType.findViewById(R.id.header)).setText(item.getTitle());

        if (item.isKeepAfterSubmit() && mKeepAfterSubmitMap != null) {
            String value = mKeepAfterSubmitMap.get(item.getId());
            if (!TextUtils.isEmpty(value)) {
                final StringTokenizer stringTokenizer = new StringTokenizer(value, ".");
                int day = Integer.parseInt(stringTokenizer.nextToken()), month = Integer.parseInt(stringTokenizer.nextToken()), year = Integer.parseInt(stringTokenizer.nextToken());
                CustomDatePicker datePicker = (CustomDatePicker) linearLayoutType.findViewById(R.id.date_picker);
                datePicker.updateDate(year, month - 1, day);
                // The item's date is set only when a kept value exists. sendData overwrites it
                // from the picker anyway.
                item.setDate(value);
            }
        }

        item.setLinearLayout(linearLayoutType);
    }

    /**
     * Builds one checkbox per option and a matching state map, so every option id has an entry and
     * setShowField's lookups find true or false.
     */
    private void multiselect(FormEditorItem item) {
        linearLayoutType = (LinearLayout) View.inflate(getActivity(), R.layout.fragment_gadget_formeditor_multiselect, null);
        ((TextView) linearLayoutType.findViewById(R.id.header)).setText(item.getTitle());

        HashMap<Long, Boolean> setCheckBoxStateHashMap = null;
        if (item.isKeepAfterSubmit() && mKeepAfterSubmitMap != null) {
            String value = mKeepAfterSubmitMap.get(item.getId());
            if (!TextUtils.isEmpty(value)) {
                // The kept string is option ids joined by ", ". Both the comma and the space act
                // as delimiters, so "3, 7" yields 3 and 7.
                final StringTokenizer stringTokenizer = new StringTokenizer(value, ", ");
                setCheckBoxStateHashMap = new HashMap<>();
                do {
                    setCheckBoxStateHashMap.put(Long.valueOf(stringTokenizer.nextToken()), true);
                } while (stringTokenizer.hasMoreTokens());
            }
        }

        LinearLayout linear_layout_check_box = (LinearLayout) linearLayoutType.findViewById(R.id.linear_layout_check_box);
        RealmList<FormEditorSelectOption> options = item.getSelectOptions();
        if (options != null) {
            HashMap<Long, Boolean> multiselect = new HashMap<>();
            for (FormEditorSelectOption option : options) {
                CheckBox view = (CheckBox) View.inflate(getActivity(), R.layout.fragment_gadget_formeditor_multiselect_item, null);
                view.setText(option.getTitle());
                long optionId = option.getId();
                // The checkbox's view id carries the option id, cast to int, and checkBoxListener
                // reads it back as the map key.
                view.setId((int) optionId);
                view.setOnClickListener(v -> checkBoxListener(item, v));

                // An option is checked only if the kept set contains its id. Kept ids that are no
                // longer among the options are ignored.
                if (setCheckBoxStateHashMap != null && setCheckBoxStateHashMap.get(optionId) != null) {
                    view.setChecked(true);
                    multiselect.put(optionId, true);
                } else {
                    multiselect.put(optionId, false);
                }

                linear_layout_check_box.addView(view);
            }
            // The state map is replaced on each rebuild, so a reset also clears checkboxes that
            // are not kept.
            item.setMultiselect(multiselect);
        }

        item.setLinearLayout(linearLayoutType);
    }

    /**
     * Only successful results that are not from the GPS settings screen go to the image helper. A
     * path it returns is shown on the image field that opened the chooser. Returning from the
     * settings screen does nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode != REQUEST_CODE_GPS_SETTINGS) {
                String mediaPath = null;
                if (mChooseImageHelper != null) {
                    mediaPath = mChooseImageHelper.onActivityResult(requestCode, data);
                }
                if (mediaPath != null) {
                    if (mFormEditorItemImage != null) {
                        // linearLayoutType is pointed at that field's layout, the same one
                        // sendData later reads text_view_path from.
                        linearLayoutType = (LinearLayout) mFormEditorItemImage.getLinearLayout();
                        TextView textViewPatch = (TextView) linearLayoutType.findViewById(R.id.text_view_path);
                        textViewPatch.setText(mediaPath);
                        Glider.show(getActivity(), new File(mediaPath), (ImageView) linearLayoutType.findViewById(R.id.imageView));
                    }
                }
            }
        }
    }

    /**
     * Records the clicked checkbox's new state under its option id and re-evaluates visibility,
     * since rules can depend on this field.
     */
    private void checkBoxListener(FormEditorItem item, View view) {
        HashMap<Long, Boolean> hashMap = item.getMultiselect();
        hashMap.put((long) view.getId(), ((CheckBox) view).isChecked());
        item.setMultiselect(hashMap);
        setShowField();
        showLayout();
    }

    /**
     * Stores the picked option id, then re-evaluates and re-attaches the fields, just as
     * checkBoxListener does for multiselects.
     */
    private void selectedListener(FormEditorItem item, long selected) {
        item.setSelected(selected);
        setShowField();
        showLayout();
    }

    /**
     * Collects every visible field into request keys, validates, and sends. Hidden fields are
     * skipped entirely, so the delete below also drops their kept values.
     */
    private void sendData() {
        if (mFormEditorItemList != null) {
            Map<String, String> stringStringMap = new HashMap<>();
            mIsMandatory = false;
            MaterialEditTextMassValidator validator = new MaterialEditTextMassValidator();

            // All kept rows for this gadget and token are deleted before the loop rewrites them,
            // so the stored set matches the fields kept in this submit. This happens before
            // validation, so kept values are written even when the send is then refused.
            getRealm().beginTransaction();
            getRealm().where(FormEditorItemKeep.class).equalTo("gadgetId", getGadgetId()).equalTo("token", mToken).findAll().deleteAllFromRealm();
            getRealm().commitTransaction();

            for (FormEditorItem item : mFormEditorItemList) { //Прогоняем весь массив полей
                if (item.isShow()) {
                    String fieldName = FIELD + String.valueOf(item.getId()) + "]";
                    linearLayoutType = (LinearLayout) item.getLinearLayout();
                    switch (item.getType()) {
                        case INPUT:
                            MaterialEditText materialEditText = (MaterialEditText) linearLayoutType.findViewById(R.id.edit_text_input);
                            // Address and sender-email inputs get an empty check and an email
                            // check from the mass validator. For address fields these replace
                            // checkMandatory, while a sender-email field gets both.
                            if (item.isAddress() || item.isSenderEmail()) {
                                validator.add(materialEditText, new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)));
                                validator.add(materialEditText, new MaterialEditTextMassValidator.EmailValidator(getString(R.string.formvalidations_not_email)));
                            }
                            String value = materialEditText.getText().toString();
                            item.setInput(value);
                            if (!TextUtils.isEmpty(value)) {
                                stringStringMap.put(fieldName, value);
                            } else {
                                if (!item.isAddress()) checkMandatory(materialEditText, item);
                            }
                            // The raw text is kept even when empty, so an emptied field clears its
                            // kept value on the next rebuild.
                            if (item.isKeepAfterSubmit()) {
                                saveKeepAfterSubmit(item.getId(), INPUT, value);
                            }
                            break;
                        case TEXTAREA:
                            materialEditText = (MaterialEditText) linearLayoutType.findViewById(R.id.edit_text_input);
                            value = materialEditText.getText().toString();
                            item.setInput(value);
                            if (!TextUtils.isEmpty(value)) {
                                stringStringMap.put(fieldName, value);
                            } else {
                                checkMandatory(materialEditText, item);
                            }
                            if (item.isKeepAfterSubmit()) {
                                saveKeepAfterSubmit(item.getId(), TEXTAREA, value);
                            }
                            break;
                        case SELECT:
                            // An unchosen select sends nothing but is still kept as "-1".
                            long selected = item.getSelected();
                            if (selected != CHOOSER_ITEM_ID){
                                stringStringMap.put(fieldName, String.valueOf(selected));
                            }
                            if (item.isKeepAfterSubmit()) {
                                saveKeepAfterSubmit(item.getId(), SELECT, String.valueOf(selected));
                            }
                            break;
                        case DATESELECT:
                            CustomDatePicker customDatePicker = (CustomDatePicker) linearLayoutType.findViewById(R.id.date_picker);
                            // Joins day, one-based month and year with dots, so day 5 with month
                            // index 2 gives "5.3." followed by the year. The picker always holds a
                            // date, so this field is always sent.
                            value = String.valueOf(customDatePicker.getDayOfMonth() + "." +
                                    String.valueOf(customDatePicker.getMonth() + 1) + "." +
                                    customDatePicker.getYear());
                            item.setDate(value);
                            stringStringMap.put(fieldName, value);
                            if (item.isKeepAfterSubmit()) {
                                saveKeepAfterSubmit(item.getId(), DATESELECT, value);
                            }
                            break;
                        case MULTISELECT:
                            StringBuilder stringBuilder = new StringBuilder();
                            // Joins the checked option ids with ", ", so 3 and 7 give "3, 7, " and
                            // the trailing separator is cut to "3, 7". The order follows HashMap
                            // iteration. With nothing checked, an empty string is still sent.
                            for (Map.Entry<Long, Boolean> longBooleanEntry : item.getMultiselect().entrySet()) {
                                if (longBooleanEntry.getValue()) {
                                    stringBuilder.append(longBooleanEntry.getKey());
                                    stringBuilder.append(", ");
                                }
                            }
                            // A non-empty builder always ends with ", ", so the check at length
                            // minus 2 finds the comma.
                            if (stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 2) == ',') {
                                stringBuilder.setLength(stringBuilder.length() - 2);
                            }
                            stringStringMap.put(fieldName, stringBuilder.toString());
                            if (item.isKeepAfterSubmit()) {
                                saveKeepAfterSubmit(item.getId(), MULTISELECT, stringBuilder.toString());
                            }
                            break;
                        case IMAGE:
                            // The path text is either the "file not chosen" string or a path set
                            // by onActivityResult or by the kept-value restore.
                            String imagePath = ((TextView) linearLayoutType.findViewById(R.id.text_view_path)).
                                    getText().toString();
                            item.setImagePath(imagePath);
                            if (!getString(R.string.file_not_chosen).equals(imagePath)) {
                                File file = new File(imagePath);
                                // The image goes through BitmapUtils.resizeAndCrop with 512 by
                                // 512, is compressed as JPEG at quality 90, and is sent as Base64.
                                // With Base64.DEFAULT the text contains line breaks. If no bitmap
                                // comes back, the field is not sent.
                                Bitmap bitmap = BitmapUtils.resizeAndCrop(imagePath, 512, 512);
                                if (bitmap != null) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                                    byte[] data = baos.toByteArray();
                                    stringStringMap.put(fieldName, Base64.encodeToString(data, Base64.DEFAULT));
                                }
                            }
                            if (item.isKeepAfterSubmit()) {
                                saveKeepAfterSubmit(item.getId(), IMAGE, imagePath);
                            }
                            break;
                        case LOCATION:
                            FormEditorLocation formEditorLocation = item.getFormEditorLocation();
                            // Any earlier error mark is cleared here and set again below only when
                            // a mandatory location is still missing.
                            TextView tvLocation = (TextView) item.getLinearLayout().findViewById(R.id.tvCurrentLocation);
                            tvLocation.setError(null);
                            if (formEditorLocation != null) {
                                // A location becomes four keys, such as field[12][title],
                                // field[12][latitude], field[12][longitude] and
                                // field[12][address].
                                stringStringMap.put(fieldName + "[title]", formEditorLocation.getTitle());
                                stringStringMap.put(fieldName + "[latitude]", formEditorLocation.getLatitude());
                                stringStringMap.put(fieldName + "[longitude]", formEditorLocation.getLongitude());
                                stringStringMap.put(fieldName + "[address]", formEditorLocation.getAddress());
                                // Only locations with an id other than CHOOSER_ITEM_ID send an [id]
                                // entry. That id is the one given to the spinner placeholder.
                                if (formEditorLocation.getId() != CHOOSER_ITEM_ID) {
                                    stringStringMap.put(fieldName + "[id]", String.valueOf(formEditorLocation.getId()));
                                }
                            } else if (item.isMandatory()) {
                                tvLocation.setError("");
                                mIsMandatory = true;
                            }
                            if (item.isKeepAfterSubmit()) {
                                // The kept value is the spinner selection id, not the place
                                // itself. A current position is therefore not restored, and only a
                                // preset place is reselected on rebuild.
                                saveKeepAfterSubmit(item.getId(), LOCATION, String.valueOf(item.getSelected()));
                            }
                            break;
                    }
                }
            }
            // The single | evaluates validate() even when a mandatory field already failed, so
            // every validator error shows in the same pass.
            if (mIsMandatory | !validator.validate()) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle(mTitle).
                        setMessage(getString(R.string.please_fix_errors_and_try_again))
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss()).show();
            } else {
                // The copy flag is added only for an authorized user.
                if (UserToken.isAuthorized()) {
                    stringStringMap.put("send_copy_to_user", String.valueOf(chbSendCopy.isChecked()));
                }

                // Without a connection nothing is sent and the form stays as it is. Otherwise the
                // request runs asynchronously while the form is rebuilt at once from the kept
                // values just saved, clearing non-kept answers without waiting for the result.
                if (CheckInternetConnection.isConnected(getActivity())) {
                    sendRequest(stringStringMap);
                    loadKeepData();
                    setLayout();
                    setShowField();
                    showLayout();
                }
            }
        }
    }

    /**
     * Runs FormEditorSendRequest for this gadget through the spice manager under a progress
     * indicator. The listener stops the progress whatever the outcome.
     */
    private void sendRequest(Map<String, String> stringStringMap) {
        startProgress();
        getSpiceManager().execute(new FormEditorSendRequest(getGadgetId(), stringStringMap),
                new BaseErrorRequestListener<Void>(getActivity()) {
                    @Override
                    public void onRequestFinished(boolean success) {
                        super.onRequestFinished(success);
                        stopProgress(false);
                        // The success dialog shows only when the request succeeded.
                        // Errors are handled by BaseErrorRequestListener.
                        if (success) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                            builder.setTitle(mTitle).
                                    setMessage(getString(R.string.data_sent_successfully))
                                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                    }).show();
                        }
                    }
                });
    }

    /**
     * Marks an empty mandatory text field with an error and raises the flag that blocks sending.
     * Non-mandatory fields are left untouched.
     */
    private void checkMandatory(EditText view, FormEditorItem item) {
        if (item.isMandatory()) {
            view.setError(getString(R.string.form_editor_check_mandatory)); /*Обязательное поле*/
            mIsMandatory = true;
        }
    }

    /**
     * Writes one kept value in its own transaction with insertOrUpdate, tagged with the gadget id
     * and current token so that loadKeepData can find it again.
     */
    private void saveKeepAfterSubmit(long fieldId, String type, String value) {
        FormEditorItemKeep formEditorItemKeep = new FormEditorItemKeep(getGadgetId(), mToken, fieldId, type, value);
        getRealm().executeTransaction(realm -> realm.insertOrUpdate(formEditorItemKeep));
    }

}
