/*
 * Receives the WeChat SDK's callback intent and lets the SDK parse it and call onReq or onResp.
 * Only login authorization responses are passed on, to the shared WechatLoginListener. The
 * activity finishes right after handling each intent, so it does not stay open.
 */
package com.velrorio.yicfjmmy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velrorio.yicfjmmy.listener.WechatLoginListener;

/**
 * 微信回调页：把授权登录结果（SendAuth.Resp）交给 WechatLoginListener，然后关闭。
 * A plain Activity, so it can use a translucent non-AppCompat theme.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with this newer callback when the same instance is
        // reused.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        try {
            WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID").handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // finish runs even when parsing throws, so a bad intent does not leave the screen open.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type are ignored.
        if (resp instanceof SendAuth.Resp) {
            WechatLoginListener.getInstance().notifyWechatLoginChange((SendAuth.Resp) resp);
        }
    }
}
