package com.velrorio.yicfjmmy.money;

import static com.velrorio.yicfjmmy.AppTestCase.login;
import static com.velrorio.yicfjmmy.AppTestCase.waitUntil;

import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.RegisterRequest;

import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/** Fresh accounts (so payments and stickers never touch the seed users) and small UI steps. */
final class Accounts {

    private Accounts() {
    }

    /** Registers a new user through the SMS service and the app's RegisterRequest, then logs in. */
    static User fresh(String nickname) {
        String phone = "139" + String.format("%08d", System.nanoTime() % 100_000_000L);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://sms.example/sms/send").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(("zone=86&phone=" + phone).getBytes(StandardCharsets.UTF_8));
            }
            c.getResponseCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        final Object[] done = new Object[1];
        new RegisterRequest() {
            @Override
            public void onPostExecute(User user) {
                done[0] = user;
            }

            @Override
            public void onErrorExecute(String error) {
                done[0] = error;
            }
        }.request(nickname, "123456", "", phone, StubServer.smsCode(phone), 1);
        waitUntil(() -> done[0] != null);
        if (!(done[0] instanceof User)) {
            throw new AssertionError("register failed: " + done[0]);
        }
        return login(phone, "123456");
    }

    /** Picks an entry of the list dialog shown last (e.g. the pay channel). */
    static void pick(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
    }
}
