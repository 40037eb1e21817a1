/*
 * Tests logout. `logOut` clicks the quit entry, picks the first choice, follows to the login
 * screen and checks that exactly one `/users/logout` request was sent, the screen is finishing,
 * and the login flag and session id are cleared. It then checks that a restart opens the login
 * screen. Logout is tried from the style1 personal tab, from the settings screen, and with a
 * session id the server does not know.
 */
package com.velrorio.yicfjmmy.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TabHost;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.LoginActivity;
import com.velrorio.yicfjmmy.activity.SettingActivity;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.style1.activity.MainActivity;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;

import org.junit.Test;

import stubserver.StubServer;

/** Logout from the style1 personal tab and from the settings screen. */
public class LogoutTest extends AccountTestCase {

    /** Picks "log out" in the quit dialog the screen shows, and follows to the login screen. */
    private static void logOut(Activity screen) {
        // The count is taken before the click, so the check below proves that exactly one logout
        // request was sent.
        int asked = StubServer.sent("/users/logout").size();
        click(screen, R.id.quit_lay);
        pick(0);
        follow(screen, LoginActivity.class);
        assertEquals(asked + 1, StubServer.sent("/users/logout").size());
        assertTrue(screen.isFinishing());
        assertFalse(AppManager.isLogin());
        assertFalse(PreferencesUtils.getIsLogin(screen));
        // The session id is cleared to an empty string, not removed.
        assertEquals("", PreferencesUtils.getSessionId(screen));
        assertTrue(nextStart() instanceof LoginActivity);
    }

    @Test
    public void logoutFromThePersonalTabAndFromSettingsEndsTheSession() {
        login("13800000002", "123456");
        MainActivity main = show(MainActivity.class, intent(MainActivity.class));
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // Tab index 3 is the personal tab. `runFor(300)` lets its content load before the quit
        // entry is clicked.
        tabs.getTabWidget().getChildTabViewAt(3).performClick();
        runFor(300);
        logOut(main);

        // The second account logs out through the settings screen instead of the tab.
        login("13800000001", "123456");
        logOut(show(SettingActivity.class, intent(SettingActivity.class)));
    }

    @Test
    public void aSessionTheServerNoLongerKnowsIsLoggedOutAnyway() {
        login("13800000001", "123456");
        // With a session id the server does not know, `logOut` still requires one request and a
        // full local logout.
        AppManager.getClientUser().sessionId = "expired";
        logOut(show(SettingActivity.class, intent(SettingActivity.class)));
    }
}
