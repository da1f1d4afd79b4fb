/*
 * Sends a stamp code to the server to either add or clear a stamp for an added widget, then
 * mirrors the returned stamp data into the default Realm. The constructor builds the JSON body and
 * decides whether a session token is sent. loadDataFromNetwork picks the clear or create endpoint,
 * then calls updateServerCorrelation before updateStampItem, each in its own transaction, and
 * closes the Realm in a finally block. The two static helpers take an open Realm from the caller
 * and do not close it.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.realm.ServerCorrelation;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.gadgets.stamp.StampResponse.StampCreate;
import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import io.realm.Realm;

public class CreateAndClearStampByTokenRequest extends RetrofitSpiceRequest<StampCreate, LannorenApi> {

    private long addedWidgetId;
    private long id;

    private String sessionId;
    private JsonObject body;
    private boolean clear;

    public CreateAndClearStampByTokenRequest(String token,
                                             long addedWidgetId,
                                             long id, String code,
                                             boolean clear) {
        super(StampCreate.class, LannorenApi.class);

        // The token is kept only when UserToken reports no authorized user; otherwise sessionId
        // stays null and that null is what gets passed to the service.
        if (!UserToken.isAuthorized()) {
            this.sessionId = token;
        }

        this.addedWidgetId = addedWidgetId;
        this.id = id;
        this.clear = clear;

        // Body shape: {"stamp_issuance": {"code": code}}; Gson stores a null code as a JSON null.
        this.body = new JsonObject();
        final JsonObject stampObject = new JsonObject();
        stampObject.addProperty("code", code);
        this.body.add("stamp_issuance", stampObject);
    }

    @Override
    public StampCreate loadDataFromNetwork() throws Exception {
        // A null retry policy means RoboSpice does not retry this request, so the framework never
        // sends a create or clear twice.
        setRetryPolicy(null);
        // Captured before the call, so the time handed to ServerCorrelation.create is when the
        // request started, not when the response arrived.
        final long time = System.currentTimeMillis();

        final StampCreate allStampCreate;
        if (clear) {
            allStampCreate = getService().clearStamp(addedWidgetId, id, sessionId, body);
        } else {
            allStampCreate = getService().createStamp(addedWidgetId, id, sessionId, body);
        }

        final RealmStampItem stampItem = allStampCreate.getStampData();

        final Realm realm = Realm.getDefaultInstance();
        try {
            updateServerCorrelation(realm, stampItem, time);
            updateStampItem(realm, stampItem, addedWidgetId);
        } finally {
            realm.close();
        }

        return allStampCreate;
    }

    /**
     * Replaces the stored stamp for the widget in one transaction: it deletes the first
     * RealmStampItem whose gadgetId matches, with its cascade, then tags the new item with that
     * gadgetId and inserts or updates it. Only the first match is removed, so a second stored item
     * with the same gadgetId would remain.
     */
    public static void updateStampItem(Realm realm, final RealmStampItem stampItem, final long addedWidgetId) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                final RealmStampItem itemToRemove = realm.where(RealmStampItem.class)
                        .equalTo("gadgetId", addedWidgetId)
                        .findFirst();
                if (itemToRemove != null) {
                    itemToRemove.deleteCascade();
                    itemToRemove.deleteFromRealm();
                }

                stampItem.setGadgetId(addedWidgetId);
                realm.insertOrUpdate(stampItem);
            }
        });
    }

    /**
     * ServerCorrelation.create runs outside the transaction; when it returns null nothing is
     * written, though the transaction still runs.
     */
    public static void updateServerCorrelation(Realm realm, RealmStampItem stampItem, long time) {
        final ServerCorrelation correlation = ServerCorrelation.create(stampItem, time);

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if (correlation != null) {
                    realm.insertOrUpdate(correlation);
                }
            }
        });
    }
}
