/*
 * Shows the user's own sticker packs, read from the local store by StickerPacksSqlManager rather
 * than from the network, with no paging or refresh. setupData queries the store and either builds
 * a new adapter over the result or shows the empty text. The fragment registers with the
 * UserStickerPackListener singleton once and unregisters in onDestroy. Each added pack re-runs
 * setupData, so the whole list is read again.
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
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.adapter.MyStickerPacksAdapter;
import com.velrorio.yicfjmmy.db.manager.StickerPacksSqlManager;
import com.velrorio.yicfjmmy.listener.UserStickerPackListener;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.StickerPacks;
import com.velrorio.yicfjmmy.ui.widget.LinearDividerItemDecoration;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * description：我的贴纸
 */
public class StickerListMyFragment extends Fragment implements UserStickerPackListener.OnUserStickerPackListener {
    private View rootView;
    private RecyclerView mRecyclerView;
    private CircularProgress mProgressBar;
    private MyStickerPacksAdapter mAdapter;
    private List<StickerPacks> mStickerPacks;
    private TextView mNotData;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view and first query are built once; later calls reuse the cached tree.
        if (rootView == null) {
            FrameLayout frameLayout = new FrameLayout(getActivity());
            rootView = inflater.inflate(R.layout.fragment_sticker_list, frameLayout, true);
            setupViews();
            setupEvnet();
            setupData();
        }

        // A reused rootView is removed from its previous parent before being returned, as a View
        // can have only one parent.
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
        // Shown briefly until setupData decides between the list and the empty text.
        mProgressBar.setVisibility(View.VISIBLE);
        mNotData = (TextView) rootView.findViewById(R.id.not_data);
        mNotData.setVisibility(View.GONE);
    }

    private void setupEvnet() {
        UserStickerPackListener.getInstance().addOnUserStickerPackListener(this);
    }

    private void setupData() {
        // The query result may be null or empty; both cases go to the empty-text branch.
        mStickerPacks = StickerPacksSqlManager.queryStickerPacks();
        if (mStickerPacks != null && mStickerPacks.size() > 0) {
            mProgressBar.setVisibility(View.GONE);
            // A new adapter over the freshly queried list replaces any earlier one each time this
            // runs.
            mAdapter = new MyStickerPacksAdapter(mStickerPacks);
            mRecyclerView.setAdapter(mAdapter);
            mNotData.setVisibility(View.GONE);
        } else {
            // With nothing stored, no adapter is set; the spinner is hidden and the empty text
            // shown.
            mNotData.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UserStickerPackListener.getInstance().removeOnUserStickerPackListener(this);
    }

    @Override
    public void onAddStickerPack(StickerPacks sp) {
        // Rather than inserting sp, the store is queried again and the adapter rebuilt, so the
        // list matches what the store returns.
        setupData();
    }

    @Override
    public void onDeleteStickerPack(int packId) {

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
