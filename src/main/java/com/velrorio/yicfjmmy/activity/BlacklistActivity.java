/*
 * Shows the user's blacklist as a paged, pull-to-refresh list. onCreate wires the views, then the
 * listeners, then creates the shared mBlacklists list and its adapter and asks for page 1. Each
 * GetBlacklistTask reply runs onPostExecute, which appends rows to mBlacklists and tells the
 * adapter. A pull to refresh or the scroll listener's load-more call starts further requests.
 * While the swipe spinner is showing, the next reply replaces the list instead of extending it.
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
import com.velrorio.yicfjmmy.adapter.BlacklistAdapter;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.Blacklist;
import com.velrorio.yicfjmmy.net.BlacklistRequest;
import com.velrorio.yicfjmmy.ui.widget.LinearDividerItemDecoration;
import com.velrorio.yicfjmmy.ui.widget.LoadMoreRecyclerOnScrollListener;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class BlacklistActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener {
    private List<Blacklist> mBlacklists;
    private RecyclerView mRecyclerview;
    private SwipeRefreshLayout mSwipeRefresh;
    private CircularProgress mProgressBar;
    private BlacklistAdapter mAdapter;
    private TextView mNoBlacklistData;

    /**
     * Rows asked for in each request, used for the first page, for refreshes and for every later
     * page.
     */
    private static final int mPageSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blacklist);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }

        setupViews();
        setupEvent();
        setupData();
    }

    private void setupViews() {
        mRecyclerview = (RecyclerView) findViewById(R.id.recyclerview);
        mRecyclerview.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerview.addItemDecoration(new LinearDividerItemDecoration(this, LinearLayoutManager.VERTICAL, DensityUtil.dip2px(this, 12), DensityUtil.dip2px(this, 12)));
        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // set refresh color
        mSwipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mProgressBar = (CircularProgress) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.VISIBLE);
        mNoBlacklistData = (TextView) findViewById(R.id.not_data);
        mNoBlacklistData.setVisibility(View.GONE);
    }

    private void setupData() {
        mBlacklists = new ArrayList<>();
        mAdapter = new BlacklistAdapter(mBlacklists);
        mRecyclerview.setAdapter(mAdapter);
        // Page numbers start at 1. The adapter must be attached before the first reply, because
        // onPostExecute only notifies it of changes.
        new GetBlacklistTask().request(1, mPageSize);
    }

    private void setupEvent() {
        mRecyclerview.addOnScrollListener(loadMoreListener);
        mSwipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        // Asks again for page 1. The list is emptied only when that reply arrives, since
        // onPostExecute clears it while the swipe spinner is still showing.
        new GetBlacklistTask().request(1, mPageSize);
        loadMoreListener.onRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    LoadMoreRecyclerOnScrollListener loadMoreListener = new LoadMoreRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int current_page) {
            // Paging is skipped while a refresh is pending, so a later page cannot land in the
            // list just before the refresh reply clears it.
            if (!mSwipeRefresh.isRefreshing()) {
                new GetBlacklistTask().request(current_page, mPageSize);
            }
        }
    };

    class GetBlacklistTask extends BlacklistRequest {

        @Override
        public void onPostExecute(List<Blacklist> result) {
            mProgressBar.setVisibility(View.GONE);
            // A spinning swipe marks this reply as a refresh, so the spinner is stopped and the
            // old rows are dropped before the new ones go in.
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
                mBlacklists.clear();
                mAdapter.notifyDataSetChanged();
            }

            if (result != null && result.size() > 0) {
                mBlacklists.addAll(result);
                // The start index is the old size. With 20 rows shown and 20 new ones, the size
                // becomes 40 and rows 20 to 39 are inserted; after a clear, the start is 0.
                mAdapter.notifyItemRangeInserted(mBlacklists.size() - result.size() == 0 ? 0 : mBlacklists.size() - result.size(), result.size());
            }

            // The empty text is hidden first and then shown only if no rows remain, so an empty
            // reply on a non-empty list keeps the rows visible.
            mNoBlacklistData.setVisibility(View.GONE);
            if (mBlacklists == null || mBlacklists.size() == 0) {
                mNoBlacklistData.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onErrorExecute(String error) {
            // Shows the error text and stops a running refresh; rows already in the list are kept.
            ToastUtil.showMessage(error);
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
            }
            // 网络异常、数据获取失败
        }
    }
}
