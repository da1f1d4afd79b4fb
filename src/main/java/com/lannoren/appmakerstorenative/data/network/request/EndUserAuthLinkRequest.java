/*
 * Links or unlinks a social login provider for the end user, chosen by the toLink flag given at
 * construction.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.login.SocialModel;
import com.lannoren.appmakerstorenative.data.network.LannorenApi;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class EndUserAuthLinkRequest extends RetrofitSpiceRequest<SocialModel, LannorenApi> {

    private boolean toLink;
    private SocialModel socialModel;

    public EndUserAuthLinkRequest(SocialModel socialModel, boolean toLink) {
        super(SocialModel.class, LannorenApi.class);

        this.socialModel = socialModel;
        this.toLink = toLink;
    }

    @Override
    public SocialModel loadDataFromNetwork() throws Exception {
        final SocialModel socialModel;
        if (toLink) {
            // Linking sends the whole model as the body together with its provider; unlinking
            // sends only the provider.
            socialModel = getService().linkEndUserAuthentication(this.socialModel.provider, this.socialModel);
        } else {
            socialModel = getService().unlinkEndUserAuthentication(this.socialModel.provider);
        }

        // The result is the SocialModel the server returns, not the one passed in.
        return socialModel;
    }
}
