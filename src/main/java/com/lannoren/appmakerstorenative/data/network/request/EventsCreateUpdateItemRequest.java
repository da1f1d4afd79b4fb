/*
 * Creates or updates an events item on the server, optionally uploads its photo, and saves the
 * result in the default Realm. The photo upload runs only after the create or update returns,
 * because it needs the item's server id. A failed upload is logged and does not fail the request.
 * The Context passed to the constructor is not used.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.utils.FilenameUtils;
import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import io.realm.Realm;

import java.io.File;

import retrofit.RetrofitError;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;

public class EventsCreateUpdateItemRequest extends RetrofitSpiceRequest<RealmEventsItem, LannorenApi> {

    private long itemId;
    private long addedGadgetId;
    private JsonObject body;
    private String imagePath;
    private boolean isEdit;

    public EventsCreateUpdateItemRequest(Context context,
                                         long addedGadgetId,
                                         JsonObject body,
                                         String imagePath,
                                         long itemId) {
        super(RealmEventsItem.class, LannorenApi.class);

        this.addedGadgetId = addedGadgetId;
        this.body = body;
        this.imagePath = imagePath;
        this.itemId = itemId;
        // Example: itemId 42 calls updateEventsItem; itemId 0 or below calls createEventsItem and
        // the id is ignored.
        this.isEdit = itemId > 0;
    }

    @Override
    public RealmEventsItem loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);

        RealmEventsItem eventsItem;
        if (isEdit) {
            eventsItem = getService().updateEventsItem(addedGadgetId, itemId, body);
        } else {
            eventsItem = getService().createEventsItem(addedGadgetId, body);
        }

        if (!TextUtils.isEmpty(imagePath)) {
            final MultipartTypedOutput multipartOutput = new MultipartTypedOutput();

            final File imageFile = new File(imagePath);
            // The mime type comes from the file extension. When Android's map has none, "jpg"
            // falls back to image/jpeg and any other extension falls back to image/png.
            final String extension = FilenameUtils.getExtension(imageFile.getName());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (TextUtils.isEmpty(mimeType)) {
                if ("jpg".equals(extension)) {
                    mimeType = "image/jpeg";
                } else {
                    mimeType = "image/png";
                }
            }

            multipartOutput.addPart("widget_guestlist_data[photo]", new TypedFile(mimeType, imageFile));

            // A RetrofitError from the upload is only printed, leaving eventsItem as returned by
            // the create or update, so the saved item lacks the new photo; other exceptions still
            // propagate.
            try {
                eventsItem = getService().updateEventsItemImage(addedGadgetId,
                        eventsItem.getId(), multipartOutput);
            } catch (RetrofitError e) {
                e.printStackTrace();
            }
        }

        // The gadget id is set on the server's item before it is stored.
        eventsItem.setGadgetId(addedGadgetId);

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Any stored item with the same id first has its cascaded children removed; insertOrUpdate
        // then writes the new item in the same transaction.
        final RealmEventsItem eventsItemToRealm = realm.where(RealmEventsItem.class)
                .equalTo("id", eventsItem.getId()).findFirst();
        if (eventsItemToRealm != null) {
            eventsItemToRealm.deleteCascade();
        }
        realm.insertOrUpdate(eventsItem);
        realm.commitTransaction();
        realm.close();

        return eventsItem;
    }
}
