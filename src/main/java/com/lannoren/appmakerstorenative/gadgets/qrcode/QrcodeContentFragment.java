/*
 * Shows one QR code entry: it reads the item once in onCreateView, detaches a copy from Realm, and
 * fills in the title, the code image, the type-specific text and action button, and an HTML
 * description. The item's type string selects one action method. Each of these fills textView and,
 * except for plain text, calls addButton before configuring btnAction, so btnAction refers to the
 * button just appended. Click listeners and the share menu action read the detached copy in mItem
 * later. The options menu adds a share entry that sends a web link built from the item id.
 */
package com.lannoren.appmakerstorenative.gadgets.qrcode;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmQrcodeItem;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.utils.IntentUtils;
import com.lannoren.appmakerstorenative.utils.ShareUtils;
import com.lannoren.appmakerstorenative.view.CustomWebView;
import com.bumptech.glide.Glide;

public class QrcodeContentFragment extends BaseRealmGadgetFragment {

    public static final String ARG_ITEM = "arg_item";
    public static final String QRCODE = "#qrcode-";
    public static final String APPM = "/appm/";
    /**
     * Type strings are matched against the item's getType() in onCreateView; any other value gets
     * no text and no button.
     */
    public static final String URL = "url";
    public static final String EMAIL = "email";
    public static final String TEXT = "text";
    public static final String PHONE = "phone";
    public static final String SMS = "sms";

    private RealmQrcodeItem mItem;

    private View rootView;
    private ImageView imageViewQrCode;
    private boolean globalLayout;
    private TextView textView;
    private LinearLayout linearLayout;

    private String phone;

    private Button btnAction;


    public static QrcodeContentFragment newInstance() {
        Bundle arguments = new Bundle();
        QrcodeContentFragment fragment = new QrcodeContentFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gadget_qrcode_content, container, false);
        imageViewQrCode = (ImageView) rootView.findViewById(R.id.imageViewQrCodeContentFragment);
        // Needed so that onCreateOptionsMenu below is called and adds the share item.
        setHasOptionsMenu(true);

        // If no item is available, the hosting activity is closed and no view is returned, so
        // nothing below runs.
        mItem = getContentGadgetItem(RealmQrcodeItem.class);
        if (mItem == null) {
            getActivity().finish();
            return null;
        }

        // Realm's copyFromRealm returns an unmanaged in-memory object, so the listeners and menu
        // code that run later can read its fields without the live Realm object.
        mItem = getRealm().copyFromRealm(mItem);

        textView = rootView.findViewById(R.id.textViewQrCodeContentFragment);

        linearLayout = rootView.findViewById(R.id.linearLayoutBottomContentFragment);

        getActivity().setTitle(mItem.getName());

        //qrcode image view
        // Each new view loads the image once, also when the fragment comes back from the back stack.
        globalLayout = false;
        imageViewQrCode.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Global layout fires on every layout pass; the flag makes the image load only
                // once per view, after it is first laid out.
                if (!globalLayout) {
                    globalLayout = true;
                    String imageOriginal = (mItem.getImage() == null) ? null : mItem.getImage().getOriginal();

                    Glide.with(getActivity())
                            .load(imageOriginal)
                            .error(R.drawable.ic_no_image)
                            .into(imageViewQrCode);

                }
            }
        });

        String type = mItem.getType();
        switch (type) {
            case EMAIL:
                actionEmail();
                break;
            case TEXT:
                actionText();
                break;
            case PHONE:
                actionPhone();
                break;
            case URL:
                actionUrl();
                break;
            case SMS:
                actionSms();
                break;
        }

        // Runs for every type, after the type-specific views are set up.
        setDescription();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.share_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_item_share) {
            // The share link appends the item id after the '#qrcode-' marker; for id 42 the text
            // ends in '#qrcode-42'.
            String url = "http://apps.example/appm/sampleapp#qrcode-" + mItem.getId();
            ShareUtils.shareText(getActivity(), url);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void actionUrl() {
        textView.setText(mItem.getLink());
        addButton();
        btnAction.setText(getString(R.string.go_site));
        // The link is read from mItem when the button is tapped, not when the listener is made.
        View.OnClickListener listenerUrl = view -> IntentUtils.openLink(getActivity(), mItem.getLink());
        // Linkify scans the text already set above, so it must follow setText; recognised URLs,
        // phone numbers, emails and map addresses become tappable spans.
        Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
        textView.getLinksClickable();
        btnAction.setOnClickListener(listenerUrl);
    }

    private void actionEmail() {
        String email = mItem.getEmail();
        textView.setText(email);
        addButton();
        btnAction.setText(getString(R.string.send_mail));
        // Both the text and the button send mail to the address captured here.
        View.OnClickListener listenerMail = view -> IntentUtils.sendEmail(getActivity(), email);

        Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
        textView.setOnClickListener(listenerMail);
        btnAction.setOnClickListener(listenerMail);

    }

    /**
     * Plain text types show the text only, and no button is added.
     */
    private void actionText() {
        textView.setText(mItem.getText());
    }


    private void actionPhone() {
        // Stored in a field so the call listener reads it at tap time; the number is not shown in
        // textView.
        phone = String.valueOf(mItem.getPhone());
        addButton();
        btnAction.setText(getString(R.string.call));
        View.OnClickListener listenerPhone = view -> IntentUtils.callPhone(getActivity(), phone);
        btnAction.setOnClickListener(listenerPhone);
    }


    private void actionSms() {
        String smsPhone = mItem.getSmsPhone();
        String smsText = mItem.getSmsText();

        textView.setText(smsText);
        addButton();
        btnAction.setText(getString(R.string.send_sms));
        // Number and message are captured once here and passed unchanged to the SMS helper.
        View.OnClickListener listenerSms = view -> IntentUtils.sendSms(getActivity(), smsPhone, smsText);
        btnAction.setOnClickListener(listenerSms);
    }

    private void setDescription() {
        String description = mItem.getDescription();
        CustomWebView webDescription = (CustomWebView) rootView.findViewById(R.id.htmlTextViewQrCodeContentFragment);
        webDescription.loadData(description);
    }


    /**
     * Each call creates a new full-width button, appends it and replaces btnAction; since each
     * type calls this once per view, one button appears under the content.
     */
    private void addButton() {
        btnAction = new Button(getActivity());
        btnAction.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(btnAction);
    }
}
