/*
 * Opens other users' profiles through profile(uid) and checks what the screen shows, which
 * requests reach the stub server, and which screens its buttons start, read from the extras those
 * screens receive. The helpers visitors and follows run the app's own list requests to completion
 * by parking the callback's result in a one-element array and waiting for it. The stub server is
 * shared, so each test reads request counts before acting, derives expectations such as near from
 * current server data, and undoes server changes like blacklisting in a finally block.
 */
package com.velrorio.yicfjmmy.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.ChatActivity;
import com.velrorio.yicfjmmy.activity.DatingApplyActivity;
import com.velrorio.yicfjmmy.activity.FlowerShopActivity;
import com.velrorio.yicfjmmy.activity.LocationDetailActivity;
import com.velrorio.yicfjmmy.activity.PhotoViewActivity;
import com.velrorio.yicfjmmy.activity.PhotoViewPagerActivity;
import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.model.Follow;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.model.Visitors;
import com.velrorio.yicfjmmy.net.CancelBlacklistRequest;
import com.velrorio.yicfjmmy.net.FollowListRequest;
import com.velrorio.yicfjmmy.net.VisitorsListRequest;

import org.junit.Test;

import java.util.List;

import stubserver.StubServer;

/**
 * Another user's profile, opened as the lists open it: ProfileActivity with "user_id".
 */
public class OtherProfileTest extends AppTestCase {

