/*
 * Drives the ID card upload end to end against the stub server: a logged-in user opens the upload
 * screen from personal tab 3, a submit without a photo is refused with a toast, and then a gallery
 * result carrying a small cached file is submitted. The test checks that the stored object holds
 * the file's bytes and that the server record sets idCardStatus to 1. It also checks that, once
 * the upload screen finishes, the personal tab hides its entry view and shows the under-review
 * text.
 */
package com.velrorio.yicfjmmy.money;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.activity.UploadIdCardActivity;
import com.velrorio.yicfjmmy.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import stubserver.StubServer;

/** ID card from the personal tab: photo, upload to the storage, server record, status shown. */
public class IdCardTest extends AppTestCase {

    @Test
    public void anUploadedIdCardPhotoPutsTheAccountUnderReview() throws Exception {
        User user = register("认证测试", 1);
        // as when the app starts with this login saved: it fetches its storage token
        MyApplication.getInstance().initOSSService();
        // The test goes on only once the storage client field is set, rather than after a fixed
        // delay.
        waitUntil(() -> MyApplication.getInstance().oss != null);
        Intent home = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("current_tab", 3);
        MainActivity main = start(MainActivity.class, home);
        runFor(300);
        main.findViewById(R.id.id_card_lay).performClick();
        UploadIdCardActivity upload = next(main, UploadIdCardActivity.class);

        // no photo yet: nothing is sent
        int sent = StubServer.sent("/user/upload_id_card").size();
        upload.findViewById(R.id.submit).performClick();
        runFor(100);
        assertEquals(upload.getString(R.string.id_card_select_tips), lastToast());

        // a photo picked from the gallery (the camera route needs MediaStore, which the host lacks)
        upload.findViewById(R.id.id_card_img).performClick();
        pick(1);
        // The intent the screen started for a result is checked here and is also passed to
        // receiveResult, which pairs the result with that request.
        Intent gallery = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "id_card.jpg");
        byte[] bytes = "id card photo".getBytes("UTF-8");
        Files.write(photo.toPath(), bytes);
        shadowOf(upload).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        upload.findViewById(R.id.submit).performClick();
        // Waiting for exactly sent + 1 records, measured from the count taken earlier, ignores any
        // requests the stub had already recorded.
        waitUntil(() -> StubServer.sent("/user/upload_id_card").size() == sent + 1);
        Map<String, String> record = StubServer.sent("/user/upload_id_card").get(sent);
        // The record's url names the uploaded object, and that object's bytes must equal the bytes
        // written to the file.
        assertArrayEquals(bytes, StubServer.object(record.get("url")));
        waitUntil(upload::isFinishing);
        assertEquals(1, StubServer.user(user.uid).get("idCardStatus").getAsInt());
        TextView status = main.findViewById(R.id.id_card_success_text);
        assertEquals(main.getString(R.string.authenticate_in), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.id_card_personal_enter).getVisibility());
    }
}
