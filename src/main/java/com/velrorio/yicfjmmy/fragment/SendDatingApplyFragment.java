/*
 * Shows a paged, pull-to-refresh list of dating applications of type "send" in a RecyclerView. The
 * view tree is built once and cached in rootView. setupViews, setupEvnet and setupData must run in
 * that order because each uses widgets found before it. Page 1 is requested at start and on
 * refresh, and later pages come from the scroll listener. Every response lands in
 * DatingApplyListTask, which appends to mDatingApplys and notifies the adapter, clearing the list
 * first if a refresh was in progress; the spinner and empty-state text are switched from the same
 * callbacks.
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
import com.velrorio.yicfjmmy.adapter.DatingApplyAdapter;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.DatingApply;
import com.velrorio.yicfjmmy.net.DatingApplyListRequest;
import com.velrorio.yicfjmmy.ui.widget.LoadMoreRecyclerOnScrollListener;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * description：我发出的约会申请
 */
public class SendDatingApplyFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private View rootView;
    /**
     * Number of items asked for per page; every request in this class passes it.
     */
    private static final int mPageSize = 20;
    private CircularProgress mProgressBar;
    private TextView mNoData;
    /**
     * The adapter is built over this list, and the code only changes it in place (clear, addAll),
     * each time followed by a notify call to the adapter.
     */
    private List<DatingApply> mDatingApplys;
    private DatingApplyAdapter mDatingApplyAdapter;
    private SwipeRefreshLayout mSwipeRefresh;
    private RecyclerView mRecyclerview;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built only on the first call. Later calls, such as when the fragment's view
        // is recreated, reuse it with its loaded items instead of inflating and requesting again.
        if (rootView == null) {
            FrameLayout frameLayout = new FrameLayout(getActivity());
            // With attachToRoot true, inflate returns the root passed in, so rootView is this
            // FrameLayout wrapping the layout rather than the layout's own top view.
            rootView = inflater.inflate(R.layout.fragment_send_dating, frameLayout, true);
            setupViews();
            setupEvnet();
            setupData();
        }

        // A reused rootView may still sit in the container it was returned to before; a View can
        // have only one parent, so it is detached before being handed back.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void setupViews() {
        mRecyclerview = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        mRecyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        mSwipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mProgressBar = (CircularProgress) rootView.findViewById(R.id.progressBar);
        // The spinner shows until the first response or error arrives; the empty text stays hidden
        // until then.
        mProgressBar.setVisibility(View.VISIBLE);
        mNoData = (TextView) rootView.findViewById(R.id.not_data);
        mNoData.setVisibility(View.GONE);
    }

    private void setupEvnet() {
        mSwipeRefresh.setOnRefreshListener(this);
        mRecyclerview.addOnScrollListener(loadMoreListener);
    }

    private void setupData() {
        mDatingApplys = new ArrayList<>();
        mDatingApplyAdapter = new DatingApplyAdapter(mDatingApplys, getContext(), "send");
        mRecyclerview.setAdapter(mDatingApplyAdapter);
        new DatingApplyListTask().request("send",1,mPageSize);

    }

    @Override
    public void onRefresh() {
        // Tells the load-more listener that a refresh began, then asks for page 1 again; old items
        // stay on screen until the response clears them.
        loadMoreListener.onRefresh();
        new DatingApplyListTask().request("send",1,mPageSize);
    }

    LoadMoreRecyclerOnScrollListener loadMoreListener = new LoadMoreRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int current_page) {
            // No further page is requested while a pull-to-refresh is running, because that
            // refresh's response will clear the list.
            if(!mSwipeRefresh.isRefreshing()){
                new DatingApplyListTask().request("send",current_page, mPageSize);
            }
        }
    };

    class DatingApplyListTask extends DatingApplyListRequest {
        @Override
        public void onPostExecute(List<DatingApply> result) {
            // A response that arrives while the refresh indicator spins is treated as the refresh
            // result: old items are cleared and the indicator stopped before the new items are
            // appended.
            if(mSwipeRefresh.isRefreshing()){
                mSwipeRefresh.setRefreshing(false);
                mDatingApplys.clear();
                mDatingApplyAdapter.notifyDataSetChanged();
            }

            mProgressBar.setVisibility(View.GONE);
            if (result != null && result.size() > 0) {
                mDatingApplys.addAll(result);
                // The start index is where the new block begins. Example: 20 items held and 20
                // returned gives size 40, start 40 − 20 = 20, count 20; on an empty or
                // just-cleared list the start is 0.
                mDatingApplyAdapter.notifyItemRangeInserted(
                        mDatingApplys.size() - result.size() == 0 ? 0 : mDatingApplys.size() - result.size(),
                        result.size());
            }

            // The empty text shows only when nothing is held after the append, so an empty later
            // page leaves existing items visible.
            mNoData.setVisibility(View.GONE);
            if(mDatingApplys == null || mDatingApplys.size() == 0){
                mNoData.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onErrorExecute(String msg) {
            // On failure the held items are kept; the empty text appears only if none were ever
            // loaded.
            ToastUtil.showMessage(msg);
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
            }
            mProgressBar.setVisibility(View.GONE);
            if (mDatingApplys.size() == 0) {
                mNoData.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and end are reported to Umeng analytics under the class name; onPause sends
        // the matching end.
        MobclickAgent.onPageStart(getClass().getName()); //统计页面
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }
}