    @Test
    public void theProfileShowsTheUserRecordsTheVisitAndOpensItsScreens() {
        // viewer phone, target uid
        Object[][] cases = {{"13800000001", 10002}, {"13800000003", 10006}};
        // Two viewer and target pairs; each round ends by finishing the profile, and the last step
        // logs in as the target.
        for (Object[] c : cases) {
            User me = login((String) c[0], "123456");
            int uid = (Integer) c[1];
            com.google.gson.JsonObject target = StubServer.user(uid);
            // other tests may have moved either user through users/locate
            boolean near = StubServer.user(me.uid).get("city").equals(target.get("city"))
                    && me.sex != target.get("sex").getAsInt();
            // Counted before opening, so the visit this profile sends is the entry at index
            // visits.
            int visits = StubServer.sent("/visitors/add").size();

            ProfileActivity profile = profile(uid);

            assertEquals(target.get("nickname").getAsString(), text(profile, R.id.nickname));
            assertEquals(String.valueOf(uid), text(profile, R.id.user_id));
            assertEquals(target.get("signature").getAsString(), text(profile, R.id.signature));
            assertEquals(target.get("jobs").getAsString(), text(profile, R.id.job));
            // Sex 0 maps to one label and any other value to the other.
            assertEquals(target.get("sex").getAsInt() == 0 ? "女" : "男", text(profile, R.id.gender));
            // Only the suffix is checked, because the age depends on the current date.
            assertTrue(text(profile, R.id.age).endsWith("岁"));
            // The dating button shows only when near holds: same stored city and a different sex,
            // for example a man viewing a woman of his own city.
            assertEquals(near, profile.findViewById(R.id.dating).getVisibility() == View.VISIBLE);

            // the visit is recorded and shows in the visited user's list
            waitUntil(() -> StubServer.sent("/visitors/add").size() > visits);
            assertEquals(String.valueOf(uid), StubServer.sent("/visitors/add").get(visits).get("uid"));

            // avatar -> viewer with the full-size picture
            profile.findViewById(R.id.head_portrait).performClick();
            PhotoViewActivity photo = next(profile, PhotoViewActivity.class);
            // The viewer gets the URL that OSSImageConfig builds from the stored avatar key.
            assertEquals(OSSImageConfig.getNativeAvatarUrl(target.get("avatarUrl").getAsString(), 1),
                    photo.getIntent().getStringExtra("image_url"));

            // picture grid -> pager at the tapped position
            GridView grid = profile.findViewById(R.id.imgs_grid);
            // At least two tiles are needed so that position 1 exists to be tapped.
            assertTrue(grid.getAdapter().getCount() > 1);
            grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
            PhotoViewPagerActivity pager = next(profile, PhotoViewPagerActivity.class);
            assertEquals(1, pager.getIntent().getIntExtra("position", -1));
            // The pager gets one URL for each grid tile, and it opens at the tapped position.
            assertEquals(grid.getAdapter().getCount(), pager.getIntent().getStringArrayListExtra("picture_urls").size());

            // send flower and chat
            profile.findViewById(R.id.send_flower).performClick();
            FlowerShopActivity shop = next(profile, FlowerShopActivity.class);
            // The flower shop receives the whole User object, and its uid is compared.
            assertEquals(uid, ((User) shop.getIntent().getSerializableExtra("user")).uid);
            profile.findViewById(R.id.send_msg).performClick();
            ChatActivity chat = next(profile, ChatActivity.class);
            assertEquals(uid, chat.getIntent().getIntExtra("user_id", -1));
            assertEquals(target.get("nickname").getAsString(), chat.getIntent().getStringExtra("nickname"));
            // Finishing the chat leaves the profile as the screen that the next clicks start from.
            chat.finish();

            if (near) {
                profile.findViewById(R.id.dating).performClick();
                DatingApplyActivity dating = next(profile, DatingApplyActivity.class);
                assertEquals(uid, dating.getIntent().getIntExtra("user_id", -1));

                // the map of where the user is, once the place search has answered
                waitUntil(() -> profile.mLatitude != 0);
                // Once the place search has set the coordinates, the address block is visible.
                assertEquals(View.VISIBLE, profile.findViewById(R.id.address_lay).getVisibility());
                profile.findViewById(R.id.location_img).performClick();
                LocationDetailActivity map = next(profile, LocationDetailActivity.class);
                // A delta of 0: the coordinates must reach the map unchanged.
                assertEquals(profile.mLatitude, map.getIntent().getDoubleExtra("latitude", 0), 0);
                assertEquals(profile.mLongitude, map.getIntent().getDoubleExtra("longitude", 0), 0);

                // opened again, the map is drawn from the cached place and still opens it
                ProfileActivity again = profile(uid);
                again.findViewById(R.id.location_img).performClick();
                LocationDetailActivity cached = next(again, LocationDetailActivity.class);
                assertEquals(profile.mLatitude, cached.getIntent().getDoubleExtra("latitude", 0), 0);
                assertEquals(profile.mLongitude, cached.getIntent().getDoubleExtra("longitude", 0), 0);
                again.finish();
            } else {
                // Without near, the address block is hidden entirely.
                assertEquals(View.GONE, profile.findViewById(R.id.address_lay).getVisibility());
            }

            // Logging in as the target, using the phone stored in the server record, lets the test
            // read the target's visitors.
            login(target.get("phone").getAsString(), "123456");
            List<Visitors>[] visitors = visitors();
            // The viewer is expected at the head of the target's first page, the newest visit
            // first.
            assertEquals(me.uid, visitors[0].get(0).uid);
            profile.finish();
        }
    }

