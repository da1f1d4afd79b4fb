/*
 * Shows the signed-in user's profile menu as a RecyclerView list, and each tapped row replaces the
 * activity's container with the profile, delivery-address or points screen. onCreateView opens the
 * user Realm and builds the adapter. onActivityCreated then requests the points row, which appears
 * only when a take_away gadget sets both point values above zero. It also requests the delivery
 * row, which appears only when a take_away gadget's obligatory field order lists delivery_type.
 * The user query is watched from onResume to onStop so the points row is rebuilt on each change,
 * and the logout action clears the stored token and user before finishing the activity with result
 * 11.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.LoginProfileMenuAdapter;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.RealmString;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.fragments.MyDeliveryLocationsFragment;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.Collection;

public class LoginProfileMenuFragment extends BaseAppFragment implements LoginProfileMenuAdapter.OnItemClickListener {

    /**
     * User Realm opened in onCreateView and closed in onDestroyView; mUserRealmResults is queried
     * from it, so it must stay open while that result set is in use.
     */
    private Realm mUserRealm;

    /**
     * Live result set of all stored users, assigned in initPointsMenuItem; it is null until
     * onActivityCreated runs, which is why onResume and onStop check it.
     */
    private RealmResults<RealmUser> mUserRealmResults;
    /**
     * Attached in onResume and detached in onStop, so points refresh only while the fragment is
     * visible.
     */
    private RealmChangeListener<RealmResults<RealmUser>> mRealmChangeListener = new RealmChangeListener<RealmResults<RealmUser>>() {
        @Override
        public void onChange(RealmResults<RealmUser> realmUsers) {
            updatePointsMenuItem(realmUsers);
        }
    };

    private LoginProfileMenuAdapter mAdapter;

    public static LoginProfileMenuFragment newInstance() {
        Bundle args = new Bundle();
        LoginProfileMenuFragment fragment = new LoginProfileMenuFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Opened on every view creation and paired with the close in onDestroyView, so each view
        // has its own open instance.
        mUserRealm = RealmUtils.getUserRealm();
        // Needed for onCreateOptionsMenu to be called, which supplies the logout action.
        setHasOptionsMenu(true);
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setNestedScrollingEnabled(false);

        mAdapter = new LoginProfileMenuAdapter(getActivity());
        // Row taps come back to onClick with the row's numeric id.
        mAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(mAdapter);

        return recyclerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBarUtils.setTitle(getActivity(), getString(R.string.profile));

        // Must run before onResume, because it is what assigns mUserRealmResults for the listener
        // registration there.
        initPointsMenuItem();
        if (isDeliveryMenuVisible()) {
            initDeliveryMenuItem();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profile_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logout stores a null token and null user; the calling activity receives result code 11
        // from the finished activity.
        if (item.getItemId() == R.id.menu_item_user_logout) {
            UserToken.saveUserToken(null);
            RealmUser.updateUser(null);
            getActivity().setResult(11);
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adding the transaction to the back stack lets Back return to this menu instead of leaving
     * the activity.
     */
    private void openMenuItem(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager
                .beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Scans every take_away gadget in the app Realm from getRealm(), not the user Realm, and
     * returns true at the first one whose obligatory field order contains "delivery_type"; a
     * gadget with null settings, fields or order is skipped, and no match gives false.
     */
    private boolean isDeliveryMenuVisible() {
        // load gadget settings
        Collection<RealmGadget> gadgets = getRealm().where(RealmGadget.class)
                .equalTo("key", "take_away")
                .findAll();
        for (RealmGadget gadget : gadgets) {
            GadgetSettings gadgetSettings = gadget.getSettings();
            if (gadgetSettings != null
                    && gadgetSettings.getSettingsObligatoryFields() != null
                    && gadgetSettings.getSettingsObligatoryFields().getOrder() != null) {
                RealmList<RealmString> order = gadgetSettings.getSettingsObligatoryFields().getOrder();
                for (RealmString realmString : order) {
                    if ("delivery_type".equals(realmString.getValue())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Check menu item visibility (based on gadget settings).
     *
     * @return true if menu item with user's points count must be visible, else false
     */
    private boolean isPointsMenuVisible() {
        // load gadget settings
        Collection<RealmGadget> gadgets = getRealm().where(RealmGadget.class)
                .equalTo("key", "take_away")
                .findAll();
        // A gadget counts only when both values are positive: for example reward 10 with amount
        // 100 gives true, while reward 10 with amount 0 skips that gadget.
        for (RealmGadget gadget : gadgets) {
            GadgetSettings gadgetSettings = gadget.getSettings();
            if (gadgetSettings != null
                    && gadgetSettings.getPointsReward() > 0
                    && gadgetSettings.getAmountForPoints() > 0) {
                return true;
            }
        }

        return false;
    }

    private void initDeliveryMenuItem() {
        RealmUser user = RealmUser.getUser();
        // Without a stored user no delivery row is added; the subtitle formats the count, so 3
        // locations fill the string resource's placeholder with 3.
        if (user != null) {
            int locationsCount = user.getLocationsCount();
            LoginProfileMenuAdapter.ProfileMenuItem deliveryMenuItem =
                    new LoginProfileMenuAdapter.ProfileMenuItem(
                            1,
                            getString(R.string.my_delivery_addresses));
            deliveryMenuItem.subtitle = getString(R.string.you_have_delivery_addresses, locationsCount);
            mAdapter.addMenuItem(deliveryMenuItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers on each resume because onStop removed every listener.
        if (mUserRealmResults != null) {
            mUserRealmResults.addChangeListener(mRealmChangeListener);
        }

        // update user data from server
        LoginUpdateUserInfo updateUserInfo = new LoginUpdateUserInfo(getActivity(), getSpiceManager());
        updateUserInfo.updateUserFromServer();
    }

    /**
     * Returns without touching the adapter when no gadget enables points, so the listener is
     * harmless in that case.
     */
    private void updatePointsMenuItem(RealmResults<RealmUser> realmUsers) {
        if (!isPointsMenuVisible()) {
            return;
        }

        // Stays 0 when no user row exists; otherwise the first row's total is used, so a total of
        // 25 gives the my_points text followed by " (25)".
        int points = 0;
        if (!realmUsers.isEmpty()) {
            RealmUser user = realmUsers.first();
            points = user.getTotalPoints();
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.my_points))
                .append(" (")
                .append(points)
                .append(")");

        LoginProfileMenuAdapter.ProfileMenuItem pointsMenuItem =
                new LoginProfileMenuAdapter.ProfileMenuItem(
                        2,
                        sb.toString());
        // A new item with id 2 is passed on every call, including each change notification.
        mAdapter.addMenuItem(pointsMenuItem);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mUserRealmResults != null) {
            // Removes all listeners on these results, not only mRealmChangeListener.
            mUserRealmResults.removeAllChangeListeners();
        }
    }

    private void initPointsMenuItem() {
        // A live Realm result, so later writes to users are reflected in it and reported to the
        // change listener.
        mUserRealmResults = mUserRealm.where(RealmUser.class).findAll();
        updatePointsMenuItem(mUserRealmResults);
    }

    @Override
    public void onClick(int menuId) {
        // Ids match the ProfileMenuItem ids built here (1 delivery, 2 points) plus 0 for the
        // profile screen; any other id does nothing.
        switch (menuId) {
            case 0:
                openMenuItem(LoginShowProfile.newInstance());
                break;
            case 1:
                openMenuItem(MyDeliveryLocationsFragment.newInstance());
                break;
            case 2:
                openMenuItem(LoginPointsListFragment.newInstance());
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Closed before super; the change listener was already removed in onStop, so nothing still
        // observes results from this Realm.
        mUserRealm.close();
        super.onDestroyView();
    }
}
