/*
 * Shows a paged list of money-making bill entries with pull-to-refresh and scroll-to-load-more.
 * setupData creates the list and adapter and requests page 1; scrolling near the end asks for the
 * next page through loadMoreListener, and a pull asks for page 1 again. Each request uses a new
 * MakeMoneyBillListTask that remembers its page number. Its callbacks update the shared list,
 * adapter, spinners and empty view.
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
import com.velrorio.yicfjmmy.adapter.MakeMoneyBillAdapter;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.MakeMoneyBill;
import com.velrorio.yicfjmmy.net.MakeMoneyBillRequest;
import com.velrorio.yicfjmmy.ui.widget.LinearDividerItemDecoration;
import com.velrorio.yicfjmmy.ui.widget.LoadMoreRecyclerOnScrollListener;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 赚钱账单
 */
public class MakeMoneyBillActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Every request asks for this many items, whether it is the first load, a refresh or a later
     * page.
     */
    private static final int mPageSize = 20;

    private RecyclerView mRecyclerview;
    private MakeMoneyBillAdapter mMakeMoneyBillAdapter;
    private List<MakeMoneyBill> mMakeMoneyBills;
    private SwipeRefreshLayout mSwipeRefresh;
    private CircularProgress mProgressBar;
    private TextView mNotData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_money_bill);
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
        mSwipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        mProgressBar = (CircularProgress) findViewById(R.id.progressBar);
        // Until the first response the spinner shows and the empty text stays hidden; both are
        // then set by the task callbacks.
        mProgressBar.setVisibility(View.VISIBLE);
        mNotData = (TextView) findViewById(R.id.not_data);
        mNotData.setVisibility(View.GONE);
    }

    private void setupEvent() {
        mSwipeRefresh.setOnRefreshListener(this);
        mRecyclerview.addOnScrollListener(loadMoreListener);
    }

    private void setupData() {
        mMakeMoneyBills = new ArrayList<MakeMoneyBill>();
        mMakeMoneyBillAdapter = new MakeMoneyBillAdapter(this, mMakeMoneyBills);
        mRecyclerview.setAdapter(mMakeMoneyBillAdapter);
        new MakeMoneyBillListTask().request(1, mPageSize);
    }

    /**
     * Built as a field initializer, so it exists before onCreate when setupEvent adds it to the
     * RecyclerView. Pages requested during a pull-to-refresh are skipped, so they cannot mix with
     * the page 1 that replaces the list.
     */
    LoadMoreRecyclerOnScrollListener loadMoreListener = new LoadMoreRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int current_page) {
            if (!mSwipeRefresh.isRefreshing()) {
                new MakeMoneyBillListTask().request(current_page, mPageSize);
            }
        }
    };

    @Override
    public void onRefresh() {
        // The scroll listener is told of the refresh before page 1 is requested again.
        loadMoreListener.onRefresh();
        new MakeMoneyBillListTask().request(1, mPageSize);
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
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    /**
     * 赚钱账单列表接口
     */
    class MakeMoneyBillListTask extends MakeMoneyBillRequest {

        /**
         * Kept per task because each request builds a new task; onPostExecute uses it to tell a
         * refresh's page 1 from a late page.
         */
        private int mPageNo;

        @Override
        public void request(int pageNo, int pageSize) {
            mPageNo = pageNo;
            super.request(pageNo, pageSize);
        }

        @Override
        public void onPostExecute(List<MakeMoneyBill> result) {
            // The old items are cleared only when the refresh response arrives, so they stay
            // visible until then. The first load is not a refresh and simply appends. A later
            // page that answers during the refresh is dropped, as page 1 replaces the list.
            if (mSwipeRefresh.isRefreshing()) {
                if (mPageNo != 1) {
                    return;
                }
                mSwipeRefresh.setRefreshing(false);
                mMakeMoneyBills.clear();
                mMakeMoneyBillAdapter.notifyDataSetChanged();
            }
            mProgressBar.setVisibility(View.GONE);
            if (result != null && result.size() > 0) {
                mMakeMoneyBills.addAll(result);
                // Insertion starts at the old list size: with 20 items shown and 20 more arriving,
                // the list grows to 40 and positions 20 to 39 are announced. A null or empty page
                // adds nothing.
                mMakeMoneyBillAdapter.notifyItemRangeInserted(mMakeMoneyBills.size() - result.size() == 0 ? 0 : mMakeMoneyBills.size() - result.size(), result.size());
            }

            // Hidden first, then shown only if the list is still empty, such as when a refresh's
            // page 1 comes back empty after the old items were cleared.
            mNotData.setVisibility(View.GONE);
            if (mMakeMoneyBills == null || mMakeMoneyBills.size() == 0) {
                mNotData.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onErrorExecute(String error) {
            // On error the items already shown are kept; the spinners stop, and an empty list
            // shows its empty view.
            ToastUtil.showMessage(error);
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
            }
            mProgressBar.setVisibility(View.GONE);
            if (mMakeMoneyBills.size() == 0) {
                mNotData.setVisibility(View.VISIBLE);
            }
        }

    }

}