    /**
     * Fetches the first page of up to 20 visitors. It returns the holding array itself, so callers
     * read index 0. Creating the generic array is what needs the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    private static List<Visitors>[] visitors() {
        List<Visitors>[] out = new List[1];
        new VisitorsListRequest() {
            @Override
            public void onPostExecute(List<Visitors> v) {
                out[0] = v;
            }

            @Override
            public void onErrorExecute(String error) {
                throw new AssertionError(error);
            }
        }.request(1, 20);
        waitUntil(() -> out[0] != null);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static boolean follows(int uid) {
        List<Follow>[] out = new List[1];
        new FollowListRequest() {
            @Override
            public void onPostExecute(List<Follow> f) {
                out[0] = f;
            }

            @Override
            public void onErrorExecute(String error) {
                throw new AssertionError(error);
            }
        }.request(1, 100);
        waitUntil(() -> out[0] != null);
        for (Follow f : out[0]) {
            if (f.uid == uid) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void followTogglesTheLabelAndTheFollowList() {
        login("13800000004", "123456");
        ProfileActivity profile = profile(10008);
        View support = profile.findViewById(R.id.support);
        // The starting state is read from the server, so the test holds whichever state earlier
        // runs left behind.
        boolean before = follows(10008);
        // When already following, the label offers cancelling; otherwise it offers following.
        assertEquals(profile.getString(before ? R.string.cancle_support : R.string.support), text(profile, R.id.support));

        support.performClick();
        // Waiting for the label to leave its first text marks that the toggle has finished, before
        // the toast and the server list are checked.
        waitUntil(() -> !text(profile, R.id.support).equals(profile.getString(before ? R.string.cancle_support : R.string.support)));
        assertEquals(profile.getString(before ? R.string.follow_cancle : R.string.follow_success), lastToast());
        assertEquals(!before, follows(10008));

        // The second click flips the state back, so the account ends as it began.
        support.performClick();
        waitUntil(() -> text(profile, R.id.support).equals(profile.getString(before ? R.string.cancle_support : R.string.support)));
        assertEquals(before, follows(10008));
    }

    @Test
    public void reportAndBlacklistSendTheirRequestsAndSayDone() {
        login("13800000006", "123456");
        // a profile that failed to load is still reported as the user asked for
        int reports = StubServer.sent("/report/add").size();
        // No user has id 99999, so the profile load fails; the screen is started directly with
        // that id.
        ProfileActivity unknown = start(ProfileActivity.class, new Intent().putExtra("user_id", 99999));
        // Any toast here is the load-failure message; the menu is used only after it appears.
        waitUntil(() -> lastToast() != null);
        shadowOf(unknown).clickMenuItem(R.id.report);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> StubServer.sent("/report/add").size() > reports);
        // The report still carries the requested id, even though the profile never loaded.
        assertEquals("99999", StubServer.sent("/report/add").get(reports).get("uid"));

        ProfileActivity profile = profile(10003);
        int reported = StubServer.sent("/report/add").size();

        shadowOf(profile).clickMenuItem(R.id.report);
        AlertDialog report = latestDialog();
        // The first reason is read from the list, because pressing the positive button without
        // choosing is expected to send that reason as the content.
        String reason = (String) report.getListView().getAdapter().getItem(0);
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> profile.getString(R.string.report_success).equals(lastToast()));
        assertEquals("10003", StubServer.sent("/report/add").get(reported).get("uid"));
        assertEquals(reason, StubServer.sent("/report/add").get(reported).get("content"));

        shadowOf(profile).clickMenuItem(R.id.black);
        AlertDialog black = latestDialog();
        assertEquals(profile.getString(R.string.black_people_tips),
                ((TextView) black.findViewById(android.R.id.message)).getText().toString());
        black.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The blacklist is undone in finally, even when an assertion fails.
        try {
            waitUntil(() -> profile.getString(R.string.add_blacklist_success).equals(lastToast()));
            assertEquals("10003", lastSent("/blacklist/add").get("uid"));
        } finally {
            // others' tests see 10003 in lists again
            boolean[] done = new boolean[1];
            new CancelBlacklistRequest() {
                @Override
                public void onPostExecute(Integer result) {
                    done[0] = true;
                }

                @Override
                public void onErrorExecute(String error) {
                    // An error also sets done, so the cleanup ends whether or not the cancel
                    // succeeds.
                    done[0] = true;
                }
            }.request(10003);
            waitUntil(() -> done[0]);
        }
    }

    @Test
    public void withoutAUserIdTheScreenSaysSoAndAsksNothing() {
        login("13800000001", "123456");
        // Counted first, so any profile request from this screen would raise the count.
        int asked = StubServer.sent("/users/info").size();
        ProfileActivity profile = start(ProfileActivity.class, new Intent());
        runFor(500);
        assertEquals(profile.getString(R.string.user_id_error), lastToast());
        assertEquals(asked, StubServer.sent("/users/info").size());
        // With no user loaded, tapping follow must start no screen.
        profile.findViewById(R.id.support).performClick();
        runFor(300);
        assertFalse(shadowOf(profile).getNextStartedActivity() != null);
    }
}
