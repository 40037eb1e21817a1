/*
 * Shows featured sticker packs, fetched page by page with a page size of 15 and a third request
 * argument of 1, in a list without refresh. FeaturedStickerPacksTask appends each non-empty reply
 * to mStickerPacks, then hides the spinner and redraws the list. Like the all-packs list, it
 * registers with the UserStickerPackListener singleton once, when the view is first built, and
 * unregisters in onDestroy. Added or deleted pack ids are matched against held packs so the
 * matching rows are rebound.
 */
package com.velrorio.yicfjmmy.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.adapter.StickerPacksDownloadAdapter;
import com.velrorio.yicfjmmy.listener.UserStickerPackListener;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.StickerPacks;
import com.velrorio.yicfjmmy.net.StickerPacksRequest;
import com.velrorio.yicfjmmy.ui.widget.LinearDividerItemDecoration;
import com.velrorio.yicfjmmy.ui.widget.LoadMoreRecyclerOnScrollListener;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * description：精选贴纸
 */
public class StickerListFeaturedFragment extends Fragment implements UserStickerPackListener.OnUserStickerPackListener {
    private View rootView;
    private RecyclerView mRecyclerView;
    private CircularProgress mProgressBar;
    private StickerPacksDownloadAdapter mAdapter;
    private List<StickerPacks> mStickerPacks;
    /**
     * Packs asked for per page.
     */
    private static final int mPageSize = 15;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the first call inflates and requests; later calls reuse the cached tree and its
        // items.
        if (rootView == null) {
            FrameLayout frameLayout = new FrameLayout(getActivity());
            rootView = inflater.inflate(R.layout.fragment_sticker_list, frameLayout, true);
            setupViews();
            setupEvent();
            setupData();
        }

        // Detached from any earlier parent because a View can be attached to only one.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void setupViews() {
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new LinearDividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL,0,0));
        mProgressBar = (CircularProgress) rootView.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void setupEvent() {
        // Registered once for the fragment's lifetime; the matching removal is in onDestroy.
        UserStickerPackListener.getInstance().addOnUserStickerPackListener(this);
        mRecyclerView.addOnScrollListener(loadMoreListener);
    }

    private void setupData() {
        mStickerPacks = new ArrayList<>();
        mAdapter = new StickerPacksDownloadAdapter(mStickerPacks);
        mRecyclerView.setAdapter(mAdapter);
        // Page 1 with third argument 1; load-more sends the same argument for later pages.
        new FeaturedStickerPacksTask().request(1,mPageSize, 1);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        UserStickerPackListener.getInstance().removeOnUserStickerPackListener(this);
    }

    @Override
    public void onAddStickerPack(StickerPacks sp) {
        // Every row whose pack id equals the added pack's id is rebound; positions follow
        // mStickerPacks directly.
        for(int i =0; i <mStickerPacks.size(); i++){
            if(mStickerPacks.get(i).id == sp.id){
                mAdapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onDeleteStickerPack(int packId) {
        // Rows matching the deleted id are rebound; the list itself is not changed.
        for(int i =0; i <mStickerPacks.size(); i++){
            if(mStickerPacks.get(i).id == packId){
                mAdapter.notifyItemChanged(i);
            }
        }
    }

    LoadMoreRecyclerOnScrollListener loadMoreListener = new LoadMoreRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int current_page) {
            // Requests the page the listener supplies, with the same size and third argument as
            // the first request.
            new FeaturedStickerPacksTask().request(current_page, mPageSize,1);
        }
    };

    class FeaturedStickerPacksTask extends StickerPacksRequest {
        @Override
        public void onPostExecute(List<StickerPacks> result) {
            if(result!=null && result.size() > 0){
               mStickerPacks.addAll(result);
            }
            // Spinner and redraw depend on this reply being non-empty. Example: if the first page
            // returns an empty list, the spinner stays visible and the adapter is not notified.
            if(mStickerPacks != null && result != null && result.size()>0){
                mProgressBar.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onErrorExecute(String msg) {
            // Only the message is shown; the spinner and list stay as they were.
            ToastUtil.showMessage(msg);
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
