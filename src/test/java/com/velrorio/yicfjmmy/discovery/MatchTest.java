/*
 * Exercises matching from the default main screen. The first test opens MatchPeopleActivity from
 * the encounters fab, which sends one users/match and starts SlideCardActivity with at least four
 * users of sex 0. It then likes, skips, swipes and opens a profile, tracking the top card by its
 * index in that user list: 0, 1, 2, then 3. The second test logs out at the server first and
 * expects four users/match requests, the login toast, and the activity finishing without starting
 * another.
 */
package com.velrorio.yicfjmmy.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.activity.MatchPeopleActivity;
import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.activity.SlideCardActivity;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.LogoutLoginRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubServer;

/**
 * Match and slide cards: the encounters button opens the matching screen, whose users from
 * users/match become a stack of cards; likes go to love/add, and a short stack fetches more.
 */
public class MatchTest extends AppTestCase {

    /** A finger drag from the middle of the view to the right, by half its width. */
    private static void swipeRight(View view) {
        // Coordinates are relative to the view: the drag starts at its centre and ends half a
        // width to the right, so a 400-wide view is dragged from x=200 to x=400.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, to = x + view.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down, two moves and an up with event times 20 ms apart go straight to
        // dispatchTouchEvent, so the stack's own touch handling sees one complete drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + 40, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, to, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void theMatchButtonLeadsToCardsThatSendLikesAndFetchMore() {
        // Registered with sex argument 1; every matched user is then expected to have sex 0.
        register("配对男", 1);
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Fragment encounters = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tab_encounters));
        int matched = StubServer.sent("/users/match").size();
        encounters.getView().findViewById(R.id.card_fab).performClick();
        MatchPeopleActivity match = next(main, MatchPeopleActivity.class);

        // started(match) yields the intent MatchPeopleActivity started, whose "users" extra holds
        // the matched list.
        Intent toCards = started(match);
        assertEquals(SlideCardActivity.class.getName(), toCards.getComponent().getClassName());
        assertEquals(matched + 1, StubServer.sent("/users/match").size());
        List<User> users = (List<User>) toCards.getSerializableExtra("users");
        assertTrue(users.size() >= 4);
        for (User u : users) {
            assertEquals(0, u.sex);
        }
        SlideCardActivity cards = start(SlideCardActivity.class, toCards);
        View stack = cards.findViewById(R.id.slide_stack_view);
        // The first user of the list must be on the top card.
        assertTrue(texts(stack).contains(users.get(0).nickname));

        int loves = StubServer.sent("/love/add").size();
        cards.findViewById(R.id.card_right_btn).performClick();
        waitUntil(() -> StubServer.sent("/love/add").size() > loves);
        // The first like goes to users[0], the top card.
        assertEquals(String.valueOf(users.get(0).uid), StubServer.sent("/love/add").get(loves).get("uid"));
        // fewer than ten cards were left: more users are asked for
        waitUntil(() -> StubServer.sent("/users/match").size() > matched + 1);

        // The left button skips users[1] without a love/add, so after runFor(600) the count is
        // still loves + 1.
        cards.findViewById(R.id.card_left_btn).performClick();
        runFor(600);
        assertEquals(loves + 1, StubServer.sent("/love/add").size());

        swipeRight(stack);
        waitUntil(() -> StubServer.sent("/love/add").size() > loves + 1);
        // After one like and one skip, users[2] is on top, so the swipe must like that user.
        assertEquals(String.valueOf(users.get(2).uid), StubServer.sent("/love/add").get(loves + 1).get("uid"));

        runFor(400);
        // Drains any intent already started so the next one read is the profile opened by the
        // middle button.
        shadowOf(cards).getNextStartedActivity();
        cards.findViewById(R.id.card_mid_btn).performClick();
        Intent profile = shadowOf(cards).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile is for users[3], the card now on top.
        assertEquals(users.get(3).uid, profile.getIntExtra("user_id", 0));
    }

    @Test
    public void aMatchThatKeepsFailingIsRetriedThreeTimesThenGivenUp() {
        register("失效男", 1);
        int out = StubServer.sent("/users/logout").size();
        new LogoutLoginRequest().request();
        waitUntil(() -> StubServer.sent("/users/logout").size() > out);
        int matched = StubServer.sent("/users/match").size();

        MatchPeopleActivity match = start(MatchPeopleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MatchPeopleActivity.class));
        waitUntil(() -> "请先登录".equals(lastToast()));
        // One first try plus three retries gives four users/match requests while logged out.
        assertEquals(matched + 4, StubServer.sent("/users/match").size());
        waitUntil(match::isFinishing);
        // Given up: no activity is started after the failures.
        assertEquals(null, shadowOf(match).getNextStartedActivity());
    }
}
