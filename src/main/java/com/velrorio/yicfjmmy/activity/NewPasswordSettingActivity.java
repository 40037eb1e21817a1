/*
 * Lets a user who has passed phone verification set a new password. The phone number and SMS code
 * arrive in the launching intent. Both password fields must be non-empty and equal before
 * NewPasswordSettingTask submits the password, phone and code. On success the stored session and
 * login flag are cleared, every activity is finished, and LoginActivity opens in a new task.
 * Leaving through up navigation asks for confirmation first.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.net.NewPasswordSettingRequest;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import mehdi.sakout.fancybuttons.FancyButton;

/***
 * 手机验证新密码设置的页面
 */
public class NewPasswordSettingActivity extends BaseActivity implements View.OnClickListener {
    private EditText mNewPassword, mRePassword;
    private FancyButton mSubmit;

    /**
     * Read from the "phone_code" extra in setupData and passed to the request unchanged. This
     * screen never checks it.
     */
    private String mSmsCode;
    /**
     * Read from the "phone" extra and sent with the password so the server can match the verified
     * number.
     */
    private String mPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password_setting);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        setupViews();
        setupData();
        setupEvent();

    }

    private void setupViews() {
        mNewPassword = (EditText) findViewById(R.id.new_password);
        mRePassword = (EditText) findViewById(R.id.re_password);
        mSubmit = (FancyButton) findViewById(R.id.submit);
    }

    private void setupData() {
        mPhone = this.getIntent().getStringExtra("phone");
        mSmsCode = this.getIntent().getStringExtra("phone_code");
    }

    private void setupEvent() {
        mSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.submit:
                // Sends the request only when inputCheck passes; otherwise the toast from
                // inputCheck is the only feedback.
                if (inputCheck()) {
                    //网络请求修改密码
                    ProgressDialogUtils.instance(this).show(R.string.dialog_request_submit_data);
                    new NewPasswordSettingTask().request(mNewPassword.getText().toString(), mPhone, mSmsCode);
                }
                break;
        }
    }

    /**
     * The up arrow opens a confirmation instead of finishing. Other items fall through to the
     * default handling and return its result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                showBackDialog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void showBackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.give_up_modify_password_tips);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * 输入校验
     */
    private boolean inputCheck() {
        String message = "";
        boolean valid = true;
        if(TextUtils.isEmpty(mNewPassword.getText().toString())) {
            valid = false;
            message = getResources().getString(R.string.input_new_password_tips);
        } else if(!mNewPassword.getText().toString().equals(mRePassword.getText().toString())) {
            valid = false;
            message = getResources().getString(R.string.input_password_inconsistent_tips);
        }

        if(!valid) {
            ToastUtil.showMessage(message);
        }

        return valid;
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onPageStart(this.getClass().getName()); //统计页面
        MobclickAgent.onResume(this);         //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }


    /**
     *  新密码设置异步请求
     */
    class NewPasswordSettingTask extends NewPasswordSettingRequest {
        /**
         * The Integer result is not read; any completed request is treated as success.
         */
        @Override
        public void onPostExecute(Integer result) {
            ProgressDialogUtils.instance(NewPasswordSettingActivity.this).dismiss();
            ToastUtil.showMessage(R.string.update_password_success);
            // The session ends only once the password has changed.
            PreferencesUtils.setSessionId(NewPasswordSettingActivity.this, "");
            PreferencesUtils.setIsLogin(NewPasswordSettingActivity.this, false);
            // Finishes every open activity first, so no logged-in screens remain behind the login
            // page. The new-task flag starts LoginActivity in a fresh task.
            finishAll();

            Intent intent = new Intent(NewPasswordSettingActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        /**
         * Keeps the user on this screen with the typed passwords intact so they can retry.
         */
        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(NewPasswordSettingActivity.this).dismiss();
            ToastUtil.showMessage(error);
        }
    }
}
