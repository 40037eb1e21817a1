package com.velrorio.yicfjmmy.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.FollowActivity;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.style2.activity.MainNavigationActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import android.content.Intent;
import android.support.design.widget.NavigationView;

import stubserver.StubServer;

/**
 * Follow list: the users I follow, from the personal tab (FollowActivity) and from the style 2
 * navigation (FollowFragment), paged, each row opening that user's profile.
 */
public class FollowTest extends SocialScreens {

    @Test
    public void theFollowListFromThePersonalTabPagesAndOpensEachProfile() {
        MainActivity main = personalTab("13800000001");
        // Counted before the screen opens, so the subList below holds exactly the first two
        // requests this screen made.
        int asked = StubServer.sent("/follow/list").size();
        FollowActivity screen = open(main, R.id.support_lay, FollowActivity.class);
        RecyclerView list = loaded(screen.getWindow().getDecorView());

        List<String> names = column(list, R.id.nickname);
        System.out.println("  follows: " + names);
        assertTrue(names.containsAll(Arrays.asList("王芳", "赵丽", "陈静", "孙娜")));
        // Page 1 of 10; the end of a short list asks for page 2, which ends the paging.
        waitUntil(() -> StubServer.sent("/follow/list").size() >= asked + 2);
        // subList takes the first two requests made after opening, in the order they reached the
        // server.
        List<Map<String, String>> pages = StubServer.sent("/follow/list").subList(asked, asked + 2);
        assertEquals("1", pages.get(0).get("pageNo"));
        assertEquals("10", pages.get(0).get("pageSize"));
        assertEquals("2", pages.get(1).get("pageNo"));
        runFor(500);
        // After the second page is answered the row count still equals the names read earlier, so
        // page 2 added no rows.
        assertEquals(names.size(), list.getAdapter().getItemCount());

        for (int i = 0; i < names.size(); i++) {
            row(list, i).performClick();
            // profileOpened consumes the next started intent, so each iteration of the loop sees
            // only the intent from its own click.
            int uid = profileOpened(screen);
            assertEquals(names.get(i), StubServer.user(uid).get("nickname").getAsString());
        }
    }

    @Test
    public void theStyle2FollowPageListsTheFollowedUsers() {
        login("13800000003", "123456");
        MainNavigationActivity main = start(MainNavigationActivity.class, new Intent());
        runFor(300);
        Menu menu = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        // Calls the activity's selection handler directly, the same one the drawer would call,
        // instead of opening the drawer and tapping the item.
        main.onNavigationItemSelected(menu.findItem(R.id.nav_follow));
        runFor(300);
        assertEquals("关注", main.getSupportActionBar().getTitle());
        // The selected page is placed in content_frame, so the list is looked up under that view.
        RecyclerView list = loaded(main.findViewById(R.id.content_frame));

        List<String> names = column(list, R.id.nickname);
        System.out.println("  follows: " + names);
        int chen = names.indexOf("陈静");
        // indexOf returns -1 when the name is absent, which would make row() below fail with a
        // less clear error.
        assertTrue(chen >= 0);
        row(list, chen).performClick();
        assertEquals(10004, profileOpened(main));
    }
}
