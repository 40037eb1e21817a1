/*
 * Tests login on LoginActivity against the stub server. `loginWith` shows a new login screen,
 * types a phone and a password, and clicks login. The tests cover two accounts whose main screens
 * differ by style, the tips for empty fields, a wrong password, and frozen accounts. The stub's
 * frozen flag is reset in `finally`.
 */
package com.velrorio.yicfjmmy.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.LoginActivity;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Login on LoginActivity, as the launcher opens it for a user who is not logged in. */
public class LoginTest extends AccountTestCase {

    private static LoginActivity loginWith(String phone, String password) {
        // `show` destroys screens that have already finished, so each call creates and shows a new
        // login screen.
        LoginActivity login = show(LoginActivity.class, intent(LoginActivity.class));
        type(login, R.id.login_account, phone);
        type(login, R.id.login_password, password);
        click(login, R.id.login_login);
        return login;
    }

    @Test
    public void phoneAndPasswordOpenTheMainScreenOfTheAccountsStyleAndTheNextStartSkipsLogin() {
        // Each row holds a phone, its uid and the main screen class its style opens.
        String[][] accounts = {
                {"13800000001", "10001", "com.velrorio.yicfjmmy.activity.MainActivity"},
                {"13800000007", "10007", "com.velrorio.yicfjmmy.style1.activity.MainActivity"}};
        for (String[] account : accounts) {
            LoginActivity login = loginWith(account[0], "123456");
            Intent main = started(login);
            assertEquals(account[2], main.getComponent().getClassName());
            assertTrue(login.isFinishing());
            // The login form sends the phone in its `account` field.
            assertEquals(account[0], lastSent("/users/login").get("account"));
            assertEquals(Integer.parseInt(account[1]), AppManager.getClientUser().uid);
            assertTrue(PreferencesUtils.getIsLogin(login));
            assertFalse(PreferencesUtils.getSessionId(login).isEmpty());
            // The main screen is shown and then finished, so the `show` inside `nextStart`
            // destroys it before the splash runs.
            startActivity(main).finish();

            // `nextStart` rebuilds the state from the preferences, so the same screen and uid
            // prove the saved session survives a restart.
            Activity next = nextStart();
            assertEquals(account[2], next.getClass().getName());
            assertEquals(Integer.parseInt(account[1]), AppManager.getClientUser().uid);
            next.finish();
        }
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndAnEmptyFieldTheTip() {
        // Both empty-field cases are refused on the device, so the `/users/login` count checked
        // below must not change.
        int asked = StubServer.sent("/users/login").size();
        LoginActivity login = loginWith("", "123456");
        waitToast(string(R.string.login_input_account_tips));
        type(login, R.id.login_account, "13800000002");
        type(login, R.id.login_password, "");
        click(login, R.id.login_login);
        waitToast(string(R.string.login_input_password_tips));
        assertEquals(asked, StubServer.sent("/users/login").size());

        type(login, R.id.login_password, "654321");
        click(login, R.id.login_login);
        // The toast text expected here is the server's message for a wrong password; no screen
        // opens and the user stays logged out.
        waitToast("密码错误");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(AppManager.isLogin());
    }

    @Test
    public void aFrozenAccountGetsTheFreezeDialogAndStaysLoggedOut() {
        // Only uid 10002 is frozen here, yet the loop expects the freeze dialog for both phones.
        StubServer.setFrozen(10002, true);
        try {
            for (String phone : new String[] {"13800000005", "13800000002"}) {
                LoginActivity login = loginWith(phone, "123456");
                waitDialog();
                assertEquals(string(R.string.account_freeze_tips), dialogMessage());
                confirm();
                assertNull(shadowOf(login).getNextStartedActivity());
                assertFalse(AppManager.isLogin());
                assertFalse(PreferencesUtils.getIsLogin(login));
                // After the refusal, a restart must still land on the login screen, since nothing
                // was saved.
                assertTrue(nextStart() instanceof LoginActivity);
            }
        } finally {
            StubServer.setFrozen(10002, false);
        }
    }
}
