/*
 * Checks the encounters tab of the main screen against the requests the stub server records at
 * /users/encounters. It covers the first page's parameters, a second page after scrolling to the
 * end, and the filter dialog's reload and whether a new main screen keeps that filter. It also
 * covers an empty list with a toast once the server has ended the session. Each test counts the
 * requests recorded before it acts and then reads the request at that index, so requests from
 * registration or earlier screens are skipped.
 */
package com.velrorio.yicfjmmy.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.LogoutLoginRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * Encounters, the first tab of the default main screen: the list from users/encounters, more
 * pages as the user scrolls, and the filter dialog kept for the account.
 */
public class EncountersTest extends AppTestCase {

    private static final String PATH = "/users/encounters";

    private static MainActivity openMain() {
        return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private static RecyclerView list(MainActivity main) {
        // The encounters page is looked up using its tab title string as the fragment tag.
        Fragment page = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tab_encounters));
        return page.getView().findViewById(R.id.recyclerview);
    }

    @Test
    public void theListShowsTheOppositeSexPagesOnScrollAndOpensAProfile() {
        register("遇见男", 1);
        // Requests recorded before the screen opens are skipped; the first request after opening
        // will sit at this index.
        int asked = StubServer.sent(PATH).size();
        MainActivity main = openMain();
        RecyclerView list = list(main);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);

        Map<String, String> first = StubServer.sent(PATH).get(asked);
        assertEquals("1", first.get("pageNo"));
        assertEquals("20", first.get("pageSize"));
        // This account asks for gender FeMale and not only the same city; the list must show one
        // seeded name and omit another.
        assertEquals("FeMale", first.get("gender"));
        assertEquals("0", first.get("is_same_city"));
        List<String> shown = texts(list);
        assertTrue(shown.contains("王芳"));
        assertFalse(shown.contains("李明"));

        // Scrolling to the last row must make the list ask for page 2, keeping the same gender.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitUntil(() -> "2".equals(lastSent(PATH).get("pageNo")));
        assertEquals("FeMale", lastSent(PATH).get("gender"));

        // Scrolling back to the top gives row 0 a holder that can be clicked.
        list.scrollToPosition(0);
        runFor(200);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.body_lay).performClick();
        ProfileActivity profile = next(main, ProfileActivity.class);
        waitUntil(() -> texts(profile.getWindow().getDecorView()).size() > 3);
        // The nickname is read from the same row that was tapped and must appear on the loaded
        // profile.
        String name = ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.nickname)).getText().toString();
        assertTrue(texts(profile.getWindow().getDecorView()).contains(name));
    }

    @Test
    public void theFilterIsKeptForTheAccountAndReloadsPageOneFromTheServer() {
        User me = register("筛选男", 1);
        MainActivity main = openMain();
        RecyclerView list = list(main);
        // Also waits until the server record has a city, since the same-city check below compares
        // against it.
        waitUntil(() -> list.getAdapter().getItemCount() > 0 && !StubServer.user(me.uid).get("city").getAsString().isEmpty());
        String city = StubServer.user(me.uid).get("city").getAsString();

        int asked = StubServer.sent(PATH).size();
        shadowOf(main).clickMenuItem(R.id.filter);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.all_gender).performClick();
        dialog.findViewById(R.id.same_city).performClick();
        // All genders and same city are chosen and then confirmed; the reload must be the first
        // request recorded after the count taken above.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> StubServer.sent(PATH).size() > asked);
        runFor(500);

        Map<String, String> reload = StubServer.sent(PATH).get(asked);
        assertEquals("1", reload.get("pageNo"));
        assertEquals("All", reload.get("gender"));
        assertEquals("1", reload.get("is_same_city"));
        assertTrue(list.getAdapter().getItemCount() > 0);
        // Only laid-out children are checked, and each must show this account's own city.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(city, ((TextView) list.getChildAt(i).findViewById(R.id.residengce)).getText().toString());
        }
        // Finishing this screen and opening a new one tests, through its first request, whether
        // the filter was kept.
        main.finish();

        int again = StubServer.sent(PATH).size();
        openMain();
        waitUntil(() -> StubServer.sent(PATH).size() > again);
        assertEquals("All", StubServer.sent(PATH).get(again).get("gender"));
        assertEquals("1", StubServer.sent(PATH).get(again).get("is_same_city"));
    }

    @Test
    public void aSessionTheServerNoLongerKnowsShowsItsMessage() {
        register("过期男", 1);
        int out = StubServer.sent("/users/logout").size();
        // The logout request ends the session on the server; a main screen opened afterwards must
        // show the server's message and no rows.
        new LogoutLoginRequest().request();
        waitUntil(() -> StubServer.sent("/users/logout").size() > out);
        runFor(200);
        MainActivity main = openMain();
        waitUntil(() -> "请先登录".equals(lastToast()));
        assertEquals(0, list(main).getAdapter().getItemCount());
    }
}
