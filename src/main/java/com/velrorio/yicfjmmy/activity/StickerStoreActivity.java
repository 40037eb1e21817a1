/*
 * Shows the sticker store as three swipeable tabs (featured, all, and the user's own stickers)
 * under the app toolbar. It reports each visit to Umeng analytics as a page named by the class,
 * from onResume to onPause.
 */
package com.velrorio.yicfjmmy.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.fragment.StickerListAllFragment;
import com.velrorio.yicfjmmy.fragment.StickerListFeaturedFragment;
import com.velrorio.yicfjmmy.fragment.StickerListMyFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * 表情商店：精选、全部和我的表情。
 */
public class StickerStoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_store);
        // Must come after setContentView, because getActionBarToolbar looks the toolbar up in the
        // content view; a layout without one gets no up icon.
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        // Fragments and titles are matched by index, so their order is the tab order.
        TabFragmentPagerAdapter.setupTabs(this,
                new Fragment[]{new StickerListFeaturedFragment(), new StickerListAllFragment(), new StickerListMyFragment()},
                new CharSequence[]{getString(R.string.sticker_tab_featured), getString(R.string.label_all), getString(R.string.sticker_tab_my)});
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
}
