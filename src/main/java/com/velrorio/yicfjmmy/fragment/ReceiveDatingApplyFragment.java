/*
 * Shows a paged list of dating applications the user has received, with pull-to-refresh and
 * scroll-triggered paging. Every request goes through DatingApplyListTask with "receive", a page
 * number and page size 20. Its callbacks append rows to mDatingApplys, the same list instance the
 * adapter holds. A pull-to-refresh requests page 1 again, and the old rows are cleared only when
 * that response arrives. The fragment also registers with DatingApplyStatusListener to update one
 * row's status in place, and removes itself in onDestroy.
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
import com.velrorio.yicfjmmy.adapter.DatingApplyAdapter;
import com.velrorio.yicfjmmy.listener.DatingApplyStatusListener;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.DatingApply;
import com.velrorio.yicfjmmy.net.DatingApplyListRequest;
import com.velrorio.yicfjmmy.ui.widget.LoadMoreRecyclerOnScrollListener;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class ReceiveDatingApplyFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, DatingApplyStatusListener.OnDatingApplyStatusListener {

    private static final int mPageSize = 20;
    private View rootView;
    private RecyclerView mRecyclerview;
    private DatingApplyAdapter mDatingApplyAdapter;
    private List<DatingApply> mDatingApplys;
    private SwipeRefreshLayout mSwipeRefresh;

    private CircularProgress mProgressBar;
    private TextView mNoData;

    public ReceiveDatingApplyFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With attachToRoot true, inflate returns the wrapper, so rootView is the FrameLayout. It
        // has no parent on the first pass but may still be attached to an old container when
        // reused below.
        if (rootView == null) {
            FrameLayout wrapper =  new FrameLayout(getActivity());
            rootView = inflater.inflate(R.layout.fragment_receive_dating, wrapper, true);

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

        mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        mSwipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mProgressBar = (CircularProgress)rootView.findViewById(R.id.progressBar);
        // The spinner stays visible until the first response, success or error, hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        mNoData = (TextView)rootView.findViewById(R.id.not_data);
        mNoData.setVisibility(View.GONE);
    }

    private void setupEvnet(){
        mSwipeRefresh.setOnRefreshListener(this);
        mRecyclerview.addOnScrollListener(loadMoreListener);

        // Registered once, because setupEvnet runs only when rootView is first built.
        DatingApplyStatusListener.getInstance().addListener(this);

    }

    private void setupData(){
        mDatingApplys = new ArrayList<>();
        // The adapter shares this list instance, so rows change by mutating mDatingApplys and then
        // notifying. Assigning a new list would break the link.
        mDatingApplyAdapter = new DatingApplyAdapter(mDatingApplys, getContext(), "receive");
        mRecyclerview.setAdapter(mDatingApplyAdapter);

        new DatingApplyListTask().request("receive", 1, mPageSize);

    }

    /**
     * Page loads are skipped during a pull-to-refresh. Otherwise a later page could be appended
     * just before the page-1 response clears the list.
     */
    LoadMoreRecyclerOnScrollListener loadMoreListener = new LoadMoreRecyclerOnScrollListener(){
        @Override
        public void onLoadMore(int current_page) {
            if (!mSwipeRefresh.isRefreshing()) {
                new DatingApplyListTask().request("receive", current_page, mPageSize);
            }
        }
    };



    class DatingApplyListTask extends DatingApplyListRequest {
        @Override
        public void onPostExecute(List<DatingApply> result) {

            // Clearing on the response rather than on the pull keeps the old rows visible while
            // the refresh is running.
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
                mDatingApplys.clear();
                mDatingApplyAdapter.notifyDataSetChanged();
            }

            mProgressBar.setVisibility(View.GONE);
            if (result != null && result.size() > 0) {
                mDatingApplys.addAll(result);
                // The start index works out to the list size before addAll; the ternary returns
                // the same value in both branches. For example, 20 rows plus 20 new ones gives 40,
                // so 20 rows are inserted at index 20.
                mDatingApplyAdapter.notifyItemRangeInserted(mDatingApplys.size()-result.size() == 0 ? 0 : mDatingApplys.size()-result.size() , result.size());

            }

            // The empty message is hidden first and shown again only if the list is still empty,
            // for example when page 1 returns no rows.
            mNoData.setVisibility(View.GONE);
            if (mDatingApplys == null || mDatingApplys.size() == 0) {
                mNoData.setVisibility(View.VISIBLE);
            }

        }

        /**
         * Because clearing happens only in onPostExecute, a failed refresh keeps the existing rows
         * and shows the empty message only when none were loaded.
         */
        @Override
        public void onErrorExecute(String error) {
            ToastUtil.showMessage(error);
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
            }
            mProgressBar.setVisibility(View.GONE);
            if (mDatingApplys.size() == 0) {
                mNoData.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Notifies the scroll listener of the refresh, then requests page 1 with the same page size
     * used for paging.
     */
    @Override
    public void onRefresh() {
        loadMoreListener.onRefresh();
        new DatingApplyListTask().request("receive", 1, mPageSize);
    }

    /**
     * Scans linearly for the first row whose id matches, stores the new status and redraws just
     * that row. An id that is not loaded changes nothing.
     */
    @Override
    public void onDatingStatus(int applyId, int status) {
        if (mDatingApplys != null && mDatingApplys.size() > 0) {
            for(int i=0;i<mDatingApplys.size();i++) {
                if (mDatingApplys.get(i).id == applyId) {
                    mDatingApplys.get(i).datingStatus = status;
                    mDatingApplyAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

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

    /**
     * Removes the registration made in setupEvnet so the singleton stops calling this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DatingApplyStatusListener.getInstance().removeListener(this);
    }
}
