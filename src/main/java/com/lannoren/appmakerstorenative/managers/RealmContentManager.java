package com.lannoren.appmakerstorenative.managers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmQrcodeItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmRadioItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmNewsItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTelegramItem;
import com.lannoren.appmakerstorenative.data.realm.EventStatus;
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem;
import com.lannoren.appmakerstorenative.data.realm.WidgetUpdates;
import com.lannoren.appmakerstorenative.di.ApiComponent;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * Stores what the backend sends about the app: its status, its content and each gadget with its
 * items. A gadget's items are stored as RealmGadgetItem rows and, where its key has one, in the
 * item class of that key, each with the gadget's id.
 */
public final class RealmContentManager {

    private static final RealmContentManager INSTANCE = new RealmContentManager();

    /**
     * The item class of each gadget key whose items have screens of their own.
     */
    private static final Map<String, Class<? extends RealmObject>> ITEM_CLASSES = new HashMap<>();

    static {
        // The keys must match RealmGadget.getKey() exactly; a gadget with any other key keeps only
        // its RealmGadgetItem rows.
        ITEM_CLASSES.put("form_editor", RealmFormEditorItem.class);
        ITEM_CLASSES.put("qrcode", RealmQrcodeItem.class);
        ITEM_CLASSES.put("radio", RealmRadioItem.class);
        ITEM_CLASSES.put("information", RealmInformationItem.class);
        ITEM_CLASSES.put("news", RealmNewsItem.class);
        ITEM_CLASSES.put("telegram", RealmTelegramItem.class);
        ITEM_CLASSES.put("events", RealmEventsItem.class);
    }

    /**
     * The shared Gson is used, so items parse the way the API's responses do.
     */
    private final Gson gson = ApiComponent.GSON;

    private RealmContentManager() {
    }

    public static RealmContentManager getInstance() {
        return INSTANCE;
    }

    public void updateAppStatus(Realm realm, final RealmAppStatus appStatus) {
        realm.executeTransaction(r -> {
            // Removes the entries left by the previous status before the new one is copied in.
            r.delete(WidgetUpdates.class);
            r.copyToRealmOrUpdate(appStatus);
        });
    }

    /**
     * The gadgets of the status whose updatedAt differs from the stored gadget's, or that are not
     * stored yet.
     */
    public Set<WidgetUpdates> getWidgetUpdates(Realm realm, RealmAppStatus appStatus) {
        Set<WidgetUpdates> updates = new LinkedHashSet<>();
        if (appStatus.getWidgetUpdates() == null) {
            return updates;
        }
        for (WidgetUpdates widget : appStatus.getWidgetUpdates()) {
            RealmGadget stored = realm.where(RealmGadget.class).equalTo("id", widget.getId()).findFirst();
            // Two null updatedAt values count as equal, so such a gadget is not reported.
            if (stored == null || !TextUtils.equals(stored.getUpdatedAt(), widget.getUpdatedAt())) {
                updates.add(widget);
            }
        }
        return updates;
    }

    /**
     * Stores the content with all its gadgets; the gadgets it no longer lists are removed.
     */
    public void updateAppContent(Realm realm, final RealmAppContent appContent) {
        if (appContent.getGadgets() != null) {
            // A gadget's updatedAt tells when the sync last fetched it, so a gadget that the sync
            // has not fetched yet keeps none and counts as changed.
            for (RealmGadget gadget : appContent.getGadgets()) {
                // Read before the transaction below deletes every stored gadget.
                RealmGadget stored = realm.where(RealmGadget.class).equalTo("id", gadget.getId()).findFirst();
                gadget.setUpdatedAt(stored == null ? null : stored.getUpdatedAt());
            }
        }
        realm.executeTransaction(r -> {
            // Every gadget is deleted first, so those the content no longer lists are gone once it
            // is copied.
            r.delete(RealmGadget.class);
            r.copyToRealmOrUpdate(appContent);
        });
        // Each gadget gets a transaction of its own, after the content has been stored.
        if (appContent.getGadgets() != null) {
            for (RealmGadget gadget : appContent.getGadgets()) {
                addGadgetToRealm(realm, gadget);
            }
        }
    }

    /**
     * Stores the gadget and replaces its items.
     */
    public void addGadgetToRealm(Realm realm, final RealmGadget gadget) {
        realm.executeTransaction(r -> {
            r.copyToRealmOrUpdate(gadget);
            Class<? extends RealmObject> itemClass = ITEM_CLASSES.get(gadget.getKey());
            // The old items are removed first, so items the backend dropped do not remain.
            r.where(RealmGadgetItem.class).equalTo("gadgetId", gadget.getId()).findAll().deleteAllFromRealm();
            if (itemClass != null) {
                r.where(itemClass).equalTo("gadgetId", gadget.getId()).findAll().deleteAllFromRealm();
            }
            if (gadget.getItems() == null) {
                return;
            }
            for (JsonElement element : gadget.getItems()) {
                // An element that is not a JSON object throws. The transaction then rolls back,
                // and the gadget and its previous items stay as they were.
                JsonObject item = element.getAsJsonObject();
                // Changes the gadget's own item JSON, so both parsed rows carry the gadget's id.
                item.addProperty("gadgetId", gadget.getId());
                r.insert(gson.fromJson(item, RealmGadgetItem.class));
                if (itemClass != null) {
                    r.insertOrUpdate(gson.fromJson(item, itemClass));
                }
            }
            if ("events".equals(gadget.getKey())) {
                // Runs after the items are stored, in the same transaction, so it sees the new
                // events.
                EventStatus.markNewEvents(r, gadget.getId());
            }
        });
    }
}
