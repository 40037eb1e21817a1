/*
 * Checks editing my info in SettingPersonalInfoActivity against the stub server. The first test
 * edits each field through its row's dialog, picker or sub-screen, saves with the menu item, and
 * then checks the stub's stored user and a reopened profile. The second test checks, for two
 * accounts, that leaving without changes closes the screen at once, that leaving after a change
 * asks first, and that declining discards the change. type, choose and press work on whichever
 * dialog the activity showed last, so each must follow the tap that opens it.
 */
package com.velrorio.yicfjmmy.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.ModifySignatureActivity;
import com.velrorio.yicfjmmy.activity.MyProfileActivity;
import com.velrorio.yicfjmmy.activity.SettingPersonalInfoActivity;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.style1.activity.MainActivity;
import com.velrorio.yicfjmmy.utils.DateUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

import stubserver.StubServer;

/**
 * Editing my info in SettingPersonalInfoActivity, reached from my profile (default style) and
 * from the personal tab (style 1).
 */
public class EditMyInfoTest extends AppTestCase {

    /** Presses a dialog button; the dialog delivers the press through the main looper. */
    private static void press(android.app.Dialog dialog, int which) {
        // DatePickerDialog is a framework AlertDialog while the edit rows use the support
        // AlertDialog, so the button is fetched through whichever class the dialog belongs to.
        android.widget.Button b = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        b.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Taps a row, writes value into the dialog's input field and presses the positive button; the
     * shown value is read back from the activity afterwards.
     */
    private static void type(SettingPersonalInfoActivity edit, int row, String value) {
        edit.findViewById(row).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(value);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Picks the item of the latest list dialog whose String.valueOf equals item, clicking it by
     * position with a null view, and throws AssertionError when no item matches.
     */
    private static void choose(String item) {
        AlertDialog dialog = latestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(String.valueOf(items.getItem(i)))) {
                dialog.getListView().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    @Test
    public void myEditsAreSavedAndShownOnMyProfile() {
        User me = register("旧名字", 0);
        MyProfileActivity mine = MyProfileTest.myProfile();
        mine.findViewById(R.id.edit_user_info).performClick();
        SettingPersonalInfoActivity edit = next(mine, SettingPersonalInfoActivity.class);
        assertEquals("旧名字", text(edit, R.id.nickname));

        type(edit, R.id.nickname_lay, "新名字");
        assertEquals("新名字", text(edit, R.id.nickname));

        type(edit, R.id.email_lay, "not-an-email");
        // An invalid email is rejected with a toast and leaves the shown email empty.
        assertEquals(edit.getString(R.string.input_email_error), lastToast());
        assertEquals("", text(edit, R.id.email));
        type(edit, R.id.email_lay, "new.name@example.com");
        assertEquals("new.name@example.com", text(edit, R.id.email));

        // birthday: the picker opens at the shown date and hands back the one set in it
        edit.findViewById(R.id.birthday_lay).performClick();
        runFor(100);
        DialogFragment picker = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dateDialog = (DatePickerDialog) picker.getDialog();
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(me.birthday);
        // Only the year is compared, since the picker opens at the stored birthday; the date set
        // afterwards comes back in DEFAULT_PATTERN.
        assertEquals(shown.get(Calendar.YEAR), dateDialog.getDatePicker().getYear());
        dateDialog.updateDate(1996, Calendar.MAY, 20);
        press(dateDialog, DatePickerDialog.BUTTON_POSITIVE);
        assertEquals("1996-05-20", text(edit, R.id.birthday));

        edit.findViewById(R.id.city_lay).performClick();
        // The city is chosen in two list dialogs, province first and then city. The row shows them
        // joined without a space, while the server stores them in separate fields.
        choose("广东");
        choose("深圳");
        assertEquals("广东深圳", text(edit, R.id.city));

        edit.findViewById(R.id.job_lay).performClick();
        choose("教育");
        edit.findViewById(R.id.emotion_status_lay).performClick();
        choose("恋爱中");
        edit.findViewById(R.id.edu_level_lay).performClick();
        choose("硕士");
        assertEquals("教育", text(edit, R.id.jobs));

        // signature in its own screen
        edit.findViewById(R.id.signatrue_lay).performClick();
        ShadowActivity.IntentForResult sign = shadowOf(edit).getNextStartedActivityForResult();
        // The sub-screen is started by hand from the captured intent, and its result code and
        // intent are passed back through receiveResult.
        ModifySignatureActivity signature = start(ModifySignatureActivity.class, sign.intent);
        ((EditText) signature.findViewById(R.id.signature)).setText("  周末去海边  ");
        shadowOf(signature).clickMenuItem(R.id.save);
        shadowOf(edit).receiveResult(sign.intent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        // The signature comes back trimmed, with the leading and trailing spaces typed above
        // dropped.
        assertEquals("周末去海边", text(edit, R.id.signature));

        edit.findViewById(R.id.my_tag_lay).performClick();
        AlertDialog tags = latestDialog();
        // Items 0 and 2 of the tag list are checked, and they are stored as the JSON array
        // asserted below.
        tags.getListView().performItemClick(null, 0, 0);
        tags.getListView().performItemClick(null, 2, 2);
        press(tags, AlertDialog.BUTTON_POSITIVE);

        int saves = StubServer.sent("/users/modify_info").size();
        shadowOf(edit).clickMenuItem(R.id.save);
        // Saving closes the screen, and exactly one modify_info request must result.
        waitUntil(edit::isFinishing);
        assertEquals(saves + 1, StubServer.sent("/users/modify_info").size());

        JsonObject stored = StubServer.user(me.uid);
        assertEquals("新名字", stored.get("nickname").getAsString());
        assertEquals("new.name@example.com", stored.get("email").getAsString());
        assertEquals("广东", stored.get("province").getAsString());
        assertEquals("深圳", stored.get("city").getAsString());
        assertEquals("恋爱中", stored.get("emotionStatus").getAsString());
        assertEquals("周末去海边", stored.get("signature").getAsString());
        assertEquals("[\"开朗\",\"幽默\"]", stored.get("personalityTag").toString());
        assertEquals("1996-05-20", DateUtil.formatDateByFormat(new java.util.Date(stored.get("birthday").getAsLong()),
                DateUtil.DEFAULT_PATTERN));

        // my profile, opened again, shows the new values
        mine.finish();
        MyProfileActivity again = MyProfileTest.myProfile();
        assertEquals("新名字", text(again, R.id.nickname));
        assertEquals("广东深圳", text(again, R.id.hometown));
        assertEquals("教育", text(again, R.id.job));
        assertEquals("恋爱中", text(again, R.id.emotion_status));
        assertEquals("硕士", text(again, R.id.edu_level));
        assertEquals("周末去海边", text(again, R.id.signature));
        // The expected age is getAge of the saved birthday followed by 岁, so the check holds
        // whatever today's date is.
        assertEquals(DateUtil.getAge(DateUtil.parseDate("1996-05-20", DateUtil.DEFAULT_PATTERN)) + "岁", text(again, R.id.age));
    }

    /**
     * Opens the edit screen from tab 3 of the style 1 main screen through the personal row.
     */
    private static SettingPersonalInfoActivity fromPersonalTab() {
        MainActivity main = start(MainActivity.class, new Intent());
        runFor(300);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        runFor(300);
        main.findViewById(R.id.personal_lay).performClick();
        return next(main, SettingPersonalInfoActivity.class);
    }

    /**
     * Only a key-down is dispatched; the tests then check whether the screen finished or showed a
     * dialog.
     */
    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void leavingAsksToSaveOnlyWhenSomethingChanged() {
        // Both accounts must pass the same checks.
        for (String phone : new String[]{"13800000002", "13800000007"}) {
            User me = login(phone, "123456");
            int saves = StubServer.sent("/users/modify_info").size();

            SettingPersonalInfoActivity edit = fromPersonalTab();
            AlertDialog before = latestDialog();
            back(edit);
            assertTrue(edit.isFinishing());
            // The latest dialog is still the same object as before the back press, which shows
            // that no prompt appeared.
            assertSame(before, latestDialog());

            edit = fromPersonalTab();
            type(edit, R.id.nickname_lay, me.nickname + "改");
            AlertDialog typed = latestDialog();
            back(edit);
            assertTrue(!edit.isFinishing());
            AlertDialog ask = latestDialog();
            // A new dialog, not the nickname one, must be the latest after the back press.
            assertNotSame(typed, ask);
            assertEquals(edit.getString(R.string.personal_info_edit_back_tips),
                    ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            press(ask, AlertDialog.BUTTON_NEGATIVE);
            assertTrue(edit.isFinishing());
            runFor(300);
            // Declining closes the screen without a save request, and the server keeps the old
            // nickname.
            assertEquals(saves, StubServer.sent("/users/modify_info").size());
            assertEquals(me.nickname, StubServer.user(me.uid).get("nickname").getAsString());
        }
    }
}
