/*
 * Shows a paged list of Follow records in a RecyclerView, with pull-to-refresh and load-on-scroll.
 * onCreateView builds the view tree once and reuses it. The setup steps connect the swipe layout
 * and a load-more scroll listener to FollowListTask, which asks for pages of 10 starting at page
 * 1. Each answer lands in FollowListTask, which appends rows to mFollows, the list the adapter
 * reads. It first clears that list when a pull-to-refresh is running, then hides the spinner and
 * sets the empty label.
 */
package com.velrorio.yicfjmmy.style2.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.adapter.FollowAdapter;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.Follow;
import com.velrorio.yicfjmmy.net.FollowListRequest;
import com.velrorio.yicfjmmy.ui.widget.LinearDividerItemDecoration;
import com.velrorio.yicfjmmy.ui.widget.LoadMoreRecyclerOnScrollListener;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class FollowFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Holds the wrapper FrameLayout, because inflate with attachToRoot true returns the root
     * rather than the inflated layout. It is kept across view recreation, so the loaded rows
     * survive.
     */
    private View rootView;
    private RecyclerView mRecyclerview;
    private SwipeRefreshLayout mSwipeRefresh;
    private CircularProgress mProgressBar;
    private TextView mNoSupportData;

    /**
     * Rows asked for per request. Pages are numbered from 1.
     */
    private static final int mPageSize = 10;
    private List<Follow> mFollows;
    private FollowAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and loads. Later calls reuse the cached tree, so setupData
        // runs once per fragment instance.
        if (rootView == null) {
            FrameLayout wrapper = new FrameLayout(getActivity());
            rootView = inflater.inflate(R.layout.fragment_follow, wrapper, true);
            setupViews();
            setupEvent();
            setupData();
        }
        // A view can have only one parent, and the cached tree may still sit in the previous
        // container. Returning it without detaching would make the framework throw when it adds
        // the view again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("关注");
        return rootView;
    }

    private void setupViews () {
        mRecyclerview = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        mRecyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerview.addItemDecoration(new LinearDividerItemDecoration(getContext(), LinearLayout.VERTICAL, DensityUtil.dip2px(getContext(), 12), DensityUtil.dip2px(getContext(), 12)));

        mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        mSwipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        mProgressBar = (CircularProgress) rootView.findViewById(R.id.progressBar);
        // The spinner stays up until the first answer or error arrives. The empty label stays
        // hidden until an answer leaves the list empty.
        mProgressBar.setVisibility(View.VISIBLE);
        mNoSupportData = (TextView) rootView.findViewById(R.id.no_support_data);
        mNoSupportData.setVisibility(View.GONE);
    }

    private void setupEvent () {
        mSwipeRefresh.setOnRefreshListener(this);
        mRecyclerview.addOnScrollListener(loadMoreListener);
    }

    /**
     * The adapter reads this one list, and the task changes it in place and then notifies the
     * adapter. Replacing the list without a new adapter would make the two disagree.
     */
    private void setupData () {
        mFollows = new ArrayList<>();
        mAdapter = new FollowAdapter(mFollows);
        mRecyclerview.setAdapter(mAdapter);
        new FollowListTask().request(1, mPageSize);
    }

    LoadMoreRecyclerOnScrollListener loadMoreListener = new LoadMoreRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int current_page) {
            // Paging is skipped while pull-to-refresh runs. The answer handler clears the list
            // whenever the refresh spinner is on, so a page-N answer arriving then would leave
            // only page N.
            if (!mSwipeRefresh.isRefreshing()) {
                new FollowListTask().request(current_page, mPageSize);
            }
        }
    };


    @Override
    public void onRefresh() {
        // Tells the scroll listener that a refresh started, then fetches page 1. The old rows stay
        // on screen until that answer arrives.
        loadMoreListener.onRefresh();
        new FollowListTask().request(1, mPageSize);
    }

    class FollowListTask extends FollowListRequest {

        @Override
        public void onPostExecute(List<Follow> result) {
            // A refresh answer replaces the list rather than extending it, so the old rows are
            // cleared and the adapter is told before the new page is added.
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
                mFollows.clear();
                mAdapter.notifyDataSetChanged();
            }
            mProgressBar.setVisibility(View.GONE);
            if(result!=null&&result.size()>0){
                mFollows.addAll(result);
                // The inserted range starts at the old size. With 10 rows shown and 10 more
                // received, 20 minus 10 gives 10, so rows 10 to 19 are announced.
                mAdapter.notifyItemRangeInserted((mFollows.size() - result.size()) == 0 ? 0 : (mFollows.size() - result.size()), result.size());
            }
            mNoSupportData.setVisibility(View.GONE);
            // The label reflects the whole list, not just this page. An empty later page therefore
            // keeps the earlier rows visible without the label.
            if (mFollows==null||mFollows.size()==0){
                mNoSupportData.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onErrorExecute(String error) {
            // On error the existing rows are kept, and the spinners stop.
            mSwipeRefresh.setRefreshing(false);
            ToastUtil.showMessage(error);
            mProgressBar.setVisibility(View.GONE);
            // The empty label appears only when nothing has loaded at all.
            if (mFollows.size() == 0) {
                mNoSupportData.setVisibility(View.VISIBLE);
            }
        }
    }


}
