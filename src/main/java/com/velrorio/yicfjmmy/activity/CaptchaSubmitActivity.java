/*
 * Lets the user type the SMS code sent to a number and checks it through SubmitCaptchaRequest.
 * setupData reads the phone, country code and captcha type from the launching intent and shows the
 * number with its country code. When the check succeeds, the phone, type and typed code are
 * returned to the caller as RESULT_OK and the screen closes. On error a toast is shown and the
 * user can try again.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.net.SubmitCaptchaRequest;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import mehdi.sakout.fancybuttons.FancyButton;

public class CaptchaSubmitActivity extends BaseActivity implements View.OnClickListener {
    private TextView mPhoneNumber;
    private EditText mSmsCode;
    private FancyButton mNext;
    private int mCaptchaType;
    /**
     * Country code from the caller, shown on screen and sent with the check. The result reuses the
     * phone_code key to return the typed SMS code instead.
     */
    private String mPhoneCode;
    private String mPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captcha_submit);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }

        setupViews();
        setupEvent();
        setupData();
    }

    private void setupViews() {
        mPhoneNumber = (TextView) findViewById(R.id.phone_number);
        mSmsCode = (EditText) findViewById(R.id.sms_code);
        mNext = (FancyButton) findViewById(R.id.next);
    }

    private void setupEvent() {
        mNext.setOnClickListener(this);
    }

    private void setupData() {
        mPhone = getIntent().getStringExtra("phone");
        mPhoneCode = getIntent().getStringExtra("phone_code");
        mCaptchaType = getIntent().getIntExtra("captcha_type", 0);
        mPhoneNumber.setText("+" + mPhoneCode + " " + splitPhoneNum(mPhone));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                hideSoftKeyboard();
                ProgressDialogUtils.instance(this).show(getString(R.string.dialog_request_sms_check));
                // The dialog opened here is closed by SubmitCaptchaTask on both success and error.
                new SubmitCaptchaTask().request(mPhoneCode, mPhone, mSmsCode.getText().toString(), mCaptchaType);
                break;
            default:
                break;
        }
    }

    /**
     * Inserts dashes between groups of four counted from the right, by working on the reversed
     * string. For 13812345678 the reverse gets dashes at 4 and 9; each insert shifts later
     * positions by one, hence the step of 5, and reversing back gives 138-1234-5678. The loop
     * bound uses the length before any inserts, so no dash is added at either end. Empty or null
     * input is returned unchanged.
     */
    private String splitPhoneNum(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            StringBuilder builder = new StringBuilder(phone);
            builder.reverse();
            int len = builder.length();
            for (int i = 4; i < len; i += 5)
                builder.insert(i, '-');
            builder.reverse();
            phone = builder.toString();
        }
        return phone;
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
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    class SubmitCaptchaTask extends SubmitCaptchaRequest {
        @Override
        public void onPostExecute(Integer result) {
            // The Integer result is not read; reaching this callback is treated as a passed check.
            ProgressDialogUtils.instance(CaptchaSubmitActivity.this).dismiss();
            Intent intent = new Intent();
            intent.putExtra("phone", mPhone);
            intent.putExtra("captcha_type", mCaptchaType);
            intent.putExtra("phone_code", mSmsCode.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(CaptchaSubmitActivity.this).dismiss();
            ToastUtil.showMessage(error);
        }
    }
}
