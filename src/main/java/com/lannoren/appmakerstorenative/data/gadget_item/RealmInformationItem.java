package com.lannoren.appmakerstorenative.data.gadget_item;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.lannoren.appmakerstorenative.data.realm.InfoRating;
import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.data.realm.RealmLong;
import com.lannoren.appmakerstorenative.data.realm.RealmString;
import com.lannoren.appmakerstorenative.utils.GsonParcels;

import java.util.ArrayList;
import java.util.List;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An entry of the information gadget's tree: a category, whose parent is parentId, or an article
 * ("item"), whose category is categoryId; items holds the ids of its children. Parcelled as its
 * JSON, so a detached copy travels whole in arguments and intents.
 */
public class RealmInformationItem extends RealmObject implements RealmItem, GsonParcels.Model {

    /**
     * Any other type, null included, counts as an article in isCategory.
     */
    private static final String TYPE_CATEGORY = "category";

    @PrimaryKey
    private long id;
    private long gadgetId;
    @SerializedName("parent_id")
    private Long parentId;
    @SerializedName("category_id")
    private Long categoryId;
    private String type;
    private String title;
    private String description;
    private String address;
    /**
     * Boxed: a missing coordinate stays null, so an entry without a place is not put at 0,0.
     */
    private Double latitude;
    private Double longitude;
    private Photo photo;
    private RealmList<Contact> contacts;
    private RealmList<RealmString> tags;
    private RealmList<InfoRating> ratings;
    private RealmList<RealmLong> items;
    @SerializedName("sub_gadget_ids")
    private RealmList<RealmLong> subGadgetIds;
    @SerializedName("team_adding")
    private boolean teamAdding;
    @SerializedName("team_editing")
    private boolean teamEditing;

    @Override
    public long getId() {
        return id;
    }

    public long getGadgetId() {
        return gadgetId;
    }

    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public Long getParentId() {
        return parentId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public String getType() {
        return type;
    }

    public boolean isCategory() {
        // The constant comes first, so a null type gives false instead of throwing.
        return TYPE_CATEGORY.equals(type);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getOriginalPhoto() {
        // Null when there is no photo.
        return photo == null ? null : photo.getOriginal();
    }

    /** The picture the list rows show: the original size, the largest the backend keeps. */
    public String getLargePhoto() {
        return getOriginalPhoto();
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public List<RealmString> getTags() {
        return tags;
    }

    /** The tags as one line, "History, Family"; empty without tags. */
    public String getTagsFromList() {
        List<String> names = new ArrayList<>();
        // A missing tag list gives an empty string, not null.
        if (tags != null) {
            for (RealmString tag : tags) {
                names.add(tag.getValue());
            }
        }
        return TextUtils.join(", ", names);
    }

    public List<InfoRating> getRatings() {
        // Never null. When there are no ratings it returns a fresh list, and adding to that list
        // is not stored.
        return ratings == null ? new ArrayList<>() : ratings;
    }

    /** The ids of the entries inside this one. */
    public List<RealmLong> getItems() {
        // Null when the JSON had no "items".
        return items;
    }

    public RealmList<RealmLong> getSubGadgetIds() {
        return subGadgetIds;
    }

    public boolean isTeamAdding() {
        return teamAdding;
    }

    public boolean isTeamEditing() {
        return teamEditing;
    }

    public void setTeamEditing(boolean teamEditing) {
        this.teamEditing = teamEditing;
    }

    /**
     * Builds the item back from the JSON written by GsonParcels, not from Realm. The copy is
     * detached.
     */
    public static final Creator<RealmInformationItem> CREATOR = GsonParcels.creator(RealmInformationItem.class);

    /**
     * A way to reach the place: itemType "email", "phone" or "link", shown with its label.
     */
    public static class Contact extends RealmObject {
        private String label;
        private String value;
        @SerializedName("type")
        private String itemType;

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public String getItemType() {
            return itemType;
        }
    }
}
