/*
 * Shows a paged list of Follow entries, ten per page, with pull-to-refresh and load-on-scroll.
 * Page 1 is requested in setupData and again on each refresh, and the scroll listener requests
 * later pages unless a refresh is running. Every reply goes through FollowListTask. It clears the
 * list first when a refresh is in progress, appends the new page, and shows the no-data text when
 * the list ends up empty.
 */
package com.velrorio.yicfjmmy.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.adapter.FollowAdapter;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.Follow;
import com.velrorio.yicfjmmy.net.FollowListRequest;
import com.velrorio.yicfjmmy.ui.widget.LinearDividerItemDecoration;
import com.velrorio.yicfjmmy.ui.widget.LoadMoreRecyclerOnScrollListener;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * (关注粉丝界面)
 */
public class FollowActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
	private RecyclerView mRecyclerview;
	private SwipeRefreshLayout mSwipeRefresh;
	private CircularProgress mProgressBar;
	private TextView mNoSupportData;
	private List<Follow> mFollows;
	private FollowAdapter mAdapter;
	/**
	 * Page size sent with every request, both for page 1 and for each page the scroll listener
	 * asks for.
	 */
	private static final int mPageSize = 10;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow);
		Toolbar toolbar = getActionBarToolbar();
		if (toolbar != null) {
			toolbar.setNavigationIcon(R.mipmap.ic_up);
		}
		// Views must exist before setupEvent attaches listeners to them and before setupData sets
		// the adapter.
		setupViews();
		setupEvent();
		setupData();
	}

	private void setupViews() {
		mRecyclerview = (RecyclerView) findViewById(R.id.recyclerview);
		mRecyclerview.setLayoutManager(new LinearLayoutManager(this));
		mRecyclerview.addItemDecoration(new LinearDividerItemDecoration(this,
				LinearLayoutManager.VERTICAL, DensityUtil.dip2px(this, 12),
				DensityUtil.dip2px(this, 12)));

		mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		mSwipeRefresh.setColorSchemeResources(
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		mProgressBar = (CircularProgress) findViewById(R.id.progressBar);
		// The spinner shows until the first reply or error hides it; the no-data text starts
		// hidden.
		mProgressBar.setVisibility(View.VISIBLE);

		mNoSupportData = (TextView) findViewById(R.id.no_support_data);
		mNoSupportData.setVisibility(View.GONE);
	}
	
	private void setupEvent() {
		mSwipeRefresh.setOnRefreshListener(this);
		mRecyclerview.addOnScrollListener(loadMoreListener);
	}

	private void setupData() {
		mFollows = new ArrayList<Follow>();
		mAdapter = new FollowAdapter(mFollows);
		mRecyclerview.setAdapter(mAdapter);

		new FollowListTask().request(1, mPageSize);
	}

	class FollowListTask extends FollowListRequest {

		@Override
		public void onPostExecute(List<Follow> result) {
			// A refresh replaces rather than extends the list: old rows are cleared here so the
			// fresh page 1 is appended to an empty list.
			if (mSwipeRefresh.isRefreshing()) {
				mSwipeRefresh.setRefreshing(false);
				mFollows.clear();
				mAdapter.notifyDataSetChanged();
			}
			mProgressBar.setVisibility(View.GONE);
			if (result != null && result.size() > 0) {
				mFollows.addAll(result);
				// The insert starts at the old size, found as new size minus page count; for
				// example 10 rows plus a page of 10 gives size 20 and inserts 10 rows at position
				// 10. The ternary picks 0 only when that difference is already 0.
				mAdapter.notifyItemRangeInserted(mFollows.size()
						- result.size() == 0 ? 0 : mFollows.size()
						- result.size(), result.size());
			}
			// Hidden on each reply and shown again only if no rows remain, including after a
			// refresh that returned nothing.
			mNoSupportData.setVisibility(View.GONE);
			if (mFollows == null || mFollows.size() == 0) {
				mNoSupportData.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onErrorExecute(String error) {
			// The list is left as it is on error; the spinners stop.
			mSwipeRefresh.setRefreshing(false);
			ToastUtil.showMessage(error);
			mProgressBar.setVisibility(View.GONE);
			if (mFollows.size() == 0) {
				mNoSupportData.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onRefresh() {
		// The load-more listener is told of the refresh before page 1 is requested again.
		loadMoreListener.onRefresh();
		new FollowListTask().request(1, mPageSize);
	}

	LoadMoreRecyclerOnScrollListener loadMoreListener = new LoadMoreRecyclerOnScrollListener() {
		@Override
		public void onLoadMore(int current_page) {
			// Skipping load-more during a refresh keeps a later page from being appended just
			// before the refresh reply clears the list.
			if (!mSwipeRefresh.isRefreshing()) {
				new FollowListTask().request(current_page, mPageSize);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Page and session tracking for analytics; onPause ends what onResume starts.
		MobclickAgent.onPageStart(getClass().getName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
		MobclickAgent.onPause(this);
	}
}
