/*
 * Tests registration. It opens the captcha screen from the login screen's register button, types
 * an unused phone, submits its SMS code and fills RegisterSubmitActivity. The main test registers
 * two users, each with a different gender and a differently coloured cropped avatar. It checks the
 * submitted form, the stub server's user record, that the uploaded object equals the cropped file,
 * and that the team welcome text appears on the main screen. The second test checks the refusals
 * for a registered phone, a malformed phone and a wrong code.
 */
package com.velrorio.yicfjmmy.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TabHost;

import com.google.gson.JsonObject;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.CaptchaRequestActivity;
import com.velrorio.yicfjmmy.activity.CaptchaSubmitActivity;
import com.velrorio.yicfjmmy.activity.LoginActivity;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.activity.RegisterSubmitActivity;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * Registration from the login screen's register button: phone, SMS code, then nickname, password,
 * gender and a cropped avatar on RegisterSubmitActivity.
 */
public class RegisterTest extends AccountTestCase {

    private static String newPhone() {
        String phone;
        do {
            // The random number is padded to eight digits. For example, 0.01234567 gives 1234567,
            // which becomes "01234567" and then "13901234567", eleven digits in all.
            phone = "139" + String.format("%08d", (long) (Math.random() * 100_000_000L));
        } while (StubServer.smsCode(phone) != null);
        return phone;
    }

    private static CaptchaRequestActivity registerScreen() {
        LoginActivity login = show(LoginActivity.class, intent(LoginActivity.class));
        click(login, R.id.register);
        return follow(login, CaptchaRequestActivity.class);
    }

    /** Types the phone on the captcha screen and returns the code screen it opens for the SMS. */
    private static CaptchaSubmitActivity askCode(CaptchaRequestActivity captcha, String phone) {
        type(captcha, R.id.phone_number, phone);
        click(captcha, R.id.next);
        return follow(captcha, CaptchaSubmitActivity.class);
    }

    @Test
    public void aNewPhoneWithItsSmsCodeRegistersWithAnAvatarAndGetsTheTeamWelcome() throws IOException {
        waitUntil(() -> MyApplication.getInstance().oss != null);
        String[] nicknames = {"小雨", "阿杰"};
        for (int i = 0; i < nicknames.length; i++) {
            String phone = newPhone();
            CaptchaRequestActivity captcha = registerScreen();
            CaptchaSubmitActivity submitCode = askCode(captcha, phone);
            String code = StubServer.smsCode(phone);
            type(submitCode, R.id.sms_code, code);
            click(submitCode, R.id.next);
            waitUntil(submitCode::isFinishing);
            // The code typed must be the one sent to `/sms/verify`.
            assertEquals(code, lastSent("/sms/verify").get("code"));
            // The code screen's result is handed to the captcha screen by hand, as in the password
            // tests, and the captcha screen then opens the form.
            shadowOf(captcha).receiveResult(shadowOf(captcha).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, shadowOf(submitCode).getResultIntent());
            RegisterSubmitActivity form = follow(captcha, RegisterSubmitActivity.class);

            // The avatar: a picture from the gallery, cropped by uCrop into the file the app names.
            click(form, R.id.ci_head);
            // Clicking the avatar opens a choice whose second entry starts the gallery; the
            // gallery's answer is a temporary PNG file.
            pick(1);
            File picked = File.createTempFile("gallery", ".png");
            picture(picked, Bitmap.CompressFormat.PNG, Color.BLUE);
            shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            // After the gallery answers, the form starts uCrop. Its output URI names the file the
            // app expects, and the test writes the cropped picture there itself, red for the first
            // user and green for the second.
            Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
            Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
            File cropped = new File(output.getPath());
            picture(cropped, Bitmap.CompressFormat.PNG, i == 0 ? Color.RED : Color.GREEN);
            shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
            // Draining the intents the form has started leaves the intent started by submit as the
            // next one taken from the form.
            while (shadowOf(form).getNextStartedActivity() != null) {
                // the gallery and uCrop, already answered above
            }

            type(form, R.id.nickname, nicknames[i]);
            type(form, R.id.new_password, "pw" + i + "secret");
            type(form, R.id.affirm_password, "pw" + i + "secret");
            // The first user picks woman and the second man, which the form sends as sex "0" and
            // "1".
            click(form, i == 0 ? R.id.woman : R.id.man);
            click(form, R.id.submit);
            // Submit first asks for confirmation of the gender in a dialog; only after `confirm`
            // does the form open the main screen.
            waitDialog();
            assertEquals(string(R.string.gender_select_tips_content), dialogMessage());
            confirm();

            Intent next = started(form);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("is_from_new_register", false));
            Map<String, String> form0 = lastSent("/users/register");
            assertEquals(phone, form0.get("phone"));
            assertEquals(code, form0.get("sms_code"));
            assertEquals(String.valueOf(i == 0 ? 0 : 1), form0.get("sex"));
            JsonObject user = StubServer.user(AppManager.getClientUser().uid);
            assertEquals(nicknames[i], user.get("nickname").getAsString());
            assertEquals(phone, user.get("phone").getAsString());
            String avatar = user.get("avatarUrl").getAsString();
            assertTrue(avatar.startsWith("portrait/"));
            // The uploaded bytes must equal the cropped file, not the picked gallery picture.
            assertArrayEquals(Files.readAllBytes(cropped.toPath()), StubServer.object(avatar));
            assertTrue(AppManager.isLogin());

            Activity main = show(MainActivity.class, next);
            TabHost tabs = main.findViewById(android.R.id.tabhost);
            // Tab index 2 must show the team welcome message once 500 ms have run; the assertion
            // message lists every text that was shown.
            tabs.getTabWidget().getChildTabViewAt(2).performClick();
            runFor(500);
            List<String> shown = texts(main.getWindow().getDecorView());
            assertTrue(shown.toString(), shown.contains(string(R.string.team_init_msg)));
            main.finish();
        }
    }

    @Test
    public void aRegisteredPhoneAMalformedPhoneAndAWrongCodeEachShowTheirMessage() {
        CaptchaRequestActivity captcha = registerScreen();
        type(captcha, R.id.phone_number, "13800000001");
        click(captcha, R.id.next);
        // A phone that is already registered is refused with its own tip.
        waitToast(string(R.string.this_phone_number_exist));
        // A seven-digit phone is refused as malformed, and no code screen opens from either
        // attempt.
        type(captcha, R.id.phone_number, "1380000");
        click(captcha, R.id.next);
        waitToast(string(R.string.input_phone_number_error));
        assertNull(shadowOf(captcha).getNextStartedActivity());

        String phone = newPhone();
        CaptchaSubmitActivity submitCode = askCode(captcha, phone);
        // The wrong code is always different from the real one: "1111" if the real code is "0000",
        // otherwise "0000".
        String wrong = StubServer.smsCode(phone).equals("0000") ? "1111" : "0000";
        type(submitCode, R.id.sms_code, wrong);
        click(submitCode, R.id.next);
        waitToast("验证码错误");
        // On a wrong code, the code screen stays open.
        assertFalse(submitCode.isFinishing());
    }
}
