/*
 * Checks the style 1 contact details screen against the stub server's user data. A logged-in user
 * opens the details for user 10008, which must show that user's fields and an add button. Adding
 * hides the button and puts the user in the contacts tab, whose row reopens the details, where the
 * delete menu item removes the user again. A second test starts the screen with no user_id and
 * expects an error toast, no info request and no data shown.
 */
package com.velrorio.yicfjmmy.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;

import com.google.gson.JsonObject;
import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.style1.activity.ContactsDetailsActivity;
import com.velrorio.yicfjmmy.style1.activity.MainActivity;

import org.junit.Test;

import stubserver.StubServer;

/**
 * Style 1 contact details: opened for a user as the encounters grid opens it, and from a row of
 * the contacts tab; adding and deleting the friend changes that tab's list.
 */
public class ContactDetailsTest extends AppTestCase {

    /**
     * Starts the screen for a uid and waits until its data layout is shown, which marks the user's
     * info as loaded.
     */
    private static ContactsDetailsActivity details(int uid) {
        Intent intent = new Intent();
        intent.putExtra("user_id", uid);
        ContactsDetailsActivity details = start(ContactsDetailsActivity.class, intent);
        waitUntil(() -> details.findViewById(R.id.data_lay).getVisibility() == View.VISIBLE);
        return details;
    }

    /**
     * Scans only the list's child views, so a row that is not currently laid out is reported as
     * null, the same as no row at all.
     */
    private static View row(RecyclerView list, String nickname) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(nickname)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void addingAndDeletingAFriendChangesTheContactsList() {
        login("13800000007", "123456");
        int uid = 10008;
        JsonObject target = StubServer.user(uid);
        String nickname = target.get("nickname").getAsString();

        MainActivity main = start(MainActivity.class, new Intent());
        runFor(300);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        runFor(300);
        RecyclerView list = main.getSupportFragmentManager()
                .findFragmentByTag(main.getString(R.string.tab_contacts)).getView().findViewById(R.id.recyclerview);
        assertEquals(null, row(list, nickname));

        ContactsDetailsActivity details = details(uid);
        assertEquals(nickname, text(details, R.id.nickname));
        assertEquals("ID:" + uid, text(details, R.id.user_id));
        assertEquals(target.get("signature").getAsString(), text(details, R.id.signatrue));
        // The area drops the 省 and 市 suffixes and joins province and city with a space, so values
        // such as 广东省 and 深圳市 show as 广东 深圳.
        assertEquals(target.get("province").getAsString().replace("省", "") + " "
                + target.get("city").getAsString().replace("市", ""), text(details, R.id.area));
        assertEquals(View.VISIBLE, details.findViewById(R.id.add_friends).getVisibility());

        details.findViewById(R.id.add_friends).performClick();
        runFor(100);
        assertEquals("已添加到通讯录", lastToast());
        assertEquals(View.GONE, details.findViewById(R.id.add_friends).getVisibility());
        // Finishing the details and letting the looper run gives the contacts tab time to rebuild
        // its list before it is read.
        details.finish();
        runFor(300);
        View added = row(list, nickname);
        assertTrue(added != null);

        // the row opens the details again, now with the delete item
        added.performClick();
        ContactsDetailsActivity again = next(main, ContactsDetailsActivity.class);
        waitUntil(() -> again.findViewById(R.id.data_lay).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.add_friends).getVisibility());
        shadowOf(again).clickMenuItem(R.id.action_delete_friends);
        // Deleting closes the details at once, and the contacts list is checked only after the
        // looper has run.
        assertTrue(again.isFinishing());
        runFor(300);
        assertEquals(null, row(list, nickname));
        main.finish();
    }

    @Test
    public void withoutAUserIdTheScreenSaysSoAndShowsNoOne() {
        login("13800000007", "123456");
        int asked = StubServer.sent("/users/info").size();
        ContactsDetailsActivity details = start(ContactsDetailsActivity.class, new Intent());
        runFor(500);
        assertEquals(details.getString(R.string.user_id_error), lastToast());
        // An unchanged count shows that no /users/info request was made without an id.
        assertEquals(asked, StubServer.sent("/users/info").size());
        assertFalse(details.findViewById(R.id.data_lay).getVisibility() == View.VISIBLE);
    }
}
