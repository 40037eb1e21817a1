/*
 * Checks how the social lists behave when their requests fail because the session was ended at the
 * server. The first test opens every list while still logged in and lets each one load. It then
 * logs out at the server and starts a refresh in each list by hand, turning the spinner on and
 * calling onRefresh, before asserting that every spinner has stopped. The second test logs out
 * before the screens open, so their first loads fail; it then checks that each progress bar is
 * GONE and each empty text is VISIBLE. In both tests the checks run only after a single
 * runFor(3000) that covers every list at once.
 */
package com.velrorio.yicfjmmy.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.BlacklistActivity;
import com.velrorio.yicfjmmy.activity.FollowActivity;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.activity.MakeMoneyActivity;
import com.velrorio.yicfjmmy.activity.MakeMoneyBillActivity;
import com.velrorio.yicfjmmy.activity.MyDatingActivity;
import com.velrorio.yicfjmmy.activity.MyFlowersActivity;
import com.velrorio.yicfjmmy.activity.SettingActivity;
import com.velrorio.yicfjmmy.activity.VisitorsActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A pull-to-refresh that fails (the session was logged out at the server) stops the spinner in
 * every social list: received/sent datings and flowers, follows, visitors, blacklist. A first
 * load that fails ends the spinner over the list and shows the list's empty text (datings,
 * flowers, the bill).
 */
public class RefreshWithoutSessionTest extends SocialScreens {

    @Test
    public void aFailedRefreshStopsTheSpinnerInEveryList() {
        MainActivity main = personalTab("13800000001");
        List<AppCompatActivity> screens = new ArrayList<>();
        screens.add(open(main, R.id.my_dating_lay, MyDatingActivity.class));
        screens.add(open(main, R.id.flower_lay, MyFlowersActivity.class));
        screens.add(open(main, R.id.support_lay, FollowActivity.class));
        screens.add(open(main, R.id.visitors_lay, VisitorsActivity.class));
        SettingActivity setting = open(main, R.id.setting_lay, SettingActivity.class);
        setting.findViewById(R.id.blacklist_lay).performClick();
        // The blacklist is reached through the settings screen, not from the personal tab.
        screens.add(next(setting, BlacklistActivity.class));

        // Each list's pull-to-refresh and the page it belongs to.
        Map<String, Object[]> lists = new LinkedHashMap<>();
        for (AppCompatActivity screen : screens) {
            // The dating and flower screens keep each list in a fragment, so each fragment gets
            // its own entry. The other screens keep the list in their own window.
            if (screen instanceof MyDatingActivity || screen instanceof MyFlowersActivity) {
                for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                    loaded(f.getView());
                    // The entry pairs the SwipeRefreshLayout with its owner; the loop below casts
                    // the owner to OnRefreshListener, which throws a ClassCastException for an
                    // owner that does not implement it. Entries are keyed by simple class name, so
                    // a second owner of the same class would replace the first.
                    lists.put(f.getClass().getSimpleName(), new Object[]{f.getView().findViewById(R.id.swiperefresh), f});
                }
            } else {
                loaded(screen.getWindow().getDecorView());
                lists.put(screen.getClass().getSimpleName(), new Object[]{screen.findViewById(R.id.swiperefresh), screen});
            }
        }

        // The logout comes after every list has loaded, so only the refreshes below fail, not the
        // first pages.
        logoutAtServer();

        for (Object[] list : lists.values()) {
            ((SwipeRefreshLayout) list[0]).setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) list[1]).onRefresh();
        }
        runFor(3000);
        for (Map.Entry<String, Object[]> list : lists.entrySet()) {
            assertFalse(list.getKey() + " still refreshing", ((SwipeRefreshLayout) list.getValue()[0]).isRefreshing());
        }
        System.out.println("  lists: " + lists.keySet() + " toast: " + lastToast());
        // Only the last toast is checked, so this shows that at least one failure was reported,
        // not one per list.
        assertNotNull(lastToast());
    }

    @Test
    public void aFailedFirstLoadEndsTheSpinnerAndShowsTheEmptyText() {
        MainActivity main = personalTab("13800000001");
        // Logging out before the screens open makes their first page requests fail.
        logoutAtServer();
        Map<String, View[]> lists = new LinkedHashMap<>();
        for (AppCompatActivity screen : new AppCompatActivity[]{open(main, R.id.my_dating_lay, MyDatingActivity.class),
                open(main, R.id.flower_lay, MyFlowersActivity.class)}) {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                // The views are only collected here, not passed to loaded(), whose wait would also
                // run out the spinners; the single runFor below gives every load time to fail.
                lists.put(f.getClass().getSimpleName(), new View[]{f.getView().findViewById(R.id.progressBar), f.getView().findViewById(R.id.not_data)});
            }
        }
        MakeMoneyActivity money = open(main, R.id.app_download_lay, MakeMoneyActivity.class);
        // The bill screen is opened through the options menu, using Robolectric's shadow to click
        // the item.
        shadowOf(money).clickMenuItem(R.id.bill);
        MakeMoneyBillActivity bills = next(money, MakeMoneyBillActivity.class);
        lists.put("MakeMoneyBillActivity", new View[]{bills.findViewById(R.id.progressBar), bills.findViewById(R.id.not_data)});

        runFor(3000);
        for (Map.Entry<String, View[]> list : lists.entrySet()) {
            // The spinner must be GONE; INVISIBLE would also fail this assertion.
            assertEquals(list.getKey() + " still spinning", View.GONE, list.getValue()[0].getVisibility());
            assertEquals(list.getKey() + " shows no empty text", View.VISIBLE, list.getValue()[1].getVisibility());
        }
    }
}
