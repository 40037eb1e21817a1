/*
 * Shows who visited the current user, or, when the user may not see them, a prompt to open
 * membership with a greeting and the unread visitor count. Access is allowed when channelStatus is
 * non-zero and latestVCode equals the app's version code, or when the user is a member. Visitors
 * load in pages of 20. The first load and pull-to-refresh fetch page 1, and scrolling fetches
 * later pages through the load-more listener. Every reply goes through VisitorsListTask, which
 * fills the shared mVisitors list behind the adapter.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.adapter.VisitorsAdapter;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.Visitors;
import com.velrorio.yicfjmmy.net.VisitorsListRequest;
import com.velrorio.yicfjmmy.ui.widget.LinearDividerItemDecoration;
import com.velrorio.yicfjmmy.ui.widget.LoadMoreRecyclerOnScrollListener;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * 新增访客页面
 */
public class VisitorsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener{

    private RecyclerView mRecyclerview;
    /**
     * The backing list shared by the adapter and the request task. It is created only in
     * showVisitors, so it stays null on the non-member path.
     */
    private List<Visitors> mVisitors;
    private VisitorsAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefresh;
    private CircularProgress mProgressBar;
    /**
     * The page size sent with every list request: the first load, a refresh and each load-more
     * page.
     */
    private static final int mPageSize = 20;
    private TextView mNoVisitorsData;
    private FancyButton mOpenVip;
    private RelativeLayout mNoVipLay;
    private FrameLayout mVisitorsLay;
    private TextView mGreetUserName;
    private TextView mVisitorsNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitors);

        Toolbar toolbar = getActionBarToolbar();
        if (null != toolbar) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }

        setupViews();
        setupEvent();
        setupData();
    }

    private void setupViews() {
        mRecyclerview = (RecyclerView) findViewById(R.id.recyclerview);
        mRecyclerview.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerview.addItemDecoration(new LinearDividerItemDecoration(this,
                LinearLayoutManager.VERTICAL,
                DensityUtil.dip2px(this, 12),
                DensityUtil.dip2px(this, 12)));
        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        mSwipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mProgressBar = (CircularProgress) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.VISIBLE);
        mNoVisitorsData = (TextView) findViewById(R.id.not_visitors_data);
        mNoVisitorsData.setVisibility(View.GONE);
        mOpenVip = (FancyButton) findViewById(R.id.open_vip);
        mNoVipLay = (RelativeLayout) findViewById(R.id.no_vip_lay);
        mVisitorsLay = (FrameLayout) findViewById(R.id.visitors_lay);
        mGreetUserName = (TextView) findViewById(R.id.greet_user_name);
        mVisitorsNum = (TextView) findViewById(R.id.visitors_num);
    }

    private void setupEvent() {
        mSwipeRefresh.setOnRefreshListener(this);
        mOpenVip.setOnClickListener(this);
        mRecyclerview.addOnScrollListener(loadMoreListener);
    }

    private void setupData() {
        // There are two independent routes to the list: the channel/version condition here, or
        // membership on the next branch.
        if (AppManager.getClientUser().channelStatus != 0
                // 对应APP versionCode
                && AppManager.getClientUser().latestVCode == AppManager.getVersionCode()) {
            showVisitors();
        } else if (null != AppManager.getClientUser() && AppManager.getClientUser().isMember) {
            showVisitors();
        } else {
            // On the non-member path no request is sent, so neither the list nor the adapter is
            // created.
            mNoVipLay.setVisibility(View.VISIBLE);
            mVisitorsLay.setVisibility(View.GONE);

            mGreetUserName.setText(String.format(getResources().getString(R.string.greet_user_name_format),
                    AppManager.getClientUser().nickname));
            // The format result is parsed as HTML, so markup in the string resource styles the
            // count.
            mVisitorsNum.setText(Html.fromHtml(String.format(getString(R.string.visitors_num_format),
                    AppManager.getClientUser().visitorsUnreadNum)));
        }
    }

    /**
     * 功能描述：显示访客列表
     */
    public void showVisitors() {
        mNoVipLay.setVisibility(View.GONE);
        mVisitorsLay.setVisibility(View.VISIBLE);

        // Each call builds a fresh list and adapter, so any earlier items are dropped before page
        // 1 is requested.
        mVisitors = new ArrayList<>();
        mAdapter = new VisitorsAdapter(mVisitors);
        mRecyclerview.setAdapter(mAdapter);
        new VisitorsListTask().request(1, mPageSize);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.open_vip:
                intent.setClass(this, MemberCenterActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * 列表上拉事件监听
     */
    LoadMoreRecyclerOnScrollListener loadMoreListener = new LoadMoreRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int current_page) {
            // Load-more is skipped while a refresh runs, so a later page cannot be appended before
            // the refresh reply clears the list.
            if (!mSwipeRefresh.isRefreshing()) {
                new VisitorsListTask().request(current_page, mPageSize);
            }
        }
    };

    /**
     * 列表下拉刷新事件监听
     */
    @Override
    public void onRefresh() {
        // The load-more listener is told about the refresh before page 1 is fetched again.
        loadMoreListener.onRefresh();
        new VisitorsListTask().request(1, mPageSize);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    class VisitorsListTask extends VisitorsListRequest {
        @Override
        public void onPostExecute(List<Visitors> result) {
            // A refreshing spinner marks this reply as the answer to a pull-to-refresh, so the old
            // items are cleared before the new page is added.
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
                mVisitors.clear();
                mAdapter.notifyDataSetChanged();
            }
            mProgressBar.setVisibility(View.GONE);
            if (null != result && result.size() > 0) {
                mVisitors.addAll(result);
                // New rows are inserted at the old list size. For example, with 20 items shown and
                // 20 received, the insert starts at 20 with count 20; both branches of the
                // condition give that same start.
                mAdapter.notifyItemRangeInserted(
                        mVisitors.size() - result.size() == 0 ? 0 : mVisitors.size() - result.size()
                        , result.size());
            }
            mNoVisitorsData.setVisibility(View.GONE);
            // The empty message appears only when nothing at all has been collected, not when a
            // later page comes back empty.
            if (mVisitors == null || mVisitors.size() == 0) {
                mNoVisitorsData.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onErrorExecute(String error) {
            // On error the spinners stop and the items already shown are kept.
            mSwipeRefresh.setRefreshing(false);
            ToastUtil.showMessage(error);
            mProgressBar.setVisibility(View.GONE);
            // The empty message appears only if no page has loaded yet.
            if (mVisitors.size() == 0) {
                mNoVisitorsData.setVisibility(View.VISIBLE);
            }
        }
    }
}
