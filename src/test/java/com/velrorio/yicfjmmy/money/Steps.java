package com.velrorio.yicfjmmy.money;

import static com.velrorio.yicfjmmy.AppTestCase.login;
import static com.velrorio.yicfjmmy.AppTestCase.waitUntil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.RegisterRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/** Fresh accounts (so payments and stickers never touch the seed users) and small UI steps. */
final class Steps {

    private Steps() {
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

    /** The row view at the position of a RecyclerView, laid out as on a phone screen. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The next started service of the given class, skipping the others the app started; or null. */
    static Intent startedService(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Picks an entry of the list dialog shown last (e.g. the pay channel). */
    static void pick(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
    }
}
