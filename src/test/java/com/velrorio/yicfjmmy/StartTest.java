/*
 * Tests the app's start path as Android starts it. `launch` resolves the package's launcher
 * intent, checks that it names LauncherActivity, starts that activity and prints it. `follow`
 * takes the intent a screen started, starts the activity it names, lets it run and prints it. One
 * test checks the logged-out start, one checks a saved login for three accounts, and one checks a
 * frozen account.
 */
package com.velrorio.yicfjmmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TabHost;
import android.widget.TextView;

import com.velrorio.yicfjmmy.activity.LauncherActivity;
import com.velrorio.yicfjmmy.activity.LoginActivity;
import com.velrorio.yicfjmmy.manager.AppManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The start: LauncherActivity launched through the launcher intent, as Android starts the app,
 * with the splash left to run its course. Prints the screen reached and the texts it shows.
 */
public class StartTest extends AppTestCase {

    private Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher intent is resolved from the package's launcher entry, so this check fails
        // early if that entry names another activity.
        assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
        // The splash is returned as soon as it starts; `follow` is what waits for the screen it
        // opens.
        LauncherActivity splash = start(LauncherActivity.class, intent);
        print(splash);
        return splash;
    }

    private Activity follow(Activity from) {
        // The class comes from the intent's component name, so `follow` works for whichever screen
        // the splash picks.
        Activity screen = startActivity(started(from));
        // Printing comes after 500 ms, so the texts shown are those present by then, not only
        // those set during creation.
        runFor(500);
        print(screen);
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Activity startActivity(Intent intent) {
        try {
            // The cast is unchecked; a missing class becomes an AssertionError, so the test fails
            // without declaring a checked exception.
            return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void print(Activity screen) {
        System.out.println("screen: " + screen.getClass().getName());
        System.out.println("  texts: " + texts(screen.getWindow().getDecorView()));
    }

    @Test
    public void withoutLoginTheSplashOpensTheLoginScreen() {
        Activity next = follow(launch());
        assertTrue(next instanceof LoginActivity);
    }

    @Test
    public void aSavedLoginOpensTheMainScreenOfItsStyle() {
        // Each row holds a phone and the class name of the main screen its account's style must
        // open.
        String[][] accounts = {
                {"13800000001", "com.velrorio.yicfjmmy.activity.MainActivity"},
                {"13800000002", "com.velrorio.yicfjmmy.style1.activity.MainActivity"},
                {"13800000003", "com.velrorio.yicfjmmy.style2.activity.MainNavigationActivity"}};
        for (String[] account : accounts) {
            login(account[0], "123456");
            // The request count is taken before launching; the later `+ 1` check proves each
            // launch with a saved login asks `/users/verify_login` exactly once.
            int asked = StubServer.sent("/users/verify_login").size();
            Activity main = follow(launch());
            assertEquals(account[1], main.getClass().getName());
            assertEquals(asked + 1, StubServer.sent("/users/verify_login").size());
            // Only some main screens have a tab host; when one does, it must hold at least three
            // tab indicators.
            TabHost tabs = main.findViewById(android.R.id.tabhost);
            if (tabs != null) {
                assertTrue(tabs.getTabWidget().getTabCount() >= 3);
            }
            // The main screen is finished so each account starts from its own launch.
            main.finish();
        }
    }

    @Test
    public void aFrozenAccountGetsTheFreezeDialogThenTheLoginScreen() {
        login("13800000007", "123456");
        // Uid 10007 belongs to the account logged in just above. It is unfrozen in `finally`, so
        // the stub stays unfrozen even if the launch or the wait fails.
        StubServer.setFrozen(10007, true);
        Activity splash;
        try {
            splash = launch();
            waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        } finally {
            StubServer.setFrozen(10007, false);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        System.out.println("  dialog: " + message);
        assertEquals(splash.getString(R.string.account_freeze_tips), message);
        // Confirming the freeze dialog moves the splash on to the login screen, while `AppManager`
        // still holds a client user.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity next = follow(splash);
        assertTrue(next instanceof LoginActivity);
        assertNotNull(AppManager.getClientUser());
    }
}
