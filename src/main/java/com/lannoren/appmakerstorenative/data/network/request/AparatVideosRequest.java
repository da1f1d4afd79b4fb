/*
 * Loads the list of aparat videos for one channel of an added widget through LannorenApi, with
 * retries disabled, and returns the service's wrapper as received.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmAparatItem;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

/**
 * Get list of aparat videos request
 */
public class AparatVideosRequest extends RetrofitSpiceRequest<RealmAparatItem.RealmAparatItemsWrapper, LannorenApi> {

    private long addedWidgetId;
    private long channelId;

    public AparatVideosRequest(long channelId, long addedWidgetId) {
        super(RealmAparatItem.RealmAparatItemsWrapper.class, LannorenApi.class);
        this.addedWidgetId = addedWidgetId;
        this.channelId = channelId;
    }

    @Override
    public RealmAparatItem.RealmAparatItemsWrapper loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        // The argument order differs from the constructor: the API takes the widget id first and
        // the channel id second.
        return getService().getAparatVideos(addedWidgetId, channelId);
    }
}
