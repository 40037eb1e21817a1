package com.velrorio.yicfjmmy.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.fragment.ReceiveDatingApplyFragment;
import com.velrorio.yicfjmmy.fragment.SendDatingApplyFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * 我的约会：收到的和发出的约会申请。
 */
public class MyDatingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_dating);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        TabFragmentPagerAdapter.setupTabs(this,
                new Fragment[]{new ReceiveDatingApplyFragment(), new SendDatingApplyFragment()},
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
