/*
 * Goes through the style 1 personal tab of a registered user. Each settings entry must start its
 * own screen, and the about screen must show the app name and the version text. Feedback must be
 * refused when empty and recorded when written, and quitting must send a logout and start the
 * login screen.
 */
package com.velrorio.yicfjmmy.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.AboutActivity;
import com.velrorio.yicfjmmy.activity.BlacklistActivity;
import com.velrorio.yicfjmmy.activity.FeedbackActivity;
import com.velrorio.yicfjmmy.activity.LoginActivity;
import com.velrorio.yicfjmmy.activity.ModifyPasswordActivity;
import com.velrorio.yicfjmmy.activity.SettingActivity;
import com.velrorio.yicfjmmy.style1.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubServer;

/** Settings, about and feedback from the style 1 personal tab. */
public class SettingsTest extends AppTestCase {

    @Test
    public void settingsEntriesOpenTheirScreensAboutShowsTheVersionFeedbackIsSent() {
        register("设置测试", 1);
        Intent home = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("current_tab", 3);
        MainActivity main = start(MainActivity.class, home);
        runFor(300);

        main.findViewById(R.id.setting_lay).performClick();
        SettingActivity setting = next(main, SettingActivity.class);
        setting.findViewById(R.id.modify_password_lay).performClick();
        next(setting, ModifyPasswordActivity.class);
        setting.findViewById(R.id.blacklist_lay).performClick();
        next(setting, BlacklistActivity.class);
        setting.findViewById(R.id.about_lay).performClick();
        AboutActivity about = next(setting, AboutActivity.class);
        List<String> shown = texts(about.getWindow().getDecorView());
        // The failure message lists every text on the about screen, so a failed check shows what
        // the screen held instead.
        assertTrue(shown.toString(), shown.contains(about.getString(R.string.app_name)) && shown.contains("版本 1.0"));

        // feedback: an empty one is refused on the phone, a written one reaches the server
        main.findViewById(R.id.feedback_lay).performClick();
        // The feedback screen is opened from the main screen, not from the settings screen.
        FeedbackActivity feedback = next(main, FeedbackActivity.class);
        // The count is taken before the empty submit, so the final check of sent + 1 also proves
        // that the empty one sent nothing.
        int sent = StubServer.sent("/feedback/add").size();
        feedback.findViewById(R.id.submit).performClick();
        runFor(100);
        assertEquals(feedback.getString(R.string.feedback_empty_tips), lastToast());
        ((EditText) feedback.findViewById(R.id.content)).setText("希望增加夜间模式");
        feedback.findViewById(R.id.submit).performClick();
        waitUntil(() -> feedback.getString(R.string.feedback_success).equals(lastToast()));
        assertEquals(sent + 1, StubServer.sent("/feedback/add").size());
        assertEquals("希望增加夜间模式", StubServer.sent("/feedback/add").get(sent).get("content"));
        // After a successful send, the feedback screen closes itself.
        assertTrue(feedback.isFinishing());

        // quit: logging out ends the session and opens the login screen
        int logouts = StubServer.sent("/users/logout").size();
        setting.findViewById(R.id.quit_lay).performClick();
        // The logout is sent only after the choice made by pick(0), and the login screen is
        // started from the settings screen.
        pick(0);
        waitUntil(() -> StubServer.sent("/users/logout").size() == logouts + 1);
        assertEquals(LoginActivity.class.getName(), started(setting).getComponent().getClassName());
    }
}
