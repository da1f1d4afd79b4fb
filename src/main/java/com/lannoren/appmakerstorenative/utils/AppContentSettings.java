/*
 * Reads the theme flag and four colours from the first stored app content row. Any colour that is
 * missing, empty or unparseable keeps its default. The default Realm is opened and closed within
 * getInstance. The object it returns holds plain copied values, so its getters keep working after
 * that Realm is closed.
 */
package com.lannoren.appmakerstorenative.utils;

import android.graphics.Color;
import android.text.TextUtils;

import com.lannoren.appmakerstorenative.data.realm.RealmAppContent;

import io.realm.Realm;

/**
 * The app's colours, read from the stored app content; defaults until the content is loaded.
 */
public class AppContentSettings {

    private boolean light = true;
    private int backgroundColor = Color.parseColor("#3F51B5");
    private int secondaryBackgroundColor = Color.parseColor("#303F9F");
    private int mainBackgroundColor = Color.WHITE;
    private int secondaryMainBackgroundColor = Color.parseColor("#EEEEEE");

    /**
     * This is not a singleton: each call builds a new object and queries Realm again, so it shows
     * the content stored at that moment.
     */
    public static AppContentSettings getInstance() {
        AppContentSettings settings = new AppContentSettings();
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmAppContent content = realm.where(RealmAppContent.class).findFirst();
            if (content != null) {
                settings.light = content.isLight();
                settings.backgroundColor = parse(content.getBackgroundColor(), settings.backgroundColor);
                settings.secondaryBackgroundColor = parse(content.getSecondaryBackgroundColor(), settings.secondaryBackgroundColor);
                settings.mainBackgroundColor = parse(content.getMainBackgroundColor(), settings.mainBackgroundColor);
                settings.secondaryMainBackgroundColor = parse(content.getSecondaryMainBackgroundColor(), settings.secondaryMainBackgroundColor);
            }
        } finally {
            // Closing in finally frees the instance even when a read throws, and the values are
            // already copied into fields by then.
            realm.close();
        }
        return settings;
    }

    /**
     * Color.parseColor takes forms such as "#RRGGBB", "#AARRGGBB" and some colour names. Text such
     * as "#12" throws IllegalArgumentException, and then the fallback is returned.
     */
    private static int parse(String color, int fallback) {
        try {
            return TextUtils.isEmpty(color) ? fallback : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public boolean isLight() {
        return light;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getSecondaryBackgroundColor() {
        return secondaryBackgroundColor;
    }

    public int getMainBackgroundColor() {
        return mainBackgroundColor;
    }

    public int getSecondaryMainBackgroundColor() {
        return secondaryMainBackgroundColor;
    }
}
