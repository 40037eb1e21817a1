package com.velrorio.yicfjmmy.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于：应用名称与版本号，均取自 PackageManager。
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
        PackageManager pm = getPackageManager();
        appName.setText(pm.getApplicationLabel(getApplicationInfo()));
        try {
            version.setText(String.format(getString(R.string.about_version_format),
                    pm.getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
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
