/*
 * Walks the style1 MainActivity for a fixed login account. The first test waits for the first-run
 * popup, finds its encounters request (the one with pageSize 28), and adds every shown user as a
 * contact with the popup button. It then opens each of the four tabs through open():
 * conversations, contacts listing those contacts, encounters with a gender filter that restarts at
 * page 1 and a match button, and personal. The second test logs out at the server and expects the
 * encounters spinner to end.
 */
package com.velrorio.yicfjmmy.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.MatchPeopleActivity;
import com.velrorio.yicfjmmy.db.manager.ContactSqlManager;
import com.velrorio.yicfjmmy.fragment.ConversationFragment;
import com.velrorio.yicfjmmy.im.model.Contact;
import com.velrorio.yicfjmmy.style1.activity.MainActivity;
import com.velrorio.yicfjmmy.style1.fragment.ContactsFragment;
import com.velrorio.yicfjmmy.style1.fragment.EncountersFragment;
import com.velrorio.yicfjmmy.style1.fragment.PersonalFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The style1 main screen: the first-run add-friends popup, conversations, contacts, the
 * encounters grid with its gender choice and match button, and the personal tab.
 */
public class Style1MainTest extends AppTestCase {

    /**
     * All encounters requests, the first-run one and the grid's, share this path, so they are told
     * apart by their form fields.
     */
    private static final String PATH = "/users/encounters";

    /**
     * Clicks the tab at the given index and waits 200 ms. It returns the fragment tagged with the
     * current tab's tag, asserting it is visible, so a click that switched to a different tab
     * fails here or at the caller's type check.
     */
    private static Fragment open(MainActivity main, FragmentTabHost tabs, int tab) {
        tabs.getTabWidget().getChildTabViewAt(tab).performClick();
        runFor(200);
        Fragment page = main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
        assertTrue(page.isVisible());
        return page;
    }

    @Test
    public void theStyle1ScreenAddsTheFirstRunFriendsAndOpensItsTabs() {
        login("13800000007", "123456");
        int asked = StubServer.sent(PATH).size();
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        PopupWindow[] popup = new PopupWindow[1];
        // The lambda can only write to an element of a final array, so the popup is captured
        // through popup[0] when the application shadow first reports one.
        waitUntil(() -> (popup[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null);
        Map<String, String> firstRun = null;
        // Keeps the last new request with pageSize 28; if none is found, firstRun stays null and
        // the next line throws.
        for (Map<String, String> sent : StubServer.sent(PATH).subList(asked, StubServer.sent(PATH).size())) {
            if ("28".equals(sent.get("pageSize"))) {
                firstRun = sent;
            }
        }
        assertEquals("All", firstRun.get("gender"));
        assertEquals("1", firstRun.get("is_same_city"));
        RecyclerView shown = popup[0].getContentView().findViewById(R.id.recyclerview);
        runFor(200);
        assertTrue(shown.getAdapter().getItemCount() > 0);
        // No contacts exist before the popup's button is clicked.
        assertTrue(ContactSqlManager.queryAllContact().isEmpty());

        // The button closes the popup and stores one contact per shown user, which the size check
        // below compares.
        popup[0].getContentView().findViewById(R.id.button_desc).performClick();
        assertFalse(popup[0].isShowing());
        List<String> contacts = new ArrayList<>();
        for (Contact c : ContactSqlManager.queryAllContact()) {
            contacts.add(c.nickname);
        }
        assertEquals(shown.getAdapter().getItemCount(), contacts.size());

        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        assertTrue(open(main, tabs, 0) instanceof ConversationFragment);
        Fragment contactsPage = open(main, tabs, 1);
        assertTrue(contactsPage instanceof ContactsFragment);
        runFor(200);
        RecyclerView contactList = contactsPage.getView().findViewById(R.id.recyclerview);
        assertEquals(contacts.size(), contactList.getAdapter().getItemCount());
        // The first row's first text must be one of the stored nicknames.
        assertTrue(contacts.contains(texts(contactList.getChildAt(0)).get(0)));

        Fragment encounters = open(main, tabs, 2);
        assertTrue(encounters instanceof EncountersFragment);
        RecyclerView grid = encounters.getView().findViewById(R.id.recyclerview);
        waitUntil(() -> grid.getAdapter().getItemCount() > 0);
        int before = StubServer.sent(PATH).size();
        // Picking list item 2 in the filter dialog and confirming must send a new request with
        // gender FeMale and pageNo 1.
        shadowOf(main).clickMenuItem(R.id.filter);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> StubServer.sent(PATH).size() > before);
        assertEquals("FeMale", StubServer.sent(PATH).get(before).get("gender"));
        assertEquals("1", StubServer.sent(PATH).get(before).get("pageNo"));

        // Drains earlier started intents so next() sees the one started by the match button.
        shadowOf(main).getNextStartedActivity();
        encounters.getView().findViewById(R.id.card_fab).performClick();
        next(main, MatchPeopleActivity.class);

        Fragment personal = open(main, tabs, 3);
        assertTrue(personal instanceof PersonalFragment);
        // The personal tab must show the logged-in account's nickname.
        assertTrue(texts(personal.getView()).contains("孙娜"));
    }

    @Test
    public void encountersThatFailToLoadEndTheSpinner() {
        login("13800000007", "123456");
        logoutAtServer();
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Fragment encounters = open(main, main.findViewById(android.R.id.tabhost), 2);
        runFor(1500);
        assertEquals(View.GONE, encounters.getView().findViewById(R.id.progressBar).getVisibility());
    }
}
