/*
 * Starts SMS verification for three flows chosen by the captcha_type extra: register, forgot
 * password and bind phone. goToNext checks the typed number, opens a progress dialog and asks the
 * server whether the number is registered. FindUserIsRegisterTask then either requests an SMS code
 * through SMSSDK or shows why it can't. The SDK callback is forwarded as a Message to handler,
 * which closes the dialog and, on success, opens CaptchaSubmitActivity for a result.
 * onActivityResult then moves on to registration or password reset, or marks the phone as bound,
 * and closes this screen.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.ThirdLoginBaseActivity;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.net.FindUserIsRegisterRequest;
import com.velrorio.yicfjmmy.utils.CheckUtil;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import mehdi.sakout.fancybuttons.FancyButton;

public class CaptchaRequestActivity extends ThirdLoginBaseActivity implements View.OnClickListener {

    private int mCaptchaType;
    private EditText mPhoneNumber;
    private FancyButton mNext;

    /**
     * Request code for the submit screen; onActivityResult acts only on this code together with
     * RESULT_OK.
     */
    public static final int SMS_CODE_CHECK_RESULT = 101;
    private LinearLayout mWechatLogin;
    private LinearLayout mQQLogin;
    private LinearLayout mThirdLoginLay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captcha_request);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }

        setupViews();
        setupData();
        setupEvent();
        initSmsSDK();
    }

    private void setupViews() {
        mPhoneNumber = (EditText) findViewById(R.id.phone_number);
        mNext = (FancyButton) findViewById(R.id.next);
        mWechatLogin = (LinearLayout) findViewById(R.id.wechat_login);
        mQQLogin = (LinearLayout) findViewById(R.id.qq_login);
        mThirdLoginLay = (LinearLayout) findViewById(R.id.third_login_lay);
    }

    private void setupData() {
        // captcha type: 0 = register, 1 = forgot password, 2 = bind phone
        mCaptchaType = getIntent().getIntExtra("captcha_type", 0);
        if (mCaptchaType == 0) {
            getSupportActionBar().setTitle(R.string.register);
        } else if (mCaptchaType == 1) {
            // Third-party login is offered only when registering; the other two types hide it.
            mThirdLoginLay.setVisibility(View.GONE);
            getSupportActionBar().setTitle(R.string.forgot_your_password);
        } else if (mCaptchaType == 2) {
            mThirdLoginLay.setVisibility(View.GONE);
            getSupportActionBar().setTitle(R.string.bind_phone);
        }
    }

    private void setupEvent() {
        mNext.setOnClickListener(this);
        mWechatLogin.setOnClickListener(this);
        mQQLogin.setOnClickListener(this);
    }

    private void initSmsSDK() {
        SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
        // afterEvent does no UI work itself. It copies event to arg1, result to arg2 and data to
        // obj, and hands the Message to handler.
        EventHandler eh = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                handler.sendMessage(msg);
            }
        };
        SMSSDK.registerEventHandler(eh); //注册短信回调
    }

    /**
     * Created during construction, this Handler runs handleMessage on the thread that built the
     * activity, which is the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every SDK event closes the dialog opened in goToNext, whatever its result.
            ProgressDialogUtils.instance(CaptchaRequestActivity.this).dismiss();
            int event = msg.arg1;
            // Only a completed get-code event moves on. A completed event of another kind does
            // nothing more, and any other result shows a failure toast.
            if (msg.arg2 == SMSSDK.RESULT_COMPLETE) {
                //回调完成
                if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    Intent intent = new Intent(CaptchaRequestActivity.this, CaptchaSubmitActivity.class);
                    intent.putExtra("captcha_type", mCaptchaType);
                    intent.putExtra("phone", mPhoneNumber.getText().toString());
                    // The country code is fixed at 86, matching the getVerificationCode calls; the
                    // submit screen shows it before the number.
                    intent.putExtra("phone_code", "86");
                    startActivityForResult(intent, SMS_CODE_CHECK_RESULT);
                }
            } else {
                ToastUtil.showMessage(R.string.sms_code_request_failure);
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.next_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        // The menu item shares the button's id, so both paths run goToNext.
        if (id == R.id.next) {
            goToNext();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                goToNext();
                break;
            case R.id.wechat_login:
                loginWithWeixin();
                break;
            case R.id.qq_login:
                loginQQ();
                break;
            default:
                break;
        }
    }

    private void goToNext() {
        hideSoftKeyboard();
        // If the check fails, no dialog is shown and no request starts.
        if (inputCheck()) {
            ProgressDialogUtils.instance(this).show(getResources().getString(R.string.dialog_request_sms_code));
            new FindUserIsRegisterTask().request(mPhoneNumber.getText().toString(),mCaptchaType);
        }
    }

    private boolean inputCheck() {
        boolean result = true;
        String promptMessage = "";
        // The empty check runs first, so the format check never sees an empty string, and only one
        // message is shown.
        if (TextUtils.isEmpty(mPhoneNumber.getText().toString())) {
            promptMessage = getResources().getString(R.string.input_phone_number);
            result = false;
        } else if (!CheckUtil.isMobileNO(mPhoneNumber.getText().toString())) {
            promptMessage = getResources().getString(R.string.input_phone_number_error);
            result = false;
        }

        if (!result) {
            ToastUtil.showMessage(promptMessage);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the SDK callbacks registered in initSmsSDK, so no event reaches handler after
        // the activity is gone.
        SMSSDK.unregisterAllEventHandler();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results, and results with no data, leave this screen open; every
        // handled case calls finish.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SMS_CODE_CHECK_RESULT:
                    if (data != null) {
                        String phone = data.getStringExtra("phone");
                        String smsCode = data.getStringExtra("phone_code");
                        // The type is read from the returned data, which echoes mCaptchaType. Here
                        // smsCode holds the SMS code typed on the submit screen, not the
                        // country code.
                        int captchaType = data.getIntExtra("captcha_type", 0);
                        Intent intent = new Intent();
                        intent.putExtra("phone", phone);
                        intent.putExtra("phone_code", smsCode);

                        // Registration passes register_type 0 on, and password reset carries only
                        // the phone and code. Binding updates the signed-in user in place and
                        // returns RESULT_OK with no data to the screen that opened this one.
                        if (captchaType == 0) {
                            intent.putExtra("register_type", 0);
                            intent.setClass(this, RegisterSubmitActivity.class);
                            startActivity(intent);
                        } else if (captchaType == 1) {
                            intent.setClass(this, NewPasswordSettingActivity.class);
                            startActivity(intent);
                        }else if (captchaType == 2) {
                            AppManager.getClientUser().phone = phone;
                            AppManager.getClientUser().isCheckPhone = true;
                            setResult(RESULT_OK);
                        }
                        finish();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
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

    class FindUserIsRegisterTask extends FindUserIsRegisterRequest {
        @Override
        public void onPostExecute(Boolean result) {
            // 处理返回数据
            if (mCaptchaType == 0) {
                if(!result) {
                    SMSSDK.getVerificationCode("86", mPhoneNumber.getText().toString());
                }else{
                    ProgressDialogUtils.instance(CaptchaRequestActivity.this).dismiss();
                    ToastUtil.showMessage(R.string.this_phone_number_exist);
                }
            }else if(mCaptchaType == 1){
                if(result) {
                    SMSSDK.getVerificationCode("86", mPhoneNumber.getText().toString());
                }else{
                    ProgressDialogUtils.instance(CaptchaRequestActivity.this).dismiss();
                    ToastUtil.showMessage(R.string.this_phone_number_not_exist);
                }
            }else if(mCaptchaType == 2){
                if(!result) {
                    SMSSDK.getVerificationCode("86", mPhoneNumber.getText().toString());
                }else{
                    ProgressDialogUtils.instance(CaptchaRequestActivity.this).dismiss();
                    ToastUtil.showMessage(R.string.this_phone_already_bind);
                }
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(CaptchaRequestActivity.this).dismiss();
            ToastUtil.showMessage(error);
        }
    }
}
