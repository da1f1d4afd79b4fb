/*
 * onCreate reads the gadget id from the start intent's BUNDLE extra and creates the
 * GadgetTransactionImpl that both listener callbacks delegate to. Subclasses call initBaseUI once
 * the toolbar is set up, so that the gadget's title, looked up in the activity's Realm, goes on
 * the action bar.
 */
package com.lannoren.appmakerstorenative;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.fragments.OnGadgetChildFragmentInteractionListener;
import com.lannoren.appmakerstorenative.fragments.OnGadgetFragmentInteractionListener;
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle;

import io.realm.Realm;

/**
 * Base of the activities that host a gadget: opens other gadgets and child screens through
 * GadgetTransactionImpl.
 */
public abstract class BaseGadgetActivity extends BaseAppActivity
        implements OnGadgetFragmentInteractionListener, OnGadgetChildFragmentInteractionListener {

    protected long mGadgetId;
    protected GadgetTransactionImpl gadgetTransactionImpl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gadgetTransactionImpl = new GadgetTransactionImpl(this);
        // getBundleExtra returns null when the intent has no BUNDLE extra, as for a launcher
        // start. GadgetParamBundle.getGadgetId then receives null.
        mGadgetId = GadgetParamBundle.getGadgetId(getIntent().getBundleExtra(BUNDLE));
    }

    /**
     * Titles the action bar with the hosted gadget's title.
     */
    protected void initBaseUI() {
        // With no action bar, for example when the layout has no toolbar, nothing is looked up. A
        // gadget missing from Realm leaves the title unchanged.
        if (getSupportActionBar() != null) {
            // findFirst gives the first row with this id, or null.
            RealmGadget gadget = getRealm().where(RealmGadget.class).equalTo("id", mGadgetId).findFirst();
            if (gadget != null) {
                getSupportActionBar().setTitle(gadget.getTitle());
            }
        }
    }

    /** The hosted gadget's id, for presenters (GadgetMvpView). */
    public Long getGadgetId() {
        // mGadgetId is a primitive long, boxed here, so the result is never null.
        return mGadgetId;
    }

    public Realm getRealmInstance() {
        return getRealm();
    }

    @Override
    public void onNewGadgetSelected(String key, long gadgetId) {
        gadgetTransactionImpl.onNewGadgetSelected(key, gadgetId);
    }

    @Override
    public void onGadgetChildSelected(Class<? extends Fragment> fragmentClass, Bundle params, boolean addToBackStack) {
        gadgetTransactionImpl.onGadgetChildSelected(fragmentClass, params, addToBackStack);
    }
}
