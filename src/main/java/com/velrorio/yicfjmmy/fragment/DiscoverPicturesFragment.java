/*
 * Shows pictures in a two-column staggered grid, fetched page by page at 40 per page. The view is
 * built and wired only on the first onCreateView, then reused. setupData asks for page 1,
 * scrolling asks for later pages through loadMoreListener, and pull-to-refresh asks for page 1
 * again. Every answer arrives in DiscoverPicturesTask, which fills the mPictures list that the
 * adapter shows. Each answer clears that list first if the refresh spinner is showing.
 */
package com.velrorio.yicfjmmy.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.adapter.DiscoverPicturesAdapter;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.Picture;
import com.velrorio.yicfjmmy.net.DiscoverPicturesRequest;
import com.velrorio.yicfjmmy.ui.widget.LoadMoreRecyclerOnScrollListener;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现 美图Fragment
 *
 */

public class DiscoverPicturesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private View rootView;
    private RecyclerView mRecyclerview;
    private CircularProgress mProgressBar;
    private SwipeRefreshLayout mSwipeRefresh;
    private DiscoverPicturesAdapter mAdapter;
    private List<Picture> mPictures;
    /**
     * Number of pictures asked for in each page request, for the first page and every later one.
     */
    private final static int mPageSize = 40;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView outlives the view hierarchy, so a recreated view keeps the inflated layout,
        // adapter and loaded pictures instead of requesting page 1 again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_discover_picture, container, false);
            setupViews();
            setupEvent();
            setupData();
        }
        // A View can have only one parent; the cached rootView may still sit in the old container,
        // and returning it unchanged would make the framework throw when it adds the view again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void setupViews() {
        mRecyclerview = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        // Two columns, scrolling vertically, so items of different heights pack into staggered
        // rows.
        mRecyclerview.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mProgressBar = (CircularProgress) rootView.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.VISIBLE);
        mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        mSwipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }

    private void setupEvent() {
        mRecyclerview.addOnScrollListener(loadMoreListener);
        mSwipeRefresh.setOnRefreshListener(this);
    }

    private void setupData() {
        mPictures = new ArrayList<>();
        mAdapter = new DiscoverPicturesAdapter(mPictures);
        mRecyclerview.setAdapter(mAdapter);
        new DiscoverPicturesTask().request(1,mPageSize);
    }

    LoadMoreRecyclerOnScrollListener loadMoreListener = new LoadMoreRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int current_page) {
            // While a page-1 refresh is running, a later page is not requested, since its result
            // would go into a list that is about to be cleared.
            if (!mSwipeRefresh.isRefreshing()) {
                new DiscoverPicturesTask().request(current_page, mPageSize);
            }
        }
    };

    @Override
    public void onRefresh() {
        // SwipeRefreshLayout shows its spinner itself before calling onRefresh; onPostExecute
        // reads that spinner to know it must replace the list.
        new DiscoverPicturesTask().request(1, mPageSize);
        loadMoreListener.onRefresh();
    }

    class DiscoverPicturesTask extends DiscoverPicturesRequest {

        @Override
        public void onPostExecute(List<Picture> result) {
            // While the spinner shows, the answer is taken as a fresh page 1, so old pictures are
            // dropped before it is added.
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
                mPictures.clear();
                mAdapter.notifyDataSetChanged();
            }
            if(result!=null && result.size()>0) {
                mPictures.addAll(result);
                // The start index is the old size. For example, 40 held plus 40 new gives 80, and
                // the insert starts at 40; the first page starts at 0. The progress bar hides only
                // once some pictures arrive.
                mAdapter.notifyItemRangeInserted(mPictures.size() - result.size() != 0 ? mPictures.size() - result.size() : 0, result.size());
                mProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onErrorExecute(String error) {
            // On failure the list keeps its contents; only the spinner is stopped.
            ToastUtil.showMessage(error);
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page views are reported to the analytics SDK under the class name, started here and
        // ended in onPause.
        MobclickAgent.onPageStart(getClass().getName());   //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

}
