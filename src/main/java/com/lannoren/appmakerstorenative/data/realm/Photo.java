/*
 * Holds the URLs Gson reads for one uploaded picture in four sizes, each null when its key is
 * absent; nothing here chooses a size.
 */
package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * An uploaded picture, by the URLs of its sizes.
 */
public class Photo extends RealmObject {

    private String tablet;

    private String original;
    private String thumb;
    private String large;

    public String getOriginal() {
        return original;
    }

    public String getTablet() {
        return tablet;
    }

    public String getThumb() {
        return thumb;
    }

    public String getLarge() {
        return large;
    }
}
