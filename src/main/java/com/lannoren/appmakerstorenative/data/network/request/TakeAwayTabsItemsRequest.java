/*
 * Returns a widget's take-away tab items, taken from the local Realm copy when it is current and
 * from the service otherwise. Freshness comes from comparing the cached object's updatedAt with
 * the widget's WidgetUpdates record. A network result is stored only when that record exists,
 * stamped with the widget id and updatedAt so the next call can match it.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems;
import com.lannoren.appmakerstorenative.data.realm.WidgetUpdates;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import io.realm.Realm;

public class TakeAwayTabsItemsRequest extends RetrofitSpiceRequest<TakeAwayTabsGadgetItems, LannorenApi> {
    private long widgetId;

    public TakeAwayTabsItemsRequest(long widgetId) {
        super(TakeAwayTabsGadgetItems.class, LannorenApi.class);
        this.widgetId = widgetId;
    }

    @Override
    public TakeAwayTabsGadgetItems loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);

        // A Realm instance is opened for this call on the worker thread and closed in finally on
        // every path, including thrown errors.
        Realm realm = Realm.getDefaultInstance();
        try {
            WidgetUpdates widgetUpdates = realm.where(WidgetUpdates.class).equalTo("id", widgetId).findFirst();
            TakeAwayTabsGadgetItems takeAwayTabsGadgetItems = realm.where(TakeAwayTabsGadgetItems.class).equalTo("id", widgetId).findFirst();

            // For example, a record at 5 and a cache at 5 use the cache; a cache at 4, or either
            // object missing, goes to the network.
            if (widgetUpdates == null || takeAwayTabsGadgetItems == null || takeAwayTabsGadgetItems.getUpdatedAt() != widgetUpdates.getUpdatedAt()) {

                takeAwayTabsGadgetItems = getService().getTakeAwayTabsItems(widgetId);
                // Without a WidgetUpdates record, the network result is returned uncached and its
                // id is left as the service sent it.
                if (widgetUpdates != null) {
                    takeAwayTabsGadgetItems.setId(widgetId);
                    takeAwayTabsGadgetItems.setUpdatedAt(widgetUpdates.getUpdatedAt());
                    final TakeAwayTabsGadgetItems finalTakeAwayTabsGadgetItems = takeAwayTabsGadgetItems;
                    realm.executeTransaction(r -> {
                        // Deletes every cached TakeAwayTabsGadgetItems, not only this widget's, so
                        // the store holds one widget's tabs at a time.
                        r.delete(TakeAwayTabsGadgetItems.class);
                        r.insertOrUpdate(finalTakeAwayTabsGadgetItems);
                    });
                }

            } else {
                // A detached copy is returned, because the managed object can no longer be used
                // once the Realm is closed below.
                takeAwayTabsGadgetItems = realm.copyFromRealm(takeAwayTabsGadgetItems);
            }
            return takeAwayTabsGadgetItems;
        } finally {
            realm.close();
        }
    }
}
