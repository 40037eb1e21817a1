package com.velrorio.yicfjmmy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.im.IMCoreHelper;
import com.velrorio.yicfjmmy.listener.MessageCallbackListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.LoginRequest;
import com.velrorio.yicfjmmy.net.LogoutLoginRequest;
import com.velrorio.yicfjmmy.net.RegisterRequest;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import cn.smssdk.SMSSDK;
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

    /**
     * The test's process ends here: requests still in flight are dropped, so their answers do not
     * reach the next test's account, IM is logged out, and a chat screen left open no longer
     * counts as open or takes message reports.
     */
    @After
    public void endProcess() {
        MyApplication.getInstance().getRequestQueue().cancelAll(request -> true);
        IMCoreHelper.logout();
        AppManager.currentChatUid = -1;
        MessageCallbackListener.getInstance().setOnMessageReportCallback(null);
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

    /** Ends the login's session at the server (as logging in elsewhere does); the app keeps it. */
    public static void logoutAtServer() {
        boolean[] out = new boolean[1];
        new LogoutLoginRequest() {
            @Override
            public void onPostExecute(Integer result) {
                out[0] = true;
            }
        }.request();
        waitUntil(() -> out[0]);
    }

    /**
     * A new account (password 123456) registered as the register screens do (SMS code, then
     * RegisterRequest), then logged in: no state from other tests.
     */
    public static User register(String nickname, int sex) {
        String phone;
        do {
            phone = "139" + String.format("%08d", new Random().nextInt(100_000_000));
        } while (StubServer.smsCode(phone) != null);
        final String number = phone;
        SMSSDK.getVerificationCode("86", number);
        waitUntil(() -> StubServer.smsCode(number) != null);
        final User[] out = new User[1];
        final String[] error = new String[1];
        new RegisterRequest() {
            @Override
            public void onPostExecute(User user) {
                out[0] = user;
            }

            @Override
            public void onErrorExecute(String e) {
                error[0] = e;
            }
        }.request(nickname, "123456", "", number, StubServer.smsCode(number), sex);
        waitUntil(() -> out[0] != null || error[0] != null);
        if (out[0] == null) {
            throw new AssertionError("register failed: " + error[0]);
        }
        return login(number, "123456");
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

    /** Waits for the activity the given one starts, and returns its intent. */
    public static Intent started(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next service the app started of the given class, skipping the others; or null. */
    public static Intent startedService(Class<?> type) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** A user's profile screen, opened as the lists open it, once the user's data came. */
    public static ProfileActivity profile(int uid) {
        Intent intent = new Intent();
        intent.putExtra("user_id", uid);
        ProfileActivity screen = start(ProfileActivity.class, intent);
        View content = screen.findViewById(R.id.main_content);
        waitUntil(() -> content.getVisibility() == View.VISIBLE);
        return screen;
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks an item of the list dialog shown last. */
    public static void pick(int which) {
        ListView list = latestDialog().getListView();
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list laid out as on a phone screen. */
    public static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The row view at the position of a RecyclerView, laid out as on a phone screen. */
    public static View row(RecyclerView list, int position) {
        return layout(list).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Writes a one-colour picture file, as a camera, gallery or cropper leaves it. */
    public static File picture(File file, Bitmap.CompressFormat format, int color) {
        Bitmap bitmap = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** The text of the view: a TextView's own, else every text shown under it. */
    public static String text(Activity screen, int id) {
        View v = screen.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : String.join("", texts(v));
    }

    /** The last request the stub server got on the path, as a form. */
    public static Map<String, String> lastSent(String path) {
        List<Map<String, String>> sent = StubServer.sent(path);
        return sent.get(sent.size() - 1);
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
