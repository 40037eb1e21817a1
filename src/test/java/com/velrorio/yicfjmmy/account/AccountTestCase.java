package com.velrorio.yicfjmmy.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.activity.LauncherActivity;
import com.velrorio.yicfjmmy.manager.AppManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the account tests do on screens: type, click, follow the screen the app opens. */
public abstract class AccountTestCase extends AppTestCase {

    private static final List<ActivityController<?>> shown = new ArrayList<>();

    @Before
    public void forgetScreens() {
        shown.clear();
    }

    /**
     * Creates and shows the activity, as start does, after destroying the screens that finished:
     * Android destroys them, Robolectric leaves that to the test (their onDestroy unregisters
     * listeners, e.g. the SMS handler).
     */
    static <T extends Activity> T show(Class<T> type, Intent intent) {
        for (Iterator<ActivityController<?>> it = shown.iterator(); it.hasNext(); ) {
            ActivityController<?> controller = it.next();
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                it.remove();
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown.add(controller);
        return controller.get();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Waits for the screen to start an activity of the given class and shows it. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = started(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return show(type, intent);
    }

    static void waitToast(String text) {
        waitUntil(() -> text.equals(lastToast()));
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static Intent intent(Class<? extends Activity> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /** Waits for a dialog other than the wait dialog to show. */
    static void waitDialog() {
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks the positive button of the dialog shown last. */
    static void confirm() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The next start of the app: the process state comes back from the preferences as
     * MyApplication restores it, then the launcher opens the screen it picks.
     */
    static Activity nextStart() {
        AppManager.setUserInfo();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LauncherActivity splash = show(LauncherActivity.class, launch);
        return startActivity(started(splash));
    }

    /** Shows the activity an intent names. */
    @SuppressWarnings("unchecked")
    static Activity startActivity(Intent intent) {
        try {
            return show((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
