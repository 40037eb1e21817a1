/*
 * Shows the account login screen and also records a city for the app. onCreate binds the views,
 * routes every click to onClick, and prefills the last account from preferences. It then starts
 * two city lookups: an IP-based request and a single low-power device fix. Both write the city
 * through AppManager.setAvoidCity, and a device fix without a city triggers another IP request. A
 * password login shows a progress dialog and sends LoginTask, which hands a non-null user to the
 * inherited loginSuccess; the WeChat and QQ rows call inherited login methods instead.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.ThirdLoginBaseActivity;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.AMapIPLocation;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.AMapIpLocationRequest;
import com.velrorio.yicfjmmy.net.LoginRequest;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * 登录
 */
public class LoginActivity extends ThirdLoginBaseActivity implements View.OnClickListener, AMapLocationListener {
    private FancyButton mLogin;
    private EditText mAccount;
    private EditText mPassword;
    private TextView mFogetPwd;
    private FancyButton mRegister;
    private LinearLayout mWechatLogin;
    private LinearLayout mQQLogin;
    private TextView mPhoneReg;

    /**
     * Created in initLocation during onCreate and null before that; the activity is its listener,
     * so fixes arrive in onLocationChanged.
     */
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setupViews();
        setupEvent();
        setupData();

        new AMapIpLocationTask().request();
        initLocation();
    }

    private void initLocation() {
        //初始化 AMapLocationClient
        locationClient = new AMapLocationClient(getApplicationContext());

        //初始化 AMapLocationClientOption
        locationOption = new AMapLocationClientOption();
        //设置定位模式为低功耗模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);

        //设置定位监听
        locationClient.setLocationListener(this);

        //设置定位参数
        locationOption.setOnceLocation(true);       //设置为单次定位
        // The address is requested because onLocationChanged reads getCity from the fix; a fix
        // without a city falls back to the IP lookup.
        locationOption.setNeedAddress(true);
        // The option is applied before startLocation so the single-fix, battery-saving settings
        // govern this request.
        locationClient.setLocationOption(locationOption);
        // 启动定位
        locationClient.startLocation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return true;
    }

    /**
     * Only the phone_reg item is handled here, opening the captcha screen with the login screen
     * kept beneath; every other item goes to the superclass and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.phone_reg) {
            Intent intent = new Intent(this, CaptchaRequestActivity.class);
            startActivity(intent);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void setupViews() {
        mLogin = (FancyButton) findViewById(R.id.login_login);
        mAccount = (EditText) findViewById(R.id.login_account);
        mPassword = (EditText) findViewById(R.id.login_password);
        mFogetPwd = (TextView) findViewById(R.id.login_foget_pwd);
        mRegister = (FancyButton) findViewById(R.id.register);
        mWechatLogin = (LinearLayout) findViewById(R.id.wechat_login);
        mQQLogin = (LinearLayout) findViewById(R.id.qq_login);
        mPhoneReg = (TextView) findViewById(R.id.phone_reg);
    }

    private void setupEvent() {
        mLogin.setOnClickListener(this);
        mFogetPwd.setOnClickListener(this);
        mRegister.setOnClickListener(this);
        mWechatLogin.setOnClickListener(this);
        mQQLogin.setOnClickListener(this);
        mPhoneReg.setOnClickListener(this);
    }

    private void setupData() {
        mAccount.setText(PreferencesUtils.getLoginAccount(this));
    }

    /**
     * One Intent is built up front and only filled by the branches that navigate. Register
     * finishes the login screen after opening the captcha screen, while forgot password and phone
     * registration keep it on the back stack; only forgot password adds captcha_type 1.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.register:
                //手机快速注册
                intent.setClass(this, CaptchaRequestActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.login_login:
                hideSoftKeyboard();
                // The request is sent only when both fields are non-empty, and the dialog shown
                // here is dismissed by LoginTask on success and on error alike.
                if (inputCheck()) {
                    ProgressDialogUtils.instance(this).show(getResources().getString(R.string.dialog_request_login));
                    new LoginTask().request(mAccount.getText().toString(), mPassword.getText().toString());
                }
                break;
            case R.id.login_foget_pwd:
                //找回密码
                intent.putExtra("captcha_type", 1);
                intent.setClass(this, CaptchaRequestActivity.class);
                startActivity(intent);
                break;
            case R.id.phone_reg:
                //手机注册
                intent.setClass(this, CaptchaRequestActivity.class);
                startActivity(intent);
                break;
            case R.id.wechat_login:
                //微信登录
                loginWithWeixin();
                break;
            case R.id.qq_login:
                //QQ登录
                loginQQ();
                break;
            default:
                break;
        }
    }

    /**
     * 输入检查
     */
    private boolean inputCheck() {
        // Fields are checked in order and only the first failure is reported: with both empty the
        // toast shows just the account tip, and with an account but no password it shows the
        // password tip. Whitespace counts as input, since TextUtils.isEmpty checks length only.
        boolean valid = true;
        String toastMessage = "";
        if (TextUtils.isEmpty(mAccount.getText().toString())) {
            valid = false;
            toastMessage = getResources().getString(R.string.login_input_account_tips);
        } else if (TextUtils.isEmpty(mPassword.getText().toString())) {
            valid = false;
            toastMessage = getResources().getString(R.string.login_input_password_tips);
        }
        if (!valid) {
            ToastUtil.showMessage(toastMessage);
        }
        return valid;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking by class name opens here and closes in onPause, so the two calls must stay
        // paired.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        try {
            // A fix with a city sets it on AppManager; a null fix or one without a city starts
            // another IP lookup, whose answer then decides the city. Exceptions are printed and
            // swallowed.
            if (location != null && !TextUtils.isEmpty(location.getCity())) {
                AppManager.setAvoidCity(location.getCity());
            } else {
                new AMapIpLocationTask().request();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class AMapIpLocationTask extends AMapIpLocationRequest {

        @Override
        public void onPostExecute(AMapIPLocation result) {
            try {
                // The city is set only for status "1" with a non-empty city; any other answer
                // leaves the current city as it is, and an exception such as one from a null
                // result is printed rather than thrown.
                if (result.status.equals("1") && !TextUtils.isEmpty(result.city)) {
                    AppManager.setAvoidCity(result.city);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * 登录
     */
    class LoginTask extends LoginRequest {

        @Override
        public void onPostExecute(User result) {
            // The dialog is dismissed on both paths; a null user only dismisses it and shows no
            // message.
            ProgressDialogUtils.instance(LoginActivity.this).dismiss();
            if (result != null) {
                loginSuccess(result);
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(LoginActivity.this).dismiss();
            ToastUtil.showMessage(error);
        }

    }
}
