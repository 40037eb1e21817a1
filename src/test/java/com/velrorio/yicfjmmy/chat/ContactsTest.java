/*
 * Seeds three contacts and one relayed conversation for the logged-in account, opens the main
 * screen on its contacts tab, and checks both the rows' order and that deleting a contact removes
 * the contact and its conversation. The contacts are written straight to the contact table, so the
 * list can read them as soon as the screen is set up. The relayed message arrives through the IM
 * queue, so the test waits for its conversation before reading any rows.
 */
package com.velrorio.yicfjmmy.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.db.manager.ContactSqlManager;
import com.velrorio.yicfjmmy.db.manager.ConversationSqlManager;
import com.velrorio.yicfjmmy.im.model.Contact;
import com.velrorio.yicfjmmy.style1.activity.ContactsDetailsActivity;
import com.velrorio.yicfjmmy.style1.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** style1's contacts tab: sorted by pinyin under letter headers; deleting a contact drops its conversation. */
public class ContactsTest extends ChatTestCase {

    /**
     * Inserts a contact row directly into the table; type is set to 0 for every contact this test
     * seeds.
     */
    private static void contact(int uid, String nickname) {
        Contact c = new Contact();
        c.uid = uid;
        c.nickname = nickname;
        c.type = 0;
        ContactSqlManager.insertContact(c);
    }

    @Test
    public void contactsAreSortedWithHeadersAndDeletingOneRemovesItsConversation() {
        login("13800000007", "123456");
        // Clears whatever the relay already holds for 10007, so only the message sent below
        // reaches this account.
        drainRelay(10007);
        contact(10003, "张伟");
        contact(10004, "陈静");
        contact(10002, "王芳");
        // a conversation with 10004, received through the relay's offline queue
        relaySend(10004, 10007, "TXT", "你好", null, null);

        // The screen opens with current_tab 1, the contacts tab this class describes; setup runs
        // the full create-to-resume lifecycle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("current_tab", 1)).setup();
        MainActivity main = controller.get();
        // Waits until the relayed message has made a conversation for session 10004; the extra 300
        // ms then lets the list bind its rows.
        waitUntil(() -> ConversationSqlManager.queryConversationIdForBySessionId("10004") > 0);
        runFor(300);
        RecyclerView list = rows(main);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.addAll(texts(list.findViewHolderForAdapterPosition(i).itemView));
        }
        // Header rows add their own texts, so the order is compared by indexOf; the full text list
        // is the failure message.
        assertTrue(names.toString(), names.indexOf("陈静") < names.indexOf("王芳") && names.indexOf("王芳") < names.indexOf("张伟"));

        // The contact's detail screen, reached by tapping the row, deletes it.
        View row = null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = list.findViewHolderForAdapterPosition(i).itemView;
            if (texts(v).contains("陈静")) {
                row = v;
            }
        }
        // Tapping the row only records the started intent, so the detail screen is started by hand
        // from that intent.
        row.performClick();
        Intent detailIntent = shadowOf(main).getNextStartedActivity();
        ContactsDetailsActivity detail = start(ContactsDetailsActivity.class, detailIntent);
        shadowOf(detail).clickMenuItem(R.id.action_delete_friends);
        runFor(200);
        // Both the contact and its conversation must be gone, and the list must drop that row
        // while keeping the others.
        assertFalse(ContactSqlManager.queryContactIsExistByUId(10004));
        assertEquals(0, ConversationSqlManager.queryConversationIdForBySessionId("10004"));
        List<String> after = texts(rows(main));
        assertFalse(after.contains("陈静"));
        assertTrue(after.contains("王芳"));
    }
}
