/*
 * Drives the login screen's WeChat and QQ buttons under Robolectric, then checks what reached the
 * stub server and whether the app counts as logged in. The host has no WeChat app, so wechatAnswer
 * builds the auth response the SDK would deliver, and the login screen is registered as the
 * listener before the entry screen receives that response. The code then travels through
 * /users/login_wechat to a started main screen. The other two tests count requests before and
 * after, so calls made by earlier tests sharing the stub are ignored.
 */
package com.velrorio.yicfjmmy.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.LoginActivity;
import com.velrorio.yicfjmmy.listener.WechatLoginListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.velrorio.yicfjmmy.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** WeChat and QQ sign-in from the login screen. */
public class ThirdLoginTest extends AccountTestCase {

    /** The intent WeChat sends back to the app's WXEntryActivity with its auth answer. */
    private static Intent wechatAnswer(String code) {
        // The response is written into a bundle and sent through the SDK's own message channel, so
        // the entry screen parses it through the same path as a real answer.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = "app";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        // Under Robolectric the activity start made by send is only recorded, so the started
        // intent is read back and returned for the test to launch.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void withoutTheWechatAppTheLoginScreenSaysSo() {
        // Counted before the click so that only requests made by this test are compared at the
        // end.
        int asked = StubServer.sent("/users/login_wechat").size();
        LoginActivity login = show(LoginActivity.class, intent(LoginActivity.class));
        click(login, R.id.wechat_login);
        // On a host without WeChat the toast is the only visible result, and the unchanged count
        // below shows that no login request was sent.
        waitToast(string(R.string.no_install_wx));
        assertEquals(asked, StubServer.sent("/users/login_wechat").size());
        assertFalse(AppManager.isLogin());
    }

    @Test
    public void wechatsAuthCodeReceivedByTheEntryScreenLogsIn() {
        // The nanoTime suffix gives a code the stub has not seen. The uid check below requires the
        // known code to land on member 10008 and the fresh code on some other account, and the two
        // accounts expect different main screens.
        String fresh = "code-" + System.nanoTime();
        String[][] cases = {
                {"wechat-code-10008", "com.velrorio.yicfjmmy.style1.activity.MainActivity"},
                {fresh, "com.velrorio.yicfjmmy.activity.MainActivity"}};
        for (String[] c : cases) {
            LoginActivity login = show(LoginActivity.class, intent(LoginActivity.class));
            // Where WeChat is installed, loginWithWeixin hands the request to it and waits for its
            // answer this way; the host has no WeChat app.
            WechatLoginListener.getInstance().setOnWechatLoginListener(login);
            WXEntryActivity entry = show(WXEntryActivity.class, wechatAnswer(c[0]));
            // The entry screen only passes the answer on and closes itself.
            assertTrue(entry.isFinishing());
            // The main screen must be started from the login screen, not from the entry screen.
            Intent main = started(login);
            assertEquals(c[1], main.getComponent().getClassName());
            assertEquals(c[0], lastSent("/users/login_wechat").get("code"));
            JsonObject user = StubServer.user(AppManager.getClientUser().uid);
            // The stub stores the openid as "wx-" plus the code, which ties the logged-in user to
            // this code.
            assertEquals("wx-" + c[0], user.get("_wechatOpenid").getAsString());
            assertEquals(c[0].equals(fresh), AppManager.getClientUser().uid != 10008);
            assertTrue(AppManager.isLogin());
            // Both the in-memory flag and the saved preference must be set.
            assertTrue(PreferencesUtils.getIsLogin(login));
        }
    }

    @Test
    public void qqLoginShowsTheStandInsErrorAndClosesTheWaitDialog() {
        int asked = StubServer.sent("/users/login_qq").size();
        LoginActivity login = show(LoginActivity.class, intent(LoginActivity.class));
        click(login, R.id.qq_login);
        // Pressing the QQ button must end with the login_fiilure toast.
        waitToast(string(R.string.login_fiilure));
        // The latest dialog is the wait dialog shown during the attempt. It must be a
        // ProgressDialog and must already be dismissed when the error shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertFalse(dialog.isShowing());
        // No /users/login_qq request is made for this failure.
        assertEquals(asked, StubServer.sent("/users/login_qq").size());
        assertFalse(AppManager.isLogin());
    }
}
