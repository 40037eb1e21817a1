/*
 * Drives the style2 MainNavigationActivity. The first test prepares data: a new user visits user
 * 10006, then the fixed account logs in and follows that user. It then checks the slide cards (one
 * users/match, a like for a user of sex 1, more cards requested, and a profile for another user),
 * and reaches the follow and visitor lists through the drawer, each listing the new user's
 * nickname. The second test logs out at the server and expects each list's progress bar hidden and
 * its empty text shown.
 */
package com.velrorio.yicfjmmy.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.AddVisitorsRequest;
import com.velrorio.yicfjmmy.net.FollowRequest;
import com.velrorio.yicfjmmy.style2.activity.MainNavigationActivity;
import com.velrorio.yicfjmmy.style2.fragment.FollowFragment;
import com.velrorio.yicfjmmy.style2.fragment.SlideCardFragment;
import com.velrorio.yicfjmmy.style2.fragment.VisitorFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The style2 main screen: slide cards after the ripple (users/match, love/add, more cards when
 * few are left), and the follow and visitors lists reached from the navigation drawer.
 */
public class Style2MainTest extends AppTestCase {

    /**
     * Selects the drawer item by calling onNavigationItemSelected directly. After 200 ms it
     * returns the fragment tagged with the page class's name, asserting it is visible.
     */
    private static Fragment page(MainNavigationActivity main, int item, Class<? extends Fragment> type) {
        NavigationView nav = main.findViewById(R.id.navigation_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
        runFor(200);
        Fragment page = main.getSupportFragmentManager().findFragmentByTag(type.getName());
        assertTrue(page.isVisible());
        return page;
    }

    @Test
    public void theStyle2ScreenSlidesCardsAndListsFollowsAndVisitors() {
        // The new user's visit and the fixed account's follow are each awaited on the stub server
        // before the screen starts, so both lists have data to load.
        User visitor = register("来访男", 1);
        int visits = StubServer.sent("/visitors/add").size();
        new AddVisitorsRequest().request(10006);
        waitUntil(() -> StubServer.sent("/visitors/add").size() > visits);
        login("13800000006", "123456");
        int follows = StubServer.sent("/follow/add").size();
        new FollowRequest().request(visitor.uid);
        waitUntil(() -> StubServer.sent("/follow/add").size() > follows);

        int matched = StubServer.sent("/users/match").size();
        MainNavigationActivity main = start(MainNavigationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainNavigationActivity.class));
        // The card fragment is present right after start, tagged with its class name; the stack
        // fills when the match reply arrives.
        Fragment cards = main.getSupportFragmentManager().findFragmentByTag(SlideCardFragment.class.getName());
        ViewGroup stack = cards.getView().findViewById(R.id.slide_stack_view);
        waitUntil(() -> stack.getChildCount() > 0);
        // Starting the screen sends exactly one users/match.
        assertEquals(matched + 1, StubServer.sent("/users/match").size());

        int loves = StubServer.sent("/love/add").size();
        cards.getView().findViewById(R.id.card_right_btn).performClick();
        waitUntil(() -> StubServer.sent("/love/add").size() > loves);
        int liked = Integer.parseInt(StubServer.sent("/love/add").get(loves).get("uid"));
        // The liked uid is read from the request and looked up on the stub server, which must
        // store sex 1 for it.
        assertEquals(1, StubServer.user(liked).get("sex").getAsInt());
        // A like leaves few cards, so a second users/match must follow.
        waitUntil(() -> StubServer.sent("/users/match").size() > matched + 1);

        // After the like, the top card shows another user, so the profile opened by the middle
        // button must not be for the liked uid.
        runFor(400);
        cards.getView().findViewById(R.id.card_mid_btn).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getIntExtra("user_id", 0) != liked);

        Fragment followPage = page(main, R.id.nav_follow, FollowFragment.class);
        RecyclerView followList = followPage.getView().findViewById(R.id.recyclerview);
        // The adapter can be null until the list's data arrives, hence the null check before
        // counting.
        waitUntil(() -> followList.getAdapter() != null && followList.getAdapter().getItemCount() > 0);
        runFor(200);
        assertTrue(texts(followList).contains("来访男"));

        Fragment visitorPage = page(main, R.id.nav_visitor, VisitorFragment.class);
        RecyclerView visitorList = visitorPage.getView().findViewById(R.id.recyclerview);
        waitUntil(() -> visitorList.getAdapter() != null && visitorList.getAdapter().getItemCount() > 0);
        runFor(200);
        assertTrue(texts(visitorList).contains("来访男"));
    }

    @Test
    public void followsAndVisitorsThatFailToLoadShowTheirEmptyText() {
        login("13800000006", "123456");
        logoutAtServer();
        MainNavigationActivity main = start(MainNavigationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainNavigationActivity.class));
        View follows = page(main, R.id.nav_follow, FollowFragment.class).getView();
        View visitors = page(main, R.id.nav_visitor, VisitorFragment.class).getView();
        runFor(1500);
        // After runFor(1500) both loads have ended: each progress bar is GONE and each page's own
        // empty view is VISIBLE.
        assertEquals(View.GONE, follows.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, follows.findViewById(R.id.no_support_data).getVisibility());
        assertEquals(View.GONE, visitors.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, visitors.findViewById(R.id.not_visitors_data).getVisibility());
    }
}
