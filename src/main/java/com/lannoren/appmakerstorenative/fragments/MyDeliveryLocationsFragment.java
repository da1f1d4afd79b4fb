/*
 * Lists delivery locations loaded by a DeliveryLocationsRequest and opens DeliveryLocationFragment
 * for a result, to edit one entry or create a new one. onViewCreated binds the views, builds the
 * adapter once, wires up the list and starts the fetch, and the response fills the adapter through
 * setData. Item taps pass the tapped location to the editor and the create button passes null.
 * Whatever result comes back is handed to the adapter to apply.
 */
package com.lannoren.appmakerstorenative.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.DeliveryLocationsAdapter;
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.DeliveryLocationsRequest;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;

public class MyDeliveryLocationsFragment extends BaseAppFragment implements View.OnClickListener {

    private View flProgressContainer;
    private Button btnCreateLocation;
    private RecyclerView rvDeliveryLocations;

    /**
     * Created once in initAdapter and kept while the fragment instance lives, so a recreated view
     * reuses the same adapter and the rows it already holds.
     */
    private DeliveryLocationsAdapter mAdapter;

    public static MyDeliveryLocationsFragment newInstance() {
        Bundle bundle = new Bundle();
        MyDeliveryLocationsFragment fragment = new MyDeliveryLocationsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_delivery_locations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnCreateLocation = view.findViewById(R.id.btnCreateLocation);
        // The progress overlay belongs to the host activity rather than to this fragment's layout,
        // so it is looked up through getActivity() and is shared with the rest of that activity.
        flProgressContainer = getActivity().findViewById(android.R.id.progress);
        rvDeliveryLocations = view.findViewById(R.id.rvDeliveryLocations);

        btnCreateLocation.setOnClickListener(this);

        // The adapter must exist before fetchDeliveryLocations runs, because the fetch reads its
        // item count and later calls setData on it.
        initRecyclerView();
        fetchDeliveryLocations();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBarUtils.setTitle(getActivity(), getString(R.string.my_delivery_addresses));
    }

    private void startDeliveryLocationFragment(DeliveryLocation deliveryLocation) {
        // onClick passes null here from the create button, while item taps pass the tapped entry;
        // the other arguments are the same for every call from this screen.
        DeliveryLocationFragment.Companion.startInActivityForResult(this, 0L, deliveryLocation, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded whatever its requestCode, since the location editor is the
        // only screen started from here; mAdapter is built in onViewCreated, before the editor can
        // be launched.
        mAdapter.processActivityResult(resultCode, data);
    }

    private void initRecyclerView() {
        initAdapter();

        rvDeliveryLocations.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvDeliveryLocations.setItemAnimator(new DefaultItemAnimator());
        rvDeliveryLocations.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvDeliveryLocations.setNestedScrollingEnabled(false);
        rvDeliveryLocations.setAdapter(mAdapter);
    }

    private void initAdapter() {
        // The null check keeps an existing adapter when the view is recreated, for example on
        // return from the back stack, so loaded rows stay visible instead of starting from an
        // empty list.
        if (mAdapter == null) {
            mAdapter = new DeliveryLocationsAdapter(getActivity());
            mAdapter.setShowEditIcon(true);
            mAdapter.setOnItemClickListener(this::startDeliveryLocationFragment);
        }
    }

    private void fetchDeliveryLocations() {
        // Show progress before fetch delivery locations if list is empty
        if (mAdapter.getItemCount() == 0) {
            flProgressContainer.setVisibility(View.VISIBLE);
        }

        // The request runs even when rows are already shown, so a returning user sees the current
        // list while it refreshes and gets no overlay in that case.
        getSpiceManager().execute(new DeliveryLocationsRequest(),
                new BaseErrorRequestListener<DeliveryLocation.DeliveryLocationList>(getActivity()) {
                    @Override
                    public void onRequestFinished(boolean success) {
                        super.onRequestFinished(success);
                        // Hides the overlay whatever the success flag is, so a failed fetch does
                        // not leave it covering the screen.
                        flProgressContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onRequestSuccess(DeliveryLocation.DeliveryLocationList result) {
                        super.onRequestSuccess(result);
                        // The adapter is the only holder of the list in this fragment, so the
                        // server result goes straight to it.
                        mAdapter.setData(result);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        startDeliveryLocationFragment(null);
    }
}
