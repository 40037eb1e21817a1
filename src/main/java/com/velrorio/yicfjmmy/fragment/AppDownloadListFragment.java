/*
 * Shows a paged list of app entries in a vertical RecyclerView with pull-to-refresh. The first
 * page is requested when the view is built, the scroll listener requests later pages, and a
 * refresh asks for page 1 again. Each request is an AppListTask whose callbacks fill mAppLists,
 * the list the adapter displays; a running refresh makes the next result replace that list instead
 * of extending it.
 */
package com.velrorio.yicfjmmy.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.adapter.AppDownloadAdapter;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.AppList;
import com.velrorio.yicfjmmy.net.AppListRequest;
import com.velrorio.yicfjmmy.ui.widget.LoadMoreRecyclerOnScrollListener;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class AppDownloadListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

	private List<AppList> mAppLists;
	private static final int mPageSize = 20;
	private RecyclerView mRecyclerview;
	private CircularProgress mProgressBar;
	private SwipeRefreshLayout mSwipeRefresh;
	private AppDownloadAdapter mAppDownloadAdapter;
	

	private View rootView;

	public AppDownloadListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in rootView and reused when the view is created again, so
		// setup and the first request run once per fragment instance.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_app_download_list,null);
			setupViews();
			setupEvent();
			setupData();
		}
		// A reused view may still sit in its old parent, and a view with a parent cannot be added
		// to another, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}
	private void setupViews() {
		mRecyclerview = (RecyclerView) rootView.findViewById(R.id.recyclerview);
		mRecyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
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
		mAppLists = new ArrayList<AppList>();
		mAppDownloadAdapter = new AppDownloadAdapter(getActivity(),mAppLists);
		mRecyclerview.setAdapter(mAppDownloadAdapter);
		new AppListTask().request(1, mPageSize);
	}
	
	LoadMoreRecyclerOnScrollListener loadMoreListener = new LoadMoreRecyclerOnScrollListener() {
		public void onLoadMore(int current_page) {
			// Paging is skipped while a refresh runs, so no later page is appended to a list about
			// to be cleared.
			if (!mSwipeRefresh.isRefreshing()) {
				new AppListTask().request(current_page, mPageSize);
			}
		}
	};
	
	@Override
	public void onRefresh() {
		loadMoreListener.onRefresh();
		new AppListTask().request(1, mPageSize);
	}
	
	class AppListTask extends AppListRequest {

		@Override
		public void onPostExecute(List<AppList> result) {
			// A refresh clears the old items before appending, so page 1 replaces the list instead
			// of duplicating it.
			if (mSwipeRefresh.isRefreshing()) {
				mSwipeRefresh.setRefreshing(false);
				mAppLists.clear();
				mAppDownloadAdapter.notifyDataSetChanged();
			}
			if (result != null && result.size() > 0) {
				mAppLists.addAll(result);
				// Insertion starts at the old size: with 20 shown and 20 received the list holds
				// 40, and positions 20 to 39 are reported; the progress bar hides only after a
				// non-empty result.
				mAppDownloadAdapter.notifyItemRangeInserted((mAppLists.size() - result.size()) == 0 ? 0 : (mAppLists.size() - result.size()), result.size());
				mProgressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onErrorExecute(String error) {
			// The list is left unchanged on error; only the refresh spinner stops.
			ToastUtil.showMessage(error);
			if (mSwipeRefresh.isRefreshing()) {
				mSwipeRefresh.setRefreshing(false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are reported to MobclickAgent under the class name, paired across
		// onResume and onPause.
		MobclickAgent.onPageStart(this.getClass().getName());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}
}
