/*
 * Shows nearby users in a two-column grid with pull-to-refresh and paging. NearbyUserTask
 * callbacks fill mNearbyUsers, the list the adapter shows. The first page loads when the view is
 * first built, the scroll listener loads later pages, and a refresh reloads page 1 and replaces
 * the list.
 */
package com.velrorio.yicfjmmy.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.adapter.DiscoverNearbyAdapter;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.NearbyUserRequest;
import com.velrorio.yicfjmmy.ui.widget.LoadMoreRecyclerOnScrollListener;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class DiscoverNearbyFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

	private List<User> mNearbyUsers;
	private static final int mPageSize = 20;
	private RecyclerView mRecyclerview;
	private CircularProgress mProgressBar;
	private SwipeRefreshLayout mSwipeRefresh;
	private DiscoverNearbyAdapter mAdapter;

	private View rootView;

	public DiscoverNearbyFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built once per fragment instance and reused on later calls, so setup and the
		// first request do not repeat.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_discover_nearby,container, false);
			setupViews();
			setupEvent();
			setupData();
		}
		// A view with a parent cannot be added elsewhere, so a reused view is detached first; the
		// action bar title is then set on every call, which requires the host to be an
		// AppCompatActivity with a support action bar.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("附近");
		return rootView;
	}
	private void setupViews() {
		mRecyclerview = (RecyclerView) rootView.findViewById(R.id.recyclerview);
		mRecyclerview.setLayoutManager(new GridLayoutManager(getActivity(),2));
		mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
		mSwipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		mProgressBar = (CircularProgress) rootView.findViewById(R.id.progressBar);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void setupEvent() {
		mSwipeRefresh.setOnRefreshListener(this);
		mRecyclerview.addOnScrollListener(loadMoreListener);
	}

	private void setupData() {
		mNearbyUsers = new ArrayList<User>();
		mAdapter = new DiscoverNearbyAdapter(mNearbyUsers);
		mRecyclerview.setAdapter(mAdapter);
		new NearbyUserTask().request(1, mPageSize);
	}
	
	LoadMoreRecyclerOnScrollListener loadMoreListener = new LoadMoreRecyclerOnScrollListener() {
		public void onLoadMore(int current_page) {
			// No further pages are requested while a refresh is running.
			if (!mSwipeRefresh.isRefreshing()) {
				new NearbyUserTask().request(current_page, mPageSize);
			}
		}
	};
	
	@Override
	public void onRefresh() {
		loadMoreListener.onRefresh();
		new NearbyUserTask().request(1, mPageSize);
	}
	
	class NearbyUserTask extends NearbyUserRequest {

		@Override
		public void onPostExecute(List<User> result) {
			// During a refresh the old users are cleared first, so page 1 replaces the grid.
			if (mSwipeRefresh.isRefreshing()) {
				mSwipeRefresh.setRefreshing(false);
				mNearbyUsers.clear();
				mAdapter.notifyDataSetChanged();
			}
			if (result != null && result.size() > 0) {
				mNearbyUsers.addAll(result);
				// Insertion starts at the old size: 40 users after receiving 20 means positions 20
				// to 39; the progress bar hides only after a non-empty result.
				mAdapter.notifyItemRangeInserted((mNearbyUsers.size() - result.size()) == 0 ? 0 : (mNearbyUsers.size() - result.size()), result.size());
				mProgressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onErrorExecute(String error) {
			// Errors are shown as a toast; the grid keeps its items and only the refresh spinner
			// stops.
			ToastUtil.showMessage(error);
			if (mSwipeRefresh.isRefreshing()) {
				mSwipeRefresh.setRefreshing(false);
			}
		}
	}

}
