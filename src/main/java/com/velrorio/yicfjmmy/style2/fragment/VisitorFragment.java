/*
 * Shows a paged list of Visitors records in a RecyclerView, with pull-to-refresh and
 * load-on-scroll, in pages of 20. onCreateView builds the view tree once and reuses it.
 * showVisitors sets up a fresh list and adapter and asks for page 1. VisitorsListTask receives
 * every answer and appends rows to mVisitors, the list the adapter reads. It clears that list
 * first when a pull-to-refresh is running, then hides the spinner and sets the empty label.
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
import com.velrorio.yicfjmmy.adapter.VisitorsAdapter;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.Visitors;
import com.velrorio.yicfjmmy.net.VisitorsListRequest;
import com.velrorio.yicfjmmy.ui.widget.LinearDividerItemDecoration;
import com.velrorio.yicfjmmy.ui.widget.LoadMoreRecyclerOnScrollListener;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class VisitorFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Holds the wrapper FrameLayout that inflate returns when attachToRoot is true. It is kept
     * across view recreation, so loaded rows survive.
     */
    private View rootView;
    private RecyclerView mRecyclerview;
    private SwipeRefreshLayout mSwipeRefresh;
    private CircularProgress mProgressBar;
    private TextView mNoVisitorsData;

    /**
     * Rows asked for per request. Pages are numbered from 1.
     */
    private static final int mPageSize = 20;
    private List<Visitors> mVisitors;
    private VisitorsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and loads. Later calls reuse the cached tree.
        if (rootView == null) {
            FrameLayout wrapper = new FrameLayout(getActivity());
            rootView = inflater.inflate(R.layout.fragment_visitors, wrapper, true);
            setupViews();
            setupEvent();
            setupData();
        }
        // A view can have only one parent, so the cached tree is detached from any previous
        // container before it is returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("访客");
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
        mNoVisitorsData = (TextView) rootView.findViewById(R.id.not_visitors_data);
        mNoVisitorsData.setVisibility(View.GONE);
    }

    private void setupEvent () {
        mSwipeRefresh.setOnRefreshListener(this);
        mRecyclerview.addOnScrollListener(loadMoreListener);
    }

    private void setupData () {
        showVisitors();
    }

    LoadMoreRecyclerOnScrollListener loadMoreListener = new LoadMoreRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int current_page) {
            // Paging is skipped during pull-to-refresh. The answer handler clears the list while
            // the refresh spinner is on, so a page-N answer then would leave only page N.
            if (!mSwipeRefresh.isRefreshing()) {
                new VisitorsListTask().request(current_page, mPageSize);
            }
        }
    };

    /**
     * Replaces both the list and the adapter with new, empty ones and requests page 1. Any rows
     * shown before are dropped at once rather than when the answer arrives.
     */
    public void showVisitors(){
        mVisitors = new ArrayList<>();
        mAdapter = new VisitorsAdapter(mVisitors);
        mRecyclerview.setAdapter(mAdapter);
        new VisitorsListTask().request(1, mPageSize);
    }

    @Override
    public void onRefresh() {
        // Tells the scroll listener that a refresh started, then fetches page 1. The old rows stay
        // until that answer arrives.
        loadMoreListener.onRefresh();
        new VisitorsListTask().request(1, mPageSize);
    }

    class VisitorsListTask extends VisitorsListRequest {

        @Override
        public void onPostExecute(List<Visitors> result) {
            // A refresh answer replaces the list, so the old rows are cleared and the adapter is
            // told before the new page is added.
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
                mVisitors.clear();
                mAdapter.notifyDataSetChanged();
            }
            mProgressBar.setVisibility(View.GONE);
            if(result!=null&&result.size()>0){
                mVisitors.addAll(result);
                // The inserted range starts at the old size. With 20 rows shown and 20 more
                // received, 40 minus 20 gives 20, so rows 20 to 39 are announced.
                mAdapter.notifyItemRangeInserted((mVisitors.size() - result.size()) == 0 ? 0 : (mVisitors.size() - result.size()), result.size());
            }
            mNoVisitorsData.setVisibility(View.GONE);
            // The label reflects the whole list, so an empty later page keeps the earlier rows
            // visible without it.
            if (mVisitors==null||mVisitors.size()==0){
                mNoVisitorsData.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onErrorExecute(String error) {
            // On error the existing rows are kept, and the spinners stop.
            mSwipeRefresh.setRefreshing(false);
            ToastUtil.showMessage(error);
            mProgressBar.setVisibility(View.GONE);
            // The empty label appears only when nothing has loaded at all.
            if (mVisitors.size() == 0) {
                mNoVisitorsData.setVisibility(View.VISIBLE);
            }
        }
    }


}
