package com.lannoren.appmakerstorenative;

import android.support.v4.app.Fragment;
import android.view.View;

import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;

import io.realm.Realm;

/**
 * Base of the app's fragments: a Realm for the fragment's life, a SpiceManager while it is
 * started, and the progress and empty views of its layout (@android:id/progress and
 * @android:id/empty) where it has them.
 */
public abstract class BaseAppFragment extends Fragment {

    private Realm realm;
    private final AppSpiceManager spiceManager = new AppSpiceManager();

    public Realm getRealm() {
        // Opened only on first use, so a fragment that never touches the database opens no Realm.
        // It is closed in onDestroy.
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
            // Cleared after closing, so a later getRealm opens a fresh instance instead of
            // returning a closed one.
            realm = null;
        }
    }

    /**
     * The fragment's view; the support library of this app has no requireView of its own.
     */
    public View requireView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView() or this was called before onCreateView().");
        }
        return view;
    }

    public void startProgress() {
        setVisible(android.R.id.progress, true);
        setVisible(android.R.id.empty, false);
    }

    public void stopProgress(boolean isEmptyData) {
        setVisible(android.R.id.progress, false);
        // The empty view shows only when loading has ended with no data.
        setVisible(android.R.id.empty, isEmptyData);
    }

    private void setVisible(int id, boolean visible) {
        // Does nothing before onCreateView, after the view is gone, or when the layout lacks the
        // id.
        View view = getView() == null ? null : getView().findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
