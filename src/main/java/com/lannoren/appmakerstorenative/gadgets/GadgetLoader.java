/*
 * Maps a gadget key to the fully qualified class name of the fragment that opens it. A static
 * block fills the table once, from a shared package prefix. getFragmentNameByKey looks a key up
 * and turns a miss into an empty string instead of null. The private constructor keeps the class
 * from being instantiated.
 */
package com.lannoren.appmakerstorenative.gadgets;

import java.util.HashMap;
import java.util.Map;

/**
 * The first screen of each gadget key. A key with no screen gives an empty name, which fails to
 * instantiate.
 */
public final class GadgetLoader {

    private static final String PACKAGE = "com.lannoren.appmakerstorenative.";
    private static final Map<String, String> FRAGMENTS = new HashMap<>();

    static {
        // Each name is the prefix plus a relative path; for example, "news" maps to
        // com.lannoren.appmakerstorenative.gadgets.news.NewsMainFragment.
        FRAGMENTS.put("news", PACKAGE + "gadgets.news.NewsMainFragment");
        FRAGMENTS.put("telegram", PACKAGE + "gadgets.telegram.TelegramMainFragment");
        FRAGMENTS.put("events", PACKAGE + "gadgets.events.EventsMainFragment");
        FRAGMENTS.put("form_editor", PACKAGE + "gadgets.form_editor.FormEditorMainFragment");
        FRAGMENTS.put("information", PACKAGE + "gadgets.information.InformationMainFragment");
        FRAGMENTS.put("promo", PACKAGE + "gadgets.promo.PromoMainFragment");
        FRAGMENTS.put("qrcode", PACKAGE + "gadgets.qrcode.QrcodeMainFragment");
        FRAGMENTS.put("radio", PACKAGE + "gadgets.radio.RadioMainFragment");
        FRAGMENTS.put("take_away", PACKAGE + "gadgets.take_away.TakeAwayMainFragment");
        // "poi" opens a detail fragment instead of a main fragment, and "login" opens a fragment
        // in the login package outside gadgets.
        FRAGMENTS.put("poi", PACKAGE + "gadgets.poi.PoiDetailFragment");
        FRAGMENTS.put("login", PACKAGE + "fragments.login.LoginProfileMenuFragment");
    }

    private GadgetLoader() {
    }

    public static String getFragmentNameByKey(String key) {
        // Lookup is exact and case-sensitive. "News" misses and yields "", and so does a null key,
        // since HashMap accepts null.
        String name = FRAGMENTS.get(key);
        return name == null ? "" : name;
    }
}
