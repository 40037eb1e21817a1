/*
 * Shows every sticker pack, fetched page by page with a page size of 15 and a third request
 * argument of 0, in a list without pull-to-refresh. Replies from AllStickerPacksTask are appended
 * to mStickerPacks and the whole list is redrawn. The fragment also registers with the
 * UserStickerPackListener singleton. When a pack is added or deleted elsewhere, each row with that
 * pack id is rebound so the adapter can redraw it. Registration happens once, when the view is
 * first built, and is removed in onDestroy, so it lasts as long as the fragment.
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
 * description：全部贴纸
 */
public class StickerListAllFragment extends Fragment implements UserStickerPackListener.OnUserStickerPackListener {
    private View rootView;
    private RecyclerView mRecyclerView;
    private CircularProgress mProgressBar;
    private List<StickerPacks> mStickerPacks;
    private StickerPacksDownloadAdapter mAdapter;
    /**
     * Number of packs asked for per page.
     */
    private static final int mPageSize = 15;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Setup and the first request run only when no cached view exists; a recreated view reuses
        // the tree and its loaded packs.
        if (rootView == null) {
            FrameLayout frameLayout = new FrameLayout(getActivity());
            rootView = inflater.inflate(R.layout.fragment_sticker_list, frameLayout, true);
            setupViews();
            setupEvnet();
            setupData();
        }

        // A reused rootView is detached from its old parent, since a View can belong to only one
        // parent.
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

    private void setupEvnet() {
        mRecyclerView.addOnScrollListener(loadMoreListener);
        // Runs once per fragment because setupEvnet is reached only on the first view build;
        // onDestroy unregisters it.
        UserStickerPackListener.getInstance().addOnUserStickerPackListener(this);
    }

    private void setupData() {
        mStickerPacks = new ArrayList<>();
        mAdapter = new StickerPacksDownloadAdapter(mStickerPacks);
        mRecyclerView.setAdapter(mAdapter);
        // First page is requested with the same page size and third argument that load-more uses.
        new AllStickerPacksTask().request(1, mPageSize, 0);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        UserStickerPackListener.getInstance().removeOnUserStickerPackListener(this);
    }

    @Override
    public void onAddStickerPack(StickerPacks sp) {
        // Checks every held pack, not just the first match, and rebinds each row whose id equals
        // the added pack's id.
        for(int i =0; i <mStickerPacks.size(); i++){
            if(mStickerPacks.get(i).id == sp.id){
                mAdapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onDeleteStickerPack(int packId) {
        // Same scan keyed by the deleted pack's id; the rows are only rebound, not removed from
        // the list.
        for(int i =0; i <mStickerPacks.size(); i++){
            if(mStickerPacks.get(i).id == packId){
                mAdapter.notifyItemChanged(i);
            }
        }
    }

    LoadMoreRecyclerOnScrollListener loadMoreListener = new LoadMoreRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int current_page) {
            // Pages are requested whenever the listener fires, as there is no refresh to wait for;
            // each reply is appended.
            new AllStickerPacksTask().request(current_page, mPageSize, 0);
        }
    };

    class AllStickerPacksTask extends StickerPacksRequest {
        @Override
        public void onPostExecute(List<StickerPacks> result) {
            // Replies are only appended; nothing here clears the list, so each page adds to what
            // is already held.
            if(result!=null && !result.isEmpty()){
                mStickerPacks.addAll(result);
            }
            // The progress bar is hidden, and the whole list redrawn once any packs are held.
            mProgressBar.setVisibility(View.GONE);
            if(mStickerPacks != null && !mStickerPacks.isEmpty()){
                mProgressBar.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onErrorExecute(String msg) {
            ToastUtil.showMessage(msg);
            // On error the spinner is hidden and the packs already held are left as they are.
            mProgressBar.setVisibility(View.GONE);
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
