package com.velrorio.yicfjmmy.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.activity.ProfileActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Ways into the social screens as a user takes them: the personal tab of the main screen, and
 * the rows of the app's lists.
 */
public abstract class SocialScreens extends AppTestCase {

    /** The default main screen, logged in as the account, on its personal tab. */
    protected static MainActivity personalTab(String phone) {
        login(phone, "123456");
        MainActivity main = start(MainActivity.class, new Intent());
        runFor(500);
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(3);
        runFor(300);
        assertNotNull(main.findViewById(R.id.support_lay));
        return main;
    }

    /** Clicks the view of the personal tab and returns the screen it opened. */
    protected static <T extends Activity> T open(MainActivity main, int viewId, Class<T> type) {
        main.findViewById(viewId).performClick();
        return next(main, type);
    }

    /** The list dialog shown last, its items as shown. */
    protected static AlertDialog listDialog() {
        AlertDialog dialog = latestDialog();
        assertNotNull("no dialog", dialog);
        runFor(100);
        return dialog;
    }

    protected static List<String> items(AlertDialog dialog) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            out.add(String.valueOf(dialog.getListView().getAdapter().getItem(i)));
        }
        return out;
    }

    /** Taps the item of the list dialog. */
    protected static void choose(AlertDialog dialog, int position) {
        dialog.getListView().performItemClick(null, position, position);
        runFor(100);
    }

    /** The list under the view once its first page came (the spinner gone). */
    protected static RecyclerView loaded(View root) {
        RecyclerView list = root.findViewById(R.id.recyclerview);
        View progress = root.findViewById(R.id.progressBar);
        waitUntil(() -> progress.getVisibility() != View.VISIBLE);
        runFor(300);
        return list;
    }

    /** The text of the view with the id in each row of the list. */
    protected static List<String> column(RecyclerView list, int viewId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) row(list, i).findViewById(viewId)).getText().toString());
        }
        return out;
    }

    /** The user id the profile screen was asked for, after a click that should open it. */
    protected static int profileOpened(Activity from) {
        Intent intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals("com.velrorio.yicfjmmy.activity.ProfileActivity", intent.getComponent().getClassName());
        return intent.getIntExtra("user_id", -1);
    }
}
