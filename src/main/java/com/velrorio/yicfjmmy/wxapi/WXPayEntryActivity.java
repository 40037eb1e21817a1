/*
 * Handles the payment callback in the same way as the login one. It picks the app id, hands the
 * intent to the WeChat SDK and passes the pay result code to the shared WXPayResultListener. The
 * activity then finishes, even if parsing failed, so it does not stay open.
 */
package com.velrorio.yicfjmmy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velrorio.yicfjmmy.listener.WXPayResultListener;
import com.velrorio.yicfjmmy.manager.AppManager;

/**
 * 微信支付回调页：把支付结果码交给 WXPayResultListener，然后关闭。
 * A plain Activity, so it can use a translucent non-AppCompat theme.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Same app id choice as the pay screens.
        String appId = "YOUR_WX_APP_ID";
        // The logged-in user's WX_PAY_APP_ID takes precedence when it is set. With no user, or an
        // empty value, the default id above is used.
        if (AppManager.getClientUser() != null && !TextUtils.isEmpty(AppManager.getClientUser().WX_PAY_APP_ID)) {
            appId = AppManager.getClientUser().WX_PAY_APP_ID;
        }
        try {
            WXAPIFactory.createWXAPI(this, appId).handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // finish runs after both success and an exception, so a broken callback does not leave the
        // screen open.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay-type responses are forwarded. errCode is passed on as it is, so listeners read
        // the SDK's own result codes.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WXPayResultListener.getInstance().notifyPayStatus(resp.errCode);
        }
    }
}
