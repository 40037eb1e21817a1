package com.velrorio.yicfjmmy.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.fragment.ReceiveFlowersRecordFragment;
import com.velrorio.yicfjmmy.fragment.SendFlowersRecordFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * 我的鲜花：收到的和送出的鲜花记录。
 */
public class MyFlowersActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_flowers);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        TabFragmentPagerAdapter.setupTabs(this,
                new Fragment[]{new ReceiveFlowersRecordFragment(), new SendFlowersRecordFragment()},
                new CharSequence[]{getString(R.string.tab_receive), getString(R.string.tab_send)});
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
