/*
 * Shows a ListView inside a SwipeRefreshLayout and hands pull-to-refresh gestures to the host
 * Activity. onAttach requires the host to implement OnFragmentInteractionListener, and
 * onViewCreated registers the fragment as the refresh listener. onRefresh forwards each pull to
 * the host, which is expected to load data and then call stopRefresh to hide the spinner.
 */
package com.zaltavik.ondago.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zaltavik.ondago.R;

public class RefreshableListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout layout;

    public static RefreshableListFragment newInstance() {
        RefreshableListFragment fragment = new RefreshableListFragment();
        return fragment;
    }

    public RefreshableListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_refreshable_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The swipe layout is looked up only once the view exists, so stopRefresh does nothing
        // before this point.
        layout = (SwipeRefreshLayout) getView().findViewById(R.id.swiperefresh);
        layout.setOnRefreshListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // that names it.
            interactionListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached Activity.
        interactionListener = null;

    }

    public void stopRefresh() {
        // Does nothing if the layout is not yet bound or is not currently refreshing.
        if(layout != null && layout.isRefreshing()) {
            layout.setRefreshing(false);
        }
    }

    /**
     * Only valid while the view exists; before onCreateView, or after the view is destroyed,
     * getView returns null.
     */
    public ListView getListView() {
        return (ListView)getView().findViewById(R.id.list);
    }

    @Override
    public void onRefresh() {
        interactionListener.handlePullToRefresh(this);
    }



    private OnFragmentInteractionListener interactionListener;

    public interface OnFragmentInteractionListener {
        public void handlePullToRefresh(RefreshableListFragment fragment);
    }

}
