/*
 * Shows nearby users in a two-column grid that fills page by page from EncountersRequest, with
 * pull-to-refresh and a gender filter in the options menu. mEncounters is shared with the adapter,
 * and the SwipeRefreshLayout's refreshing flag tells onPostExecute whether a response replaces the
 * list or is appended to it. A refresh therefore needs the refreshing flag set, the scroll
 * listener reset and then a request for page 1, in that order. The view is built once and reused
 * whenever the fragment's view is recreated.
 */
package com.velrorio.yicfjmmy.style1.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.MatchPeopleActivity;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.EncountersRequest;
import com.velrorio.yicfjmmy.style1.adapter.EncountersAdapter;
import com.velrorio.yicfjmmy.ui.widget.LoadMoreRecyclerOnScrollListener;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class EncountersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private RecyclerView mRecyclerview;
    private SwipeRefreshLayout mSwipeRefresh;

    private EncountersAdapter mAdapter;
    private List<User> mEncounters;

    /**
     * The filter holds one of "All", "Male" or "FeMale", and these strings must match between
     * setupData, showFilterDialog and the request.
     */
    private String mFindGender;
    /**
     * Every request, first page or later, asks for 20 users.
     */
    private static final int mPageSize = 20;

    private CircularProgress mProgressBar;

    private View rootView;

    LoadMoreRecyclerOnScrollListener loadMoreListener = new LoadMoreRecyclerOnScrollListener() {

        @Override
        public void onLoadMore(int current_page) {
            // Load-more is suppressed while a refresh is running, so a late page is not mixed into
            // a list about to be cleared.
            if (!mSwipeRefresh.isRefreshing()) {
                new EncountersTask().request(current_page, mPageSize, mFindGender, false);
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views, listeners and the first request are set up only on the first call, and later
        // calls reuse the cached view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_style1_encounters, null);
            setupViews();
            setupEvent();
            setupData();
            setHasOptionsMenu(true);
        }
        // The cached view may still be attached to its old container, and adding a view that
        // already has a parent throws.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.tab_encounters);
        return rootView;
    }

    private void setupViews() {

        mRecyclerview = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        // The grid has two columns.
        mRecyclerview.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        mSwipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        mProgressBar = (CircularProgress) rootView.findViewById(R.id.progressBar);
        // The spinner stays visible until the first response, whether it succeeds or fails.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void setupEvent() {
        mSwipeRefresh.setOnRefreshListener(this);
        mRecyclerview.addOnScrollListener(loadMoreListener);
        rootView.findViewById(R.id.card_fab).setOnClickListener(this);
    }

    private void setupData() {
        mFindGender = "All";

        mEncounters = new ArrayList<>();
        mAdapter = new EncountersAdapter(mEncounters);
        mRecyclerview.setAdapter(mAdapter);

        // Pages are numbered from 1.
        new EncountersTask().request(1, mPageSize, mFindGender, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.encounters_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.filter) {
            showFilterDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void showFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.gender_filter);
        String[] items = getResources().getStringArray(R.array.gender_filter);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_single_choice, items);
        // This maps the current filter to its row in gender_filter, and an unrecognised value
        // falls back to row 0.
        int index = 0;
        if (mFindGender.equals("All")) {
            index = 0;
        } else if (mFindGender.equals("Male")) {
            index = 1;
        } else if (mFindGender.equals("FeMale")) {
            index = 2;
        }
        // No selection listener is set, because the choice is read only when OK is pressed.
        builder.setSingleChoiceItems(adapter, index, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView lw = ((AlertDialog) dialog).getListView();
                int position = lw.getCheckedItemPosition();
                // Any position other than 0 to 2 leaves the filter unchanged, but the page is
                // still reloaded.
                switch (position) {
                    case 0:
                        mFindGender = "All";
                        break;
                    case 1:
                        mFindGender = "Male";
                        break;
                    case 2:
                        mFindGender = "FeMale";
                        break;
                }
                mRecyclerview.scrollToPosition(0);
                // Setting refreshing here makes onPostExecute clear the old results before it adds
                // the filtered ones.
                mSwipeRefresh.setRefreshing(true);
                loadMoreListener.onRefresh();
                new EncountersTask().request(1, mPageSize, mFindGender, false);
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.card_fab:
                Intent intent = new Intent(getActivity(), MatchPeopleActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onRefresh() {
        // A pull gesture already puts the layout into the refreshing state before calling this, so
        // the reply replaces the list.
        loadMoreListener.onRefresh();
        new EncountersTask().request(1, mPageSize, mFindGender, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each page-start event is paired with the page-end event in onPause, and both are keyed
        // by the class name.
        MobclickAgent.onPageStart(this.getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    class EncountersTask extends EncountersRequest {

        @Override
        public void onPostExecute(List<User> result) {
            // The list is cleared only when the response finishes a refresh, and load-more
            // responses are simply appended.
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
                mEncounters.clear();
                mAdapter.notifyDataSetChanged();
            }

            mProgressBar.setVisibility(View.GONE);
            if (result != null && result.size() > 0) {
                mEncounters.addAll(result);
                // The insert starts where the old items end, so 20 existing items plus 20 new ones
                // give size 40, start 20 and count 20.
                mAdapter.notifyItemRangeInserted(mEncounters.size() - result.size() != 0 ? mEncounters.size() - result.size() : 0, result.size());
            }
        }

        @Override
        public void onErrorExecute(String error) {
            // On an error the existing items stay on screen, and the refresh spinner and the
            // first-load spinner are both stopped.
            ToastUtil.showMessage(error);
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
            }
            mProgressBar.setVisibility(View.GONE);
        }

    }


}
