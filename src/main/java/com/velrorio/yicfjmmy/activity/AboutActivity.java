package com.velrorio.yicfjmmy.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于：应用名称与版本号（AppManager.getVersion）。
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        setupData();
    }

    private void setupData() {
        TextView appName = (TextView) findViewById(R.id.app_name);
        TextView version = (TextView) findViewById(R.id.version);
        appName.setText(R.string.app_name);
        version.setText(String.format(getString(R.string.about_version_format), AppManager.getVersion()));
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
