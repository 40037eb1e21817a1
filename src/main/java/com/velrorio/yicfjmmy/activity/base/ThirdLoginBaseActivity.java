/*
 * Base activity that adds QQ and WeChat sign-in for its subclasses. loginQQ and loginWithWeixin
 * start each SDK's authorization. QQ results come back through onActivityResult into
 * loginListener, which passes the token and openid to QQLoginTask. WeChat results come back
 * through WechatLoginListener into onWechatNotify, which passes the auth code to WechatLoginTask.
 * Both tasks end in loginSuccess, which saves the account and either shows the frozen-account
 * dialog or stores the session, opens the main screen matching the user's UI style, starts IM and
 * seeds a team welcome message on first login. One shared progress dialog is shown at each network
 * step and dismissed by each callback.
 */
package com.velrorio.yicfjmmy.activity.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.db.manager.ContactSqlManager;
import com.velrorio.yicfjmmy.db.manager.IMessageSqlManager;
import com.velrorio.yicfjmmy.im.IMCoreHelper;
import com.velrorio.yicfjmmy.im.model.Contact;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.listener.WechatLoginListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.QQLoginRequest;
import com.velrorio.yicfjmmy.net.WechatLoginRequest;
import com.velrorio.yicfjmmy.style1.activity.MainActivity;
import com.velrorio.yicfjmmy.style2.activity.MainNavigationActivity;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.yuntongxun.ecsdk.ECInitParams;

import org.json.JSONObject;

public class ThirdLoginBaseActivity extends BaseActivity implements WechatLoginListener.OnWechatLoginListener {

    /**
     * Created in onCreate without an app id. The id is registered there and again before each
     * auth request.
     */
    private IWXAPI mWeixinAPI;
    /**
     * Created in onCreate and used by loginQQ to check the session and start the login.
     */
    private Tencent mTencent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        mWeixinAPI = WXAPIFactory.createWXAPI(this, null);

