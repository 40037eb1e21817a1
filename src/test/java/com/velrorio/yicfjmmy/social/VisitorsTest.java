/*
 * Checks who-visited-me in three cases: a member on the personal tab, the style 2 visitor page,
 * and a non-member. visit logs in as an account and opens a user's profile, which sends
 * /visitors/add to the stub server. style2Page logs in, starts MainNavigationActivity and selects
 * a navigation item through its handler. Tests that depend on fresh visits make them first and log
 * in as the visited user afterwards, because each login replaces the previous session.
 */
package com.velrorio.yicfjmmy.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Menu;
import android.view.View;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.activity.MemberCenterActivity;
import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.activity.VisitorsActivity;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.style2.activity.MainNavigationActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

/**
 * Visitors: who visited me, from the personal tab (VisitorsActivity, members only) and from the
 * style 2 navigation (VisitorFragment); a non-member gets the teaser and the way to membership.
 */
public class VisitorsTest extends SocialScreens {

    /** The account opens the user's profile, which records the visit. */
    private static void visit(String phone, int uid) {
        login(phone, "123456");
        // The count is taken before the profile opens, so the wait below ends on the visit this
        // call records.
        int visits = StubServer.sent("/visitors/add").size();
        ProfileActivity screen = profile(uid);
        waitUntil(() -> StubServer.sent("/visitors/add").size() > visits);
        // The profile is finished before the caller logs in as another account.
        screen.finish();
    }

    private static MainNavigationActivity style2Page(String phone, int itemId) {
        login(phone, "123456");
        MainNavigationActivity main = start(MainNavigationActivity.class, new Intent());
        runFor(300);
        Menu menu = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        main.onNavigationItemSelected(menu.findItem(itemId));
        runFor(300);
        return main;
    }

    @Test
    public void aMemberSeesWhoVisitedAndOpensTheirProfiles() {
        MainActivity main = personalTab("13800000001");
        VisitorsActivity screen = open(main, R.id.visitors_lay, VisitorsActivity.class);
        // no_vip_lay being GONE is the member view, with the list shown.
        assertEquals(View.GONE, screen.findViewById(R.id.no_vip_lay).getVisibility());
        RecyclerView list = loaded(screen.getWindow().getDecorView());

        List<String> names = column(list, R.id.nickname);
        System.out.println("  visitors: " + names);
        assertTrue(names.containsAll(Arrays.asList("王芳", "张伟", "陈静", "赵丽", "孙娜")));
        // A set of the names has the same size as the list, so no visitor appears on two rows.
        assertEquals("one row per visitor", names.size(), new HashSet<>(names).size());
        // Opening the list brings the stub server's unread visitor count for user 10001 down to 0.
        assertEquals(0, StubServer.user(10001).get("visitorsUnreadNum").getAsInt());
        for (int i = 0; i < names.size(); i++) {
            row(list, i).performClick();
            assertEquals(names.get(i), StubServer.user(profileOpened(screen)).get("nickname").getAsString());
        }
    }

    @Test
    public void theStyle2VisitorPageShowsTheNewestVisitorsFirst() {
        // The two visits to 10003 come in this order, so the account visiting second should head
        // the list and the first visitor, user 10001, should come next.
        visit("13800000001", 10003);
        visit("13800000004", 10003);
        MainNavigationActivity main = style2Page("13800000003", R.id.nav_visitor);
        assertEquals("访客", main.getSupportActionBar().getTitle());
        RecyclerView list = loaded(main.findViewById(R.id.content_frame));

        List<String> names = column(list, R.id.nickname);
        System.out.println("  visitors: " + names);
        // Only the first two rows are compared; older visits may follow them.
        assertEquals(Arrays.asList("陈静", "李明"), names.subList(0, 2));
        row(list, 1).performClick();
        // Row 1 is the earlier visitor, user 10001.
        assertEquals(10001, profileOpened(main));
    }

    /**
     * Started with the intent the personal tab uses, without a main screen: every seed city is an
     * "avoid" city, and a main screen's location fix there turns on the review mode in which the
     * list is shown to everyone (as coded).
     */
    @Test
    public void aNonMemberGetsTheTeaserAndTheWayToMembership() {
        // A fresh visit makes sure 10003 has at least one unread visitor to show in the teaser.
        visit("13800000001", 10003);
        login("13800000003", "123456");
        int unread = AppManager.getClientUser().visitorsUnreadNum;
        assertTrue(unread > 0);
        // An unchanged count of /visitors/list requests after the screen opens shows the screen
        // never asked for the list.
        int lists = StubServer.sent("/visitors/list").size();
        // Started directly with a bare intent, without the main screen the javadoc above is about.
        VisitorsActivity screen = start(VisitorsActivity.class, new Intent());
        runFor(500);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_vip_lay).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.visitors_lay).getVisibility());
        assertEquals("张伟，你好", text(screen, R.id.greet_user_name));
        // The format string carries markup, so the expected text goes through Html.fromHtml and
        // toString to match the plain text read from the view.
        assertEquals(Html.fromHtml(String.format(screen.getString(R.string.visitors_num_format), unread)).toString(),
                text(screen, R.id.visitors_num));
        assertEquals("the list stays closed", lists, StubServer.sent("/visitors/list").size());

        screen.findViewById(R.id.open_vip).performClick();
        // next asserts that open_vip started MemberCenterActivity.
        next(screen, MemberCenterActivity.class);
    }
}
