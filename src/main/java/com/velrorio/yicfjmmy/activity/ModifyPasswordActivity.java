/*
 * Lets the signed-in user set a new password. A submit click checks the two fields, clears the
 * stored session id and login flag, and sends the new password through UpdatePasswordTask. On
 * success it shows a toast, calls finishAll and opens LoginActivity; on error it shows the message
 * and stays on this screen.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.net.UpdatePasswordRequest;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import mehdi.sakout.fancybuttons.FancyButton;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText mNewPassword;
    private EditText mRePassword;
    private FancyButton mSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        setupViews();
        setupEvent();
    }

    private void setupViews() {
        mNewPassword = (EditText) findViewById(R.id.new_password);
        mRePassword = (EditText) findViewById(R.id.re_password);
        mSubmit = (FancyButton) findViewById(R.id.submit);
    }

    private void setupEvent() {
        mSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                if (inputCheck()) {
                    // The session id and login flag are cleared before the request is sent, so
                    // they stay cleared even when onErrorExecute runs.
                    PreferencesUtils.setSessionId(this, "");
                    PreferencesUtils.setIsLogin(this, false);
                    ProgressDialogUtils.instance(this).show(R.string.dialog_request_submit_data);
                    new UpdatePasswordTask().request(mNewPassword.getText().toString());
                }
                break;
        }
    }

    /**
     * Only the first failing rule is reported: an empty new password is checked before the match.
     * Example: "abc" and "abd" give the mismatch tip. Text is compared as typed, with no trimming.
     */
    private boolean inputCheck() {

        String message = "";
        boolean valid = true;
        if (TextUtils.isEmpty(mNewPassword.getText().toString())) {
            message = getResources().getString(R.string.input_new_password_tips);
            valid = false;
        } else if (!mNewPassword.getText().toString().equals(mRePassword.getText().toString())) {
            message = getResources().getString(R.string.input_password_inconsistent_tips);
            valid = false;
        }
        if (!valid) {
            ToastUtil.showMessage(message);
        }
        return valid;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    class UpdatePasswordTask extends UpdatePasswordRequest {

        /**
         * The returned Integer is not examined; reaching onPostExecute counts as success.
         */
        @Override
        public void onPostExecute(Integer result) {
            ProgressDialogUtils.instance(ModifyPasswordActivity.this).dismiss();
            ToastUtil.showMessage(R.string.update_password_success);
            finishAll();
            Intent intent = new Intent(ModifyPasswordActivity.this, LoginActivity.class);
            startActivity(intent);
        }

        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(ModifyPasswordActivity.this).dismiss();
            ToastUtil.showMessage(error);
        }
    }

}