        mWeixinAPI.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    public void onWechatNotify(SendAuth.Resp resp) {
        // The listener is cleared first so later WeChat responses no longer reach this activity.
        try {
            ProgressDialogUtils.instance(this).dismiss();
            WechatLoginListener.getInstance().setOnWechatLoginListener(null);
            // Only success with a non-empty code proceeds to the server request. Denied and
            // cancelled responses show a toast, and other error codes just close the dialog.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                String code = resp.code;
                if (!TextUtils.isEmpty(code)) {
                    ProgressDialogUtils.instance(this).show(R.string.dialog_request_user_info);
                    new WechatLoginTask().request(code);
                }
            } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                ToastUtil.showMessage("拒绝授权");
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                ToastUtil.showMessage("已取消");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ 登录请求码
        if (requestCode == 11101 ||
                requestCode == 10102) {
            // The QQ SDK needs these results forwarded so that loginListener receives the login
            // outcome; other request codes go only to the superclass.
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void loginWithWeixin() {
        try {
            // Without the WeChat app installed there is nothing to authorize against, so only a
            // toast is shown and no dialog is opened.
            if (mWeixinAPI.isWXAppInstalled()) {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "app";
                mWeixinAPI.registerApp("YOUR_WECHAT_APP_ID");
                mWeixinAPI.sendReq(req);
                // Registered so that the SDK's asynchronous response is delivered to
                // onWechatNotify.
                WechatLoginListener.getInstance().setOnWechatLoginListener(this);
                ProgressDialogUtils.instance(this).show(R.string.dialog_please_wait);
            } else {
                ToastUtil.showMessage(R.string.no_install_wx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces the base doComplete, which only dismisses the dialog, so that a non-empty QQ
     * response continues to initOpenidAndToken.
     */
    IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            initOpenidAndToken(values);
        }
    };

    public void loginQQ() {
        try {
            // If a session is already valid, login is not called, but the wait dialog is still
            // shown.
            if (!mTencent.isSessionValid()) {
                mTencent.login(this, "all", loginListener);
            }
            ProgressDialogUtils.instance(this).show(R.string.dialog_please_wait);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            ProgressDialogUtils.instance(ThirdLoginBaseActivity.this).dismiss();
            // Both a null response and an empty JSON object count as failure and stop before
            // doComplete.
            if (null == response) {
                ToastUtil.showMessage(R.string.login_fiilure);
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                ToastUtil.showMessage(R.string.login_fiilure);
                return;
            }
            doComplete(jsonResponse);
        }

        protected void doComplete(JSONObject values) {
            ProgressDialogUtils.instance(ThirdLoginBaseActivity.this).dismiss();
        }

        @Override
        public void onError(UiError e) {
            ProgressDialogUtils.instance(ThirdLoginBaseActivity.this).dismiss();
            ToastUtil.showMessage(R.string.login_fiilure);
        }

        @Override
        public void onCancel() {
            ProgressDialogUtils.instance(ThirdLoginBaseActivity.this).dismiss();
            ToastUtil.showMessage(R.string.cancle_login);
        }
    }

    /**
     * getString throws when a key is missing; the exception is caught and printed, and the flow
     * stops there. The token, expiry and openid must all be non-empty, but only the token and
     * openid are sent.
     */
    public void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                ProgressDialogUtils.instance(this).show(R.string.dialog_request_user_info);
                new QQLoginTask().request(token, openId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null result or an error only closes the dialog; unlike the WeChat task, no error message
     * is shown.
     */
    class QQLoginTask extends QQLoginRequest {
        @Override
        public void onPostExecute(User result) {
            ProgressDialogUtils.instance(ThirdLoginBaseActivity.this).dismiss();
            if (result != null) {
                loginSuccess(result);
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(ThirdLoginBaseActivity.this).dismiss();
        }
    }

    class WechatLoginTask extends WechatLoginRequest {

        @Override
        public void onPostExecute(User result) {
            ProgressDialogUtils.instance(ThirdLoginBaseActivity.this).dismiss();
            if (result != null) {
                loginSuccess(result);
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(ThirdLoginBaseActivity.this).dismiss();
            // The server's error string is shown as is.
            ToastUtil.showMessage(error);
        }
    }

    public void loginSuccess(User user) {
        try {
            if (user != null) {
                // Example: uid 123 with an empty phone saves "123" as the account, while a
                // non-empty phone replaces it.
                String account = String.valueOf(user.uid);
                if (!TextUtils.isEmpty(user.phone)) {
                    account = user.phone;
                }
                // Account and user id are saved before the freeze check, so they are kept even for
                // a frozen account.
                PreferencesUtils.setLoginAccount(this, account);
                PreferencesUtils.setLoginUserId(this, user.uid);
                if (user.isFreeze) {
                    showAccountFreezeDialog();
                } else {
                    AppManager.setClientUser(user);
                    AppManager.setIsLogin(true);
                    PreferencesUtils.setSessionId(this, user.sessionId);
                    PreferencesUtils.setIsLogin(this, true);
                    Intent intent = new Intent();
                    // UI style 1 opens the style1 main screen and 2 opens the navigation screen;
                    // any other value falls back to the default MainActivity.
                    if (AppManager.getClientUser().appUIStyle == 1) {
                        intent.setClass(this, MainActivity.class);
                    } else if (user.appUIStyle == 2) {
                        intent.setClass(this, MainNavigationActivity.class);
                    } else {
                        intent.setClass(this, com.velrorio.yicfjmmy.activity.MainActivity.class);
                    }
                    intent.putExtra("is_from_new_register", user.isNewRegister);
                    startActivity(intent);
                    // The new main screen is started before the existing activities are closed,
                    // and IM is initialized afterwards with a forced login.
                    finishAll();
                    IMCoreHelper.init(this, ECInitParams.LoginMode.FORCE_LOGIN);
                    MobclickAgent.onProfileSignIn(String.valueOf(AppManager.getClientUser().uid));

                    sendInitSystemMsg();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAccountFreezeDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.tips);
            builder.setMessage(R.string.account_freeze_tips);
            // Not cancellable, so only the OK button closes it, and the user stays on the current
            // screen without being logged in.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //向团队发送初始化消息
    private void sendInitSystemMsg(){
        // Runs only while the first-login flag is set and clears it after inserting, so later
        // logins do not add the contact or message again.
        boolean isFirstLogin = PreferencesUtils.getFirstLogin(this);
        if(isFirstLogin){
            Contact contact = new Contact();
            contact.uid = 8000;
            contact.sex = 0;
            contact.rename = getResources().getString(R.string.team);
            contact.nickname = getResources().getString(R.string.team);
            contact.birthday = System.currentTimeMillis();
            contact.type = Contact.ContactType.TEAM;
            ContactSqlManager.insertContact(contact);

            IMessage msg = new IMessage();
            msg.msgId = AppManager.getUUID();
            // Session id and sender reuse the contact's uid as a string, so the message is tied to
            // the contact inserted above.
            msg.sessionId = "8000";
            msg.msgType = IMessage.MessageType.TEXT;
            msg.createTime = System.currentTimeMillis();
            msg.serverTime = System.currentTimeMillis();
            msg.content = getResources().getString(R.string.team_init_msg);
            msg.status = 2;
            // Marked as received and unread, so it appears as a new incoming message.
            msg.isSend = false;
            msg.sender = "8000";
            msg.isRead = false;
            msg.boxType = 1;

            IMessageSqlManager.insertIMessage(msg, true);
            PreferencesUtils.setFirstLogin(this, false);
        }
    }
}
