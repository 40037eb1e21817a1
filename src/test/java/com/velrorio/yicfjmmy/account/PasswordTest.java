/*
 * Tests password reset and password change against the stub server, which holds each user's
 * current password in `_password`. The forgot path runs from the login screen through the phone,
 * SMS code and new password screens. The modify path runs from settings. Both then log in to see
 * which password works. `restore` runs in `finally` and sets the seed password back through the
 * app's own request. The last test checks the refusals for an unknown phone and for unequal
 * passwords.
 */
package com.velrorio.yicfjmmy.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.CaptchaRequestActivity;
import com.velrorio.yicfjmmy.activity.CaptchaSubmitActivity;
import com.velrorio.yicfjmmy.activity.LoginActivity;
import com.velrorio.yicfjmmy.activity.ModifyPasswordActivity;
import com.velrorio.yicfjmmy.activity.NewPasswordSettingActivity;
import com.velrorio.yicfjmmy.activity.SettingActivity;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.net.UpdatePasswordRequest;

import org.junit.Test;

import stubserver.StubServer;

/** Forgot password from the login screen, and modify password from the settings. */
public class PasswordTest extends AccountTestCase {

    private static String password(int uid) {
        return StubServer.user(uid).get("_password").getAsString();
    }

    /** Puts the seed password back through the app's own request, for the other tests. */
    private static void restore(String phone, int uid) {
        // If the password never changed, for example because the test failed early, nothing needs
        // restoring and no login is made.
        if (password(uid).equals("123456")) {
            return;
        }
        // It logs in with the current password first, because the request is given only the new
        // one.
        login(phone, password(uid));
        // A one-element array lets the callback set a flag that `waitUntil` polls.
        boolean[] done = new boolean[1];
        new UpdatePasswordRequest() {
            @Override
            public void onPostExecute(Integer result) {
                done[0] = true;
            }
        }.request("123456");
        waitUntil(() -> done[0]);
    }

    /** Logs in on the login screen; returns the screen so the caller can see where it went. */
    private static LoginActivity loginOn(LoginActivity login, String phone, String password) {
        // Unlike `show`, this reuses a screen that is already open, so the same login screen can
        // try two passwords in a row.
        type(login, R.id.login_account, phone);
        type(login, R.id.login_password, password);
        click(login, R.id.login_login);
        return login;
    }

    @Test
    public void aForgottenPasswordIsResetWithAnSmsCodeAndOnlyTheNewOneLogsIn() {
        String phone = "13800000004";
        int uid = 10004;
        try {
            LoginActivity login = show(LoginActivity.class, intent(LoginActivity.class));
            click(login, R.id.login_foget_pwd);
            CaptchaRequestActivity captcha = follow(login, CaptchaRequestActivity.class);
            // The forgot-password button opens the captcha screen with `captcha_type` 1.
            assertEquals(1, captcha.getIntent().getIntExtra("captcha_type", 0));
            type(captcha, R.id.phone_number, phone);
            click(captcha, R.id.next);
            CaptchaSubmitActivity submitCode = follow(captcha, CaptchaSubmitActivity.class);
            // The stub server hands out the code it holds for this phone, so the test types the
            // right one.
            type(submitCode, R.id.sms_code, StubServer.smsCode(phone));
            click(submitCode, R.id.next);
            waitUntil(submitCode::isFinishing);
            // The code screen finishes with a result that Robolectric does not deliver. The test
            // passes it to the captcha screen along with the intent that screen started for a
            // result, and the captcha screen then opens the new-password screen.
            shadowOf(captcha).receiveResult(shadowOf(captcha).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, shadowOf(submitCode).getResultIntent());
            NewPasswordSettingActivity reset = follow(captcha, NewPasswordSettingActivity.class);

            // For uid 10004 this gives "new10004", so the stub's record shows the change.
            String fresh = "new" + uid;
            type(reset, R.id.new_password, fresh);
            type(reset, R.id.re_password, fresh);
            click(reset, R.id.submit);
            // After submit, the reset screen opens the login screen; the success toast is awaited
            // after following it.
            LoginActivity again = follow(reset, LoginActivity.class);
            waitToast(string(R.string.update_password_success));
            assertEquals(fresh, password(uid));

            // The old seed password must now fail with the server's message and open nothing.
            loginOn(again, phone, "123456");
            waitToast("密码错误");
            assertEquals(null, shadowOf(again).getNextStartedActivity());
            loginOn(again, phone, fresh);
            // `started(again)` requires the new password to open a screen, and the uid confirms
            // whose session it is.
            started(again);
            assertEquals(uid, AppManager.getClientUser().uid);
        } finally {
            // The password is restored whether the test passes or fails, so other tests can log in
            // with the seed password.
            restore(phone, uid);
        }
    }

    @Test
    public void aModifiedPasswordIsTheOneThatLogsInNext() {
        String phone = "13800000003";
        int uid = 10003;
        try {
            login(phone, "123456");
            SettingActivity settings = show(SettingActivity.class, intent(SettingActivity.class));
            click(settings, R.id.modify_password_lay);
            ModifyPasswordActivity modify = follow(settings, ModifyPasswordActivity.class);
            // For uid 10003 this gives "mod10003".
            String fresh = "mod" + uid;
            type(modify, R.id.new_password, fresh);
            type(modify, R.id.re_password, fresh);
            click(modify, R.id.submit);
            // A changed password sends the user back to the login screen, where the new password
            // must work.
            LoginActivity login = follow(modify, LoginActivity.class);
            waitToast(string(R.string.update_password_success));
            assertEquals(fresh, password(uid));

            loginOn(login, phone, fresh);
            started(login);
            assertEquals(uid, AppManager.getClientUser().uid);
            assertTrue(AppManager.isLogin());
        } finally {
            restore(phone, uid);
        }
    }

    @Test
    public void anUnknownPhoneAndUnequalPasswordsShowTheirTips() {
        LoginActivity login = show(LoginActivity.class, intent(LoginActivity.class));
        click(login, R.id.login_foget_pwd);
        CaptchaRequestActivity captcha = follow(login, CaptchaRequestActivity.class);
        // This phone is unknown to the stub server, so the tip shows and no code screen opens.
        type(captcha, R.id.phone_number, "13700000000");
        click(captcha, R.id.next);
        waitToast(string(R.string.this_phone_number_not_exist));
        assertEquals(null, shadowOf(captcha).getNextStartedActivity());

        login("13800000001", "123456");
        // The passwords below differ in their last character, so the screen refuses them before
        // any request. The request count stays the same and uid 10001 keeps its seed password.
        int asked = StubServer.sent("/users/modify_pwd").size();
        ModifyPasswordActivity modify = show(ModifyPasswordActivity.class, intent(ModifyPasswordActivity.class));
        type(modify, R.id.new_password, "abc123");
        type(modify, R.id.re_password, "abc124");
        click(modify, R.id.submit);
        waitToast(string(R.string.input_password_inconsistent_tips));
        assertEquals(asked, StubServer.sent("/users/modify_pwd").size());
        assertEquals("123456", password(10001));
    }
}
