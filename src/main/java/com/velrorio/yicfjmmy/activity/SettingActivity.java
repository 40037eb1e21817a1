package com.velrorio.yicfjmmy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.net.LogoutLoginRequest;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置：修改密码、黑名单、关于、退出。
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        findViewById(R.id.modify_password_lay).setOnClickListener(this);
        findViewById(R.id.blacklist_lay).setOnClickListener(this);
        findViewById(R.id.about_lay).setOnClickListener(this);
        findViewById(R.id.quit_lay).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.modify_password_lay:
                intent.setClass(this, ModifyPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.blacklist_lay:
                intent.setClass(this, BlacklistActivity.class);
                startActivity(intent);
                break;
            case R.id.about_lay:
                intent.setClass(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.quit_lay:
                showQuitDialog();
                break;
        }
    }

    /**
     * Same choices as the style1 profile tab: 0 logs out, 1 only closes the app.
     */
    private void showQuitDialog() {
        new AlertDialog.Builder(this).setItems(R.array.quit_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        ProgressDialogUtils.instance(SettingActivity.this).show(R.string.dialog_request_logout_login);
                        new LogoutLoginTask().request();
                        break;
                    case 1:
                        finishAll();
                        break;
                }
            }
        }).setTitle(R.string.quit).show();
    }

    class LogoutLoginTask extends LogoutLoginRequest {
        @Override
        public void onPostExecute(Integer result) {
            ProgressDialogUtils.instance(SettingActivity.this).dismiss();
            logoutUser();
        }

        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(SettingActivity.this).dismiss();
            // 退出登录失败也可以强制退出
            logoutUser();
        }
    }

    private void logoutUser() {
        AppManager.logoutUser();
        finishAll();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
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
