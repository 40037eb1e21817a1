/*
 * Drives the default MainActivity for a newly registered user. Before start, the test adds user
 * 10002 as a contact, sends two texts from two other users, and empties three AppManager caches.
 * It then waits until start-up has refilled those caches, stored sticker packs and put 10002 in
 * the chat white list. Finally it checks the unread badge on tab 2 and clicks every tab from last
 * to first, checking the fragment type each one shows.
 */
package com.velrorio.yicfjmmy.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.db.manager.ChatWhiteListSqlManager;
import com.velrorio.yicfjmmy.db.manager.StickerPacksSqlManager;
import com.velrorio.yicfjmmy.fragment.ConversationFragment;
import com.velrorio.yicfjmmy.fragment.DiscoverFragment;
import com.velrorio.yicfjmmy.fragment.EncountersFragment;
import com.velrorio.yicfjmmy.fragment.PersonalFragment;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.AddContactRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/**
 * The default main screen (activity.MainActivity) as a style-0 user reaches it after login.
 */
public class MainScreenTest extends AppTestCase {

    /**
     * Builds the form StubServer.imSend takes: sender and receiver ids as decimal strings, type
     * TXT and the text, with the receiver taken from the given user's uid.
     */
    private static void message(int from, User to, String text) {
        Map<String, String> form = new HashMap<>();
        form.put("from", String.valueOf(from));
        form.put("to", String.valueOf(to.uid));
        form.put("type", "TXT");
        form.put("text", text);
        StubServer.imSend(form);
    }

    @Test
    public void theMainScreenOpensItsTabsFillsTheCachesAndShowsTheUnreadCount() {
        User me = register("主页用户", 1);
        int added = StubServer.sent("/contact/add").size();
        // The contact request is awaited before the screen starts; the later wait expects 10002 in
        // the chat white list.
        new AddContactRequest().request(10002);
        waitUntil(() -> StubServer.sent("/contact/add").size() > added);
        message(10002, me, "你好");
        message(10006, me, "在吗");
        // Emptying the caches first makes the non-empty wait prove that this start fetched them,
        // not that an earlier test left them filled.
        AppManager.getMemberPrices().clear();
        AppManager.getBeansCoinPrice().clear();
        AppManager.getFlower().clear();

        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        waitUntil(() -> !AppManager.getMemberPrices().isEmpty() && !AppManager.getBeansCoinPrice().isEmpty()
                && !AppManager.getFlower().isEmpty() && !StickerPacksSqlManager.queryStickerPacks().isEmpty()
                && ChatWhiteListSqlManager.queryIsExistByUId(10002));
        // The sizes are those of the lists the stub server serves: three member prices and four
        // flowers.
        assertEquals(3, AppManager.getMemberPrices().size());
        assertEquals(4, AppManager.getFlower().size());

        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        TextView badge = tabs.getTabWidget().getChildTabViewAt(2).findViewById(R.id.unread_message_num);
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        // Two messages give a badge text of "2" on tab index 2, where ConversationFragment sits.
        assertEquals("2", badge.getText().toString());

        Class<?>[] pages = {EncountersFragment.class, DiscoverFragment.class, ConversationFragment.class, PersonalFragment.class};
        // Runs from index 3 down to 0. runFor(200) after each click lets the tab switch and
        // fragment transaction finish before the current tab and fragment are checked.
        for (int i = pages.length - 1; i >= 0; i--) {
            tabs.getTabWidget().getChildTabViewAt(i).performClick();
            runFor(200);
            assertEquals(i, tabs.getCurrentTab());
            Fragment page = main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
            assertTrue(pages[i].isInstance(page));
            assertTrue(page.isVisible());
            if (page instanceof PersonalFragment) {
                // The personal page must show the nickname the user registered with.
                assertTrue(texts(page.getView()).contains("主页用户"));
            }
        }
    }
}
