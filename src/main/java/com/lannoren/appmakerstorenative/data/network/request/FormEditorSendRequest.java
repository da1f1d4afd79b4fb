/*
 * Sends a filled form's field map to the gadget with the given id, with retries turned off and no
 * response body expected.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitSpiceRequest;

import java.util.Map;

public class FormEditorSendRequest extends BaseRetrofitSpiceRequest<Void> {

    private long gadgetId;
    private Map<String, String> fields;

    public FormEditorSendRequest(long gadgetId, Map<String, String> fields) {
        super(Void.class);
        this.gadgetId = gadgetId;
        this.fields = fields;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        setRetryPolicy(null);
        return getService().formEditorSendRequest(gadgetId, fields);
    }
}
