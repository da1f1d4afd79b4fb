package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * An uploaded picture, by the URLs of its sizes.
 */
public class Photo extends RealmObject {

    private String original;
    private String thumb;

    public String getOriginal() {
        return original;
    }

    public String getThumb() {
        return thumb;
    }
}
