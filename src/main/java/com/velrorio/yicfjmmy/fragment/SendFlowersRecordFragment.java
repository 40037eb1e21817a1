/*
 * Shows a paged, pull-to-refresh list of flower records of type "send", with spaced dividers
 * between rows. The view is built and cached once, and the setup steps run in a fixed order. Page
 * 1 is fetched at start and on refresh, and later pages come from the scroll listener while no
 * refresh runs. Each request uses a new MyFlowerRecordTask that remembers its own page number.
 * That lets onPostExecute tell a refresh's page-1 reply from a late reply for a later page, before
 * it appends to mFlowerRecords and notifies the adapter.
 */
package com.velrorio.yicfjmmy.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.adapter.SendFlowerRecordAdapter;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.FlowerRecord;
import com.velrorio.yicfjmmy.net.MyFlowerRecordRequest;
import com.velrorio.yicfjmmy.ui.widget.LinearDividerItemDecoration;
import com.velrorio.yicfjmmy.ui.widget.LoadMoreRecyclerOnScrollListener;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * description：赠送资料
 */
public class SendFlowersRecordFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private View rootView;

    private RecyclerView mRecyclerview;
    private SwipeRefreshLayout mSwipeRefresh;
    private CircularProgress mProgressBar;
    private TextView mNoData;
    /**
     * Items per page for every request made here.
     */
    private static final int mPageSize = 20;
    /**
     * Backing list for the adapter; it is only changed in place, and each change is followed by an
     * adapter notify call.
     */
    private List<FlowerRecord> mFlowerRecords;
    private SendFlowerRecordAdapter mSendFlowerRecordAdapter;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation, setup and the first request happen only once; a recreated view reuses this
        // cached tree and its loaded records.
        if (rootView == null) {
            FrameLayout frameLayout = new FrameLayout(getActivity());
            // Because attachToRoot is true, the returned root is the new FrameLayout that wraps
            // the inflated layout.
            rootView = inflater.inflate(R.layout.fragment_send_flowers, frameLayout, true);
            setupViews();
            setupEvnet();
            setupData();
        }

        // A View can have only one parent, so a reused rootView is removed from its previous
        // container before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void setupViews() {
        mRecyclerview = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        mRecyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        // Adds a vertical divider built with two values of 12 converted by DensityUtil.dip2px for
        // this context.
        mRecyclerview.addItemDecoration(new LinearDividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL,
                DensityUtil.dip2px(getContext(), 12), DensityUtil.dip2px(getContext(), 12)));
        mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        mSwipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mProgressBar = (CircularProgress) rootView.findViewById(R.id.progressBar);
        // The spinner stays visible until the first reply or error; the empty text starts hidden.
        mProgressBar.setVisibility(View.VISIBLE);
        mNoData = (TextView) rootView.findViewById(R.id.not_data);
        mNoData.setVisibility(View.GONE);
    }

    private void setupEvnet() {
        mSwipeRefresh.setOnRefreshListener(this);
        mRecyclerview.addOnScrollListener(loadMoreListener);
    }

    private void setupData() {
        mFlowerRecords = new ArrayList<>();
        mSendFlowerRecordAdapter = new SendFlowerRecordAdapter(mFlowerRecords);
        mRecyclerview.setAdapter(mSendFlowerRecordAdapter);
        new MyFlowerRecordTask().request("send", 1, mPageSize);
    }

    @Override
    public void onRefresh() {
        // Tells the load-more listener a refresh started, then asks for page 1; old records remain
        // until that reply replaces them.
        loadMoreListener.onRefresh();
        new MyFlowerRecordTask().request("send", 1, mPageSize);
    }


    LoadMoreRecyclerOnScrollListener loadMoreListener = new LoadMoreRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int current_page) {
            // Load-more is skipped during a refresh, so the only page requested in that window is
            // page 1.
            if(!mSwipeRefresh.isRefreshing()){
                new MyFlowerRecordTask().request("send", current_page, mPageSize);
            }
        }
    };

    class MyFlowerRecordTask extends MyFlowerRecordRequest {

        /**
         * Page this task asked for. Each task instance serves exactly one request, so the value
         * always matches the reply it receives.
         */
        private int mPageNo;

        @Override
        public void request(String type, int pageNo, int pageSize) {
            // Recorded before the request is sent, so the value is set by the time the reply
            // arrives.
            mPageNo = pageNo;
            super.request(type, pageNo, pageSize);
        }

        @Override
        public void onPostExecute(List<FlowerRecord> result) {
            // Page 1 landing while refreshing replaces the list instead of extending it; a later
            // page landing then is dropped.
            if(mSwipeRefresh.isRefreshing()){
                // Returning before setRefreshing(false) keeps the indicator running, so the page-1
                // reply that comes later still takes the replace path.
                if (mPageNo != 1) {
                    return;
                }
                mSwipeRefresh.setRefreshing(false);
                mFlowerRecords.clear();
                mSendFlowerRecordAdapter.notifyDataSetChanged();
            }

            mProgressBar.setVisibility(View.GONE);
            if (result != null && result.size() > 0) {
                mFlowerRecords.addAll(result);
                // Example: 40 records held and a 20-item page arriving gives size 60, start 60 −
                // 20 = 40, count 20; a first load starts at 0.
                mSendFlowerRecordAdapter.notifyItemRangeInserted(
                        mFlowerRecords.size() - result.size() == 0 ? 0 : mFlowerRecords.size() - result.size(),
                        result.size());
            }

            // Empty text is shown only when the list is still empty after the append.
            mNoData.setVisibility(View.GONE);
            if(mFlowerRecords == null || mFlowerRecords.size() == 0){
                mNoData.setVisibility(View.VISIBLE);
            }

        }

        /**
         * The message is shown and the refresh indicator stops. The progress bar keeps its
         * current state.
         */
        @Override
        public void onErrorExecute(String msg) {
            ToastUtil.showMessage(msg);
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
            }
            // The spinner is hidden here as well, so a failed first load ends on the empty text
            // with no spinner.
            mProgressBar.setVisibility(View.GONE);
            if (mFlowerRecords.size() == 0) {
                mNoData.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng page start and end are paired by class name across onResume and onPause.
        MobclickAgent.onPageStart(getClass().getName()); //统计页面
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }
}
