package com.velrorio.yicfjmmy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrorio.yicfjmmy.im.IMCoreHelper;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.LoginRequest;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The host's part for the tests: the stub server runs in-process, the main looper is driven
 * while the app's requests go to it, and a login is left in the preferences as the app's own
 * login leaves it.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase {

    /** Started once the sandbox is up, so its TLS runs on the same provider as the app's. */
    @Before
    public void startServer() {
        StubServer.start();
    }

    @After
    public void stopIm() {
        IMCoreHelper.logout();
    }

    /** Runs the main looper (advancing the clock) until the condition holds or 15 s pass. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given time, so that what is due in it happens. */
    public static void runFor(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in through the app's LoginRequest and keeps what its login screen keeps. */
    public static User login(String phone, String password) {
        final User[] out = new User[1];
        final String[] error = new String[1];
        new LoginRequest() {
            @Override
            public void onPostExecute(User user) {
                out[0] = user;
            }

            @Override
            public void onErrorExecute(String e) {
                error[0] = e;
            }
        }.request(phone, password);
        waitUntil(() -> out[0] != null || error[0] != null);
        if (out[0] == null) {
            throw new AssertionError("login failed: " + error[0]);
        }
        User user = out[0];
        android.content.Context ctx = AppManager.getContext();
        PreferencesUtils.setLoginAccount(ctx, phone);
        PreferencesUtils.setLoginUserId(ctx, user.uid);
        PreferencesUtils.setSessionId(ctx, user.sessionId);
        PreferencesUtils.setIsLogin(ctx, true);
        PreferencesUtils.setUserInfo(ctx, new com.google.gson.Gson().toJson(user));
        AppManager.setClientUser(user);
        AppManager.setIsLogin(true);
        return user;
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** The activity the given one started last, created and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        }
        return start(type, intent);
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Every text shown under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
