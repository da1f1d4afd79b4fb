package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * A place a form editor location field offers, or the user's own position; coordinates are kept
 * as the strings sent with the form.
 */
public class FormEditorLocation extends RealmObject {

    private long id;
    private String title;
    private String address;
    private String latitude;
    private String longitude;

    /**
     * Realm needs a public no-argument constructor.
     */
    public FormEditorLocation() {
    }

    /**
     * One of the gadget's places, by its id; address and coordinates stay null.
     */
    public FormEditorLocation(long id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A position that is none of the gadget's places, so it has the id -1 that sends no place id.
     */
    public FormEditorLocation(String title, String address, String latitude, String longitude) {
        // -1 marks a free position, so no place id goes with the form.
        this(-1, title);
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    /**
     * The title, which the places spinner shows.
     */
    @Override
    public String toString() {
        return title;
    }
}
