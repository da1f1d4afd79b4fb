/*
 * Shows how many points the user has. onCreateView fills the text at once from the locally stored
 * user. onActivityCreated then sets the title, starts the progress state and asks the backend for
 * the profile. On success the returned user's total replaces the stored figure; on failure only
 * the progress state ends and the stored figure stays. showPoints is the only place the text is
 * written, and its guard means a response arriving after the view is gone or the fragment is
 * detached writes nothing.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.request.LoginShowProfileRequest;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * The user's points: the stored count at once, then the backend's.
 */
public class LoginPointsListFragment extends BaseAppFragment {

    private TextView tvPoints;

    public static LoginPointsListFragment newInstance() {
        return new LoginPointsListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_points_list, container, false);
        tvPoints = view.findViewById(R.id.text_view_points);
        showPoints(RealmUser.getUser());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBarUtils.setTitle(getActivity(), getString(R.string.my_points));
        startProgress();
        getSpiceManager().execute(new LoginShowProfileRequest(), new RequestListener<RealmUser>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Failure keeps the figure already shown from local storage.
                stopProgress(false);
            }

            @Override
            public void onRequestSuccess(RealmUser realmUser) {
                stopProgress(false);
                showPoints(realmUser);
            }
        });
    }

    private void showPoints(RealmUser user) {
        if (tvPoints != null && isAdded()) {
            // With no stored user the count reads zero; for example, before any login the string
            // is formatted with 0.
            tvPoints.setText(getString(R.string.you_have_points, user == null ? 0 : user.getTotalPoints()));
        }
    }
}
