/*
 * The Realm opens on the first getRealm call and is closed and cleared in onDestroy. The
 * SpiceManager starts before super.onStart and is told to stop before super.onStop.
 */
package com.lannoren.appmakerstorenative;

import android.support.v4.app.DialogFragment;

import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;

import io.realm.Realm;

/**
 * Base of the app's dialogs: a Realm for the dialog's life and a SpiceManager while it is started.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    private Realm realm;
    private final AppSpiceManager spiceManager = new AppSpiceManager();

    public Realm getRealm() {
        // Opened lazily, so a dialog that never asks for a Realm opens none.
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }
        return realm;
    }

    public AppSpiceManager getSpiceManager() {
        return spiceManager;
    }

    @Override
    public void onStart() {
        spiceManager.start(getActivity());
        super.onStart();
    }

    @Override
    public void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (realm != null) {
            realm.close();
            // Cleared so that a later getRealm opens a new instance instead of returning a closed
            // one.
            realm = null;
        }
    }
}
