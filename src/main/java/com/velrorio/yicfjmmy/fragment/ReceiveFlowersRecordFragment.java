/*
 * Shows a paged list of received flower records, with pull-to-refresh and scroll-triggered paging.
 * Requests go through MyFlowerRecordTask with "receive", a page number and page size 20. Its
 * callbacks append to mFlowerRecords, which the adapter shares, and swap the spinner and
 * empty-state text. A refresh asks for page 1 again, and old rows are dropped only when that page
 * arrives. The view tree is inflated once and reused across onCreateView calls.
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
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.adapter.ReceiveFlowersRecordAdapter;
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
 * A simple {@link Fragment} subclass.
 */
public class ReceiveFlowersRecordFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final int mPageSize = 20;
    private View rootView;
    private RecyclerView mRecyclerview;
    private SwipeRefreshLayout mSwipeRefresh;
    private ReceiveFlowersRecordAdapter mReceiveFlowersRecordAdapter;
    private CircularProgress mProgressBar;
    private TextView mNoData;
    private List<FlowerRecord> mFlowerRecords;

    public ReceiveFlowersRecordFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate with attachToRoot true returns the FrameLayout wrapper, so rootView is the
        // wrapper. It is detached from any earlier container before being returned, because a View
        // may have only one parent.
        if (rootView == null) {
            FrameLayout wrapper =  new FrameLayout(getActivity());
            rootView = inflater.inflate(R.layout.fragment_receive_flowers, wrapper, true);

            setupViews();
            setupEvnet();
            setupData();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    private void setupViews(){

        mRecyclerview = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        mRecyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        // Both divider insets are 12dp, converted to pixels for the current screen density by
        // DensityUtil.dip2px.
        mRecyclerview.addItemDecoration(new LinearDividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL, DensityUtil.dip2px(getContext(),12), DensityUtil.dip2px(getContext(),12)));

        mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        mSwipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mProgressBar = (CircularProgress)rootView.findViewById(R.id.progressBar);
        // The spinner shows until the first response, success or error, hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        mNoData = (TextView)rootView.findViewById(R.id.not_data);
        mNoData.setVisibility(View.GONE);
    }

    private void setupEvnet(){
        mSwipeRefresh.setOnRefreshListener(this);
        mRecyclerview.addOnScrollListener(loadMoreListener);

    }

    private void setupData(){

        mFlowerRecords = new ArrayList<>();
        // The adapter keeps this list instance, so later additions and clears must go to
        // mFlowerRecords, followed by a notify call.
        mReceiveFlowersRecordAdapter = new ReceiveFlowersRecordAdapter(mFlowerRecords);
        mRecyclerview.setAdapter(mReceiveFlowersRecordAdapter);

        new MyFlowerRecordTask().request("receive", 1, mPageSize);
    }

    /**
     * Paging pauses while a pull-to-refresh runs, so an appended page cannot be wiped by the
     * page-1 response that clears the list.
     */
    LoadMoreRecyclerOnScrollListener loadMoreListener = new LoadMoreRecyclerOnScrollListener(){
        @Override
        public void onLoadMore(int current_page) {
            if (!mSwipeRefresh.isRefreshing()) {
                new MyFlowerRecordTask().request("receive", current_page, mPageSize);
            }
        }
    };



    class MyFlowerRecordTask extends MyFlowerRecordRequest {

        @Override
        public void onPostExecute(List<FlowerRecord> result) {

            // A response that arrives while refreshing replaces the rows: the list is cleared
            // here, then page 1 is appended below.
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
                mFlowerRecords.clear();
                mReceiveFlowersRecordAdapter.notifyDataSetChanged();
            }

            mProgressBar.setVisibility(View.GONE);
            if (result != null && result.size() > 0) {
                mFlowerRecords.addAll(result);
                // The insert starts at the size before addAll. For example, 40 rows after adding
                // 20 puts the inserted range at index 20, count 20.
                mReceiveFlowersRecordAdapter.notifyItemRangeInserted(mFlowerRecords.size()-result.size() == 0 ? 0 : mFlowerRecords.size()-result.size() , result.size());
            }

            mNoData.setVisibility(View.GONE);

            // Shown only when nothing at all is loaded, for example when page 1 comes back empty.
            if (mFlowerRecords == null || mFlowerRecords.size() == 0) {
                mNoData.setVisibility(View.VISIBLE);
            }
        }

        /**
         * On failure the current rows are kept, and the empty text appears only when the list has
         * nothing in it.
         */
        @Override
        public void onErrorExecute(String error) {
            ToastUtil.showMessage(error);
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
            }
            mProgressBar.setVisibility(View.GONE);
            if (mFlowerRecords.size() == 0) {
                mNoData.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Tells the scroll listener about the refresh, then asks for page 1; the clearing happens
     * later, in onPostExecute.
     */
    @Override
    public void onRefresh() {
        loadMoreListener.onRefresh();
        new MyFlowerRecordTask().request("receive", 1, mPageSize);

    }

    /**
     * Umeng pairs this page start with the onPageEnd in onPause by the class-name string.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }
}
