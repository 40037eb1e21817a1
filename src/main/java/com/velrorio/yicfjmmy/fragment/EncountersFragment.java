/*
 * Lists nearby users from the server a page of 20 at a time, filtered by a gender string and a
 * same-city flag. The gender and area filters come from saved preferences, change through the
 * filter dialog, and are passed on every request. Page 1 is requested on first setup, on
 * pull-to-refresh and after the filter dialog is confirmed. Later pages come through
 * loadMoreListener, which also hides or shows the card button by scroll direction. Every answer
 * goes to EncountersTask, which uses the refresh spinner and its own page number to decide whether
 * to replace or extend the shared mEncounters list. The card button opens MatchPeopleActivity.
 */
package com.velrorio.yicfjmmy.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.MatchPeopleActivity;
import com.velrorio.yicfjmmy.adapter.EncountersAdapter;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.EncountersRequest;
import com.velrorio.yicfjmmy.ui.widget.LinearDividerItemDecoration;
import com.velrorio.yicfjmmy.ui.widget.LoadMoreRecyclerOnScrollListener;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近在线相亲用户Fragment
 *
 */
public class EncountersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener {

    private View rootView;
    private RecyclerView mRecyclerview;
    private CircularProgress mProgressBar;
    private SwipeRefreshLayout mSwipeRefresh;
    private EncountersAdapter mAdapter;
    private List<User> mEncounters;
    private final static int mPageSize = 20;
    private FloatingActionButton mCardFab;
    /**
     * One of "All", "Male" or "FeMale"; the filter dialog and setupData compare against these
     * exact strings.
     */
    private String mFindGender;
    /**
     * True limits results to the user's city; saved to preferences whenever the filter dialog is
     * confirmed.
     */
    private boolean mIsSameCity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_encounters, null);
            setupViews();
            setupEvent();
            setupData();
            // Set only on the first pass, with the view, so the filter menu is added to the action
            // bar.
            setHasOptionsMenu(true);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.tab_encounters);
        return rootView;
    }

    private void setupViews() {
        mRecyclerview = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        mRecyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Divider decoration with 12dp passed twice, converted to pixels for the screen density.
        mRecyclerview.addItemDecoration(new LinearDividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, DensityUtil.dip2px(getActivity(),12), DensityUtil.dip2px(getActivity(),12)));
        mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        mSwipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        mProgressBar = (CircularProgress) rootView.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.VISIBLE);
        mCardFab = (FloatingActionButton) rootView.findViewById(R.id.card_fab);
    }

    private void setupEvent() {
        mSwipeRefresh.setOnRefreshListener(this);
        mRecyclerview.addOnScrollListener(loadMoreListener);
        mCardFab.setOnClickListener(this);
    }

    private void setupData() {
        // Saved filters are read before the first request; an empty gender falls back to the sex
        // of the signed-in user.
        mFindGender = PreferencesUtils.getEncountersFindGender(getActivity());
        mIsSameCity = PreferencesUtils.getEncountersFindIsSameCity(getActivity());
        if(TextUtils.isEmpty(mFindGender)) {
            // A client user with sex 0 gets "Male" results; any other value gets "FeMale".
            mFindGender = AppManager.getClientUser().sex == 0 ? "Male" : "FeMale";
        }
        mEncounters = new ArrayList<>();
        mAdapter = new EncountersAdapter(mEncounters);
        mRecyclerview.setAdapter(mAdapter);
        new EncountersTask().request(1, mPageSize, mFindGender, mIsSameCity);
    }

    /**
     * Shared by the scroll listener and both refresh paths, which call its onRefresh before asking
     * for page 1.
     */
    LoadMoreRecyclerOnScrollListener loadMoreListener = new LoadMoreRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int current_page) {
            if (!mSwipeRefresh.isRefreshing()) {
                new EncountersTask().request(current_page, mPageSize, mFindGender, mIsSameCity);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Scrolling down (dy > 0) hides the card button and scrolling up shows it, with each
            // call made only when the state would change.
            if (dy > 0 && mCardFab.isShown()) {
                mCardFab.hide();
            } else if (dy < 0 && !mCardFab.isShown()) {
                mCardFab.show();
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.encounters_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Only the filter item is handled here; other items go to the default handling.
        if (item.getItemId() == R.id.filter) {
            showFilterDialog();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void showFilterDialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_user_filter, null);
        final SegmentedGroup genderGroup = (SegmentedGroup) view.findViewById(R.id.gender_group);
        final SegmentedGroup areaGroup = (SegmentedGroup) view.findViewById(R.id.area_group);
        RadioButton allGender = (RadioButton) view.findViewById(R.id.all_gender);
        RadioButton male = (RadioButton) view.findViewById(R.id.male);
        RadioButton feMale = (RadioButton) view.findViewById(R.id.female);
        RadioButton allArea = (RadioButton) view.findViewById(R.id.all_area);
        RadioButton sameCity = (RadioButton) view.findViewById(R.id.same_city);
        // Pre-selects radios from the current filters; a gender string other than the three known
        // values leaves no gender radio checked.
        if(mFindGender.equals("All")){
            allGender.setChecked(true);
        }else if(mFindGender.equals("Male")){
            male.setChecked(true);
        }else if(mFindGender.equals("FeMale")){
            feMale.setChecked(true);
        }
        if(!mIsSameCity){
            allArea.setChecked(true);
        }else{
            sameCity.setChecked(true);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The whole filter layout is placed in the dialog's title area.
        builder.setCustomTitle(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If no gender radio is checked, the switch leaves mFindGender unchanged, and that
                // value is saved anyway.
                switch (genderGroup.getCheckedRadioButtonId()){
                    case R.id.all_gender:
                        mFindGender = "All";
                        break;
                    case R.id.male:
                        mFindGender = "Male";
                        break;
                    case R.id.female:
                        mFindGender = "FeMale";
                        break;
                }
                PreferencesUtils.setEncountersFindGender(getContext(), mFindGender);
                // The area choice is handled the same way: with nothing checked, the earlier flag
                // is kept and saved.
                switch (areaGroup.getCheckedRadioButtonId()){
                    case R.id.all_area:
                        mIsSameCity = false;
                        break;
                    case R.id.same_city:
                        mIsSameCity = true;
                        break;
                }
                PreferencesUtils.setEncountersFindIsSameCity(getContext(), mIsSameCity);
                mRecyclerview.scrollToPosition(0);
                // A spinner set from code does not call onRefresh, so the page-1 request is made
                // by hand below. The spinner is still set because EncountersTask takes it as the
                // sign to clear the old results.
                mSwipeRefresh.setRefreshing(true);
                loadMoreListener.onRefresh();
                new EncountersTask().request(1, mPageSize, mFindGender, mIsSameCity);
            }
        });
        builder.show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.card_fab:
                Intent intent = new Intent(getActivity(), MatchPeopleActivity.class);
                startActivity(intent);
                break;

        }
    }

    @Override
    public void onRefresh() {
        loadMoreListener.onRefresh();
        // The spinner is already showing here, so the answer replaces the current list.
        new EncountersTask().request(1, mPageSize, mFindGender, mIsSameCity);
    }

    class EncountersTask extends EncountersRequest {

        /**
         * Each request builds a new task, so this page number belongs to that one request and
         * tells onPostExecute which page it is answering.
         */
        private int mPageNo;

        @Override
        public void request(int pageNo, int pageSize, String gender, boolean is_same_city) {
            mPageNo = pageNo;
            super.request(pageNo, pageSize, gender, is_same_city);
        }

        @Override
        public void onPostExecute(List<User> result) {
            // The spinner marks a page-1 reload. Old users are dropped only then, and if the
            // reload returns nothing the list stays empty. A later page that answers during the
            // reload is dropped, as page 1 replaces the list.
            if (mSwipeRefresh.isRefreshing()) {
                if (mPageNo != 1) {
                    return;
                }
                mSwipeRefresh.setRefreshing(false);
                mEncounters.clear();
                mAdapter.notifyDataSetChanged();
            }
            // Hidden on any answer, empty or not, and also on error.
            mProgressBar.setVisibility(View.GONE);
            if(result!=null && result.size()>0) {
                mEncounters.addAll(result);
                // Items are inserted after the ones already held. For example, 20 old users plus
                // 20 new gives 40, and the insert starts at index 20.
                mAdapter.notifyItemRangeInserted(mEncounters.size() - result.size() != 0 ? mEncounters.size() - result.size() : 0, result.size());
            }
        }

        @Override
        public void onErrorExecute(String error) {
            // The list keeps its contents on failure; the spinner stops so the user can pull to
            // refresh again.
            ToastUtil.showMessage(error);
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
            }
            mProgressBar.setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Analytics page start is keyed by class name; onPause sends the matching end.
        MobclickAgent.onPageStart(getClass().getName());   //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }
}
