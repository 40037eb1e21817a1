/*
 * Goes from the personal tab through settings into the blacklist screen and checks the long-press
 * menu's three actions against the stub server. Both tests take a user off the logged-in account's
 * server-side blacklist and call restore in finally, so later tests find the same users listed.
 * The second test removes a user behind the screen's back, so cancelling from a stale row meets
 * the server's refusal.
 */
package com.velrorio.yicfjmmy.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.BlacklistActivity;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.activity.SettingActivity;
import com.velrorio.yicfjmmy.net.AddBlacklistRequest;
import com.velrorio.yicfjmmy.net.CancelBlacklistRequest;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * Blacklist, from the settings: the list; a long press offers profile, report and cancel, and
 * cancel takes the user off the server's list and the row off the screen.
 */
public class BlacklistTest extends SocialScreens {

    /**
     * The uids of the two seeded blacklisted users that these tests remove and put back.
     */
    private static final int ZHOU = 10008;
    private static final int LIU = 10005;

    /**
     * Opens settings from the personal tab's setting_lay row, then the blacklist row inside it.
     */
    private static BlacklistActivity blacklist(MainActivity main) {
        SettingActivity setting = open(main, R.id.setting_lay, SettingActivity.class);
        setting.findViewById(R.id.blacklist_lay).performClick();
        return next(setting, BlacklistActivity.class);
    }

    /** Puts the user back on the logged-in account's blacklist, through the app's request. */
    private static void restore(int uid) {
        boolean[] done = new boolean[1];
        new AddBlacklistRequest() {
            @Override
            public void onPostExecute(Integer result) {
                done[0] = true;
            }

            @Override
            public void onErrorExecute(String error) {
                // An error also ends the wait, so cleanup finishes even when the user is already
                // listed again.
                done[0] = true;
            }
        }.request(uid);
        waitUntil(() -> done[0]);
    }

    /**
     * Long-clicks the row at the given position and returns the list dialog that the long-click
     * opens.
     */
    private static AlertDialog longPress(RecyclerView list, int position) {
        row(list, position).performLongClick();
        return listDialog();
    }

    @Test
    public void aLongPressOffersProfileReportAndCancelWhichRemovesTheUser() {
        MainActivity main = personalTab("13800000001");
        try {
            BlacklistActivity screen = blacklist(main);
            RecyclerView list = loaded(screen.getWindow().getDecorView());
            List<String> names = column(list, R.id.nickname);
            System.out.println("  blacklist: " + names);
            assertTrue(names.containsAll(Arrays.asList("刘洋", "周杰")));
            // One index serves all three long presses; it stays valid because the row is removed
            // only by the last action.
            int zhou = names.indexOf("周杰");

            AlertDialog options = longPress(list, zhou);
            // The order matters: indexes 0, 1 and 2 choose profile, report and cancel below.
            assertEquals(Arrays.asList("查看资料", "举报", "移出黑名单"), items(options));
            choose(options, 0);
            // profileOpened yields the uid of the profile that the first choice started.
            assertEquals(ZHOU, profileOpened(screen));

            int reports = StubServer.sent("/report/add").size();
            choose(longPress(list, zhou), 1);
            // Report opens a second list dialog of reasons; pressing positive without choosing
            // sends the first reason, as the content check below expects.
            AlertDialog report = listDialog();
            report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitUntil(() -> StubServer.sent("/report/add").size() > reports);
            Map<String, String> sent = StubServer.sent("/report/add").get(reports);
            assertEquals(String.valueOf(ZHOU), sent.get("uid"));
            assertEquals("色情低俗", sent.get("content"));
            waitUntil(() -> screen.getString(R.string.report_success).equals(lastToast()));

            choose(longPress(list, zhou), 2);
            // Cancel removes the row, so the count drops by one from the size first read.
            waitUntil(() -> list.getAdapter().getItemCount() == names.size() - 1);
            assertEquals(screen.getString(R.string.cancel_success), lastToast());
            assertFalse(column(list, R.id.nickname).contains("周杰"));
            assertTrue(column(list, R.id.nickname).contains("刘洋"));

            // The server's list, as the screen shows it when opened again.
            BlacklistActivity again = start(BlacklistActivity.class, new Intent());
            List<String> after = column(loaded(again.getWindow().getDecorView()), R.id.nickname);
            assertFalse(after.contains("周杰"));
            assertEquals(names.size() - 1, after.size());
        } finally {
            restore(ZHOU);
        }
    }

    @Test
    public void cancellingAUserTheServerNoLongerHoldsKeepsTheRowAndSaysWhy() {
        MainActivity main = personalTab("13800000001");
        try {
            BlacklistActivity screen = blacklist(main);
            RecyclerView list = loaded(screen.getWindow().getDecorView());
            int count = list.getAdapter().getItemCount();
            int liu = column(list, R.id.nickname).indexOf("刘洋");
            assertTrue(liu >= 0);
            // Taken off the list meanwhile, e.g. on another phone.
            boolean[] done = new boolean[1];
            new CancelBlacklistRequest() {
                @Override
                public void onPostExecute(Integer result) {
                    done[0] = true;
                }
            }.request(LIU);
            waitUntil(() -> done[0]);

            choose(longPress(list, liu), 2);
            // The server's refusal text reaches the toast, and the row count stays as it was.
            waitUntil(() -> "该用户不在黑名单中".equals(lastToast()));
            assertEquals(count, list.getAdapter().getItemCount());
            assertTrue(column(list, R.id.nickname).contains("刘洋"));
        } finally {
            restore(LIU);
        }
    }
}
