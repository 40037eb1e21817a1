/*
 * Drives the signed-in user's own profile screen against the stub server and compares what it
 * shows, sends and keeps with the server's records. myProfile walks from the main screen to the
 * profile, and each test then checks the shown fields, a front-cover change, or the picture grid.
 * Camera and cropper results are faked: takePhoto and the crop steps write an image into the file
 * the app's intent named, then hand RESULT_OK back to the waiting activity. Tests share the stub
 * server and the app's client user, so request counts are read before acting and only newer
 * entries are compared.
 */
package com.velrorio.yicfjmmy.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.HostMediaStore;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.activity.MyProfileActivity;
import com.velrorio.yicfjmmy.activity.PhotoChoserActivity;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Map;

import stubserver.StubServer;

/**
 * My profile, reached from the "personal" row of the main screen's last tab.
 */
public class MyProfileTest extends AppTestCase {

    /**
     * Runs before each test, ahead of any screen the test opens.
     */
    @Before
    public void camera() {
        HostMediaStore.install();
    }

    /**
     * Package-private and static so other profile tests can reach the screen the same way. Each
     * runFor(300) lets the main screen and then the switched tab settle before their views are
     * looked up.
     */
    static MyProfileActivity myProfile() {
        MainActivity main = start(MainActivity.class, new Intent());
        runFor(300);
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // Index 3 is the fourth tab, where the personal_lay row lives.
        tabs.setCurrentTab(3);
        runFor(300);
        main.findViewById(R.id.personal_lay).performClick();
        return next(main, MyProfileActivity.class);
    }

    /**
     * Builds the expected count text from the app's own format resource, so assertions follow the
     * resource wording instead of a hard-coded string.
     */
    private static String pictureNum(Activity a, int n) {
        return String.format(a.getString(R.string.picture_num_format), n);
    }

    /** Takes the photo the camera intent asks for and hands it back as the camera app does. */
    private static void takePhoto(Activity from) {
        // Robolectric hands out started-for-result intents in order and removes each one it
        // returns, so this must run right after the action that opened the camera.
        ShadowActivity.IntentForResult camera = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app chooses where the photo goes through EXTRA_OUTPUT; the image is written there
        // before the result arrives, because the result intent carries no data.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(HostMediaStore.file(output), Bitmap.CompressFormat.JPEG, 0xff3366cc);
        // receiveResult calls the activity's onActivityResult with the request code that intent
        // was started with.
        shadowOf(from).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void myProfileShowsMyData() {
        // The same checks run for two seeded accounts, and both are expected to show the VIP tag.
        // The screen is finished at the end of each round, so the second login opens a fresh one.
        for (String phone : new String[]{"13800000001", "13800000004"}) {
            User me = login(phone, "123456");
            JsonObject stored = StubServer.user(me.uid);
            MyProfileActivity mine = myProfile();
            assertEquals(stored.get("nickname").getAsString(), text(mine, R.id.nickname));
            assertEquals(String.valueOf(me.uid), text(mine, R.id.user_id));
            assertEquals(stored.get("signature").getAsString(), text(mine, R.id.signature));
            assertEquals(stored.get("jobs").getAsString(), text(mine, R.id.job));
            assertEquals(stored.get("eduLevel").getAsString(), text(mine, R.id.edu_level));
            // The hometown is province and city joined with nothing between them.
            assertEquals(stored.get("province").getAsString() + stored.get("city").getAsString(), text(mine, R.id.hometown));
            assertEquals(stored.get("locationAddress").getAsString(), text(mine, R.id.address));
            assertEquals(View.VISIBLE, mine.findViewById(R.id.vip_tag).getVisibility());
            assertEquals(pictureNum(mine, me.pictures.size()), text(mine, R.id.picture_num));
            // the owner's grid ends with the "add" tile
            assertEquals(me.pictures.size() + 1, ((GridView) mine.findViewById(R.id.imgs_grid)).getAdapter().getCount());
            mine.finish();
        }
    }

    @Test
    public void aNewFrontCoverIsCroppedUploadedAndKept() {
        // A newly registered account, so the stored cover key goes from nothing to the uploaded
        // key.
        User me = register("封面", 0);
        MyProfileActivity mine = myProfile();

        // The first choice of the source dialog leads to the camera, which takePhoto then checks
        // by the intent's action.
        shadowOf(mine).clickMenuItem(R.id.update_front_cover_photos);
        pick(0);
        takePhoto(mine);

        // the cropper the app started: 5:4 into the file the app chose
        ShadowActivity.IntentForResult crop = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // Only the X side of the ratio is checked; the default of 0 makes a missing extra fail.
        assertEquals(5f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // UCropActivity is never run, so the cropped image is written by hand. The result carries
        // the same Uri under EXTRA_OUTPUT_URI, which is where UCrop reads the output from.
        picture(new File(cropped.getPath()), Bitmap.CompressFormat.JPEG, 0xff3366cc);
        shadowOf(mine).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));

        // The upload is asynchronous; the success toast marks the end of the whole chain before
        // the server record is read.
        waitUntil(() -> mine.getString(R.string.modify_success).equals(lastToast()));
        // After success the server's user record, the stored object and the in-memory client user
        // all hold the same non-empty key.
        String key = StubServer.user(me.uid).get("frontCover").getAsString();
        assertTrue(key.length() > 0);
        assertNotNull(StubServer.object(key));
        assertEquals(key, AppManager.getClientUser().frontCover);
    }

    @Test
    public void aFailedCropSaysSoAndUploadsNothing() {
        register("裁剪", 0);
        MyProfileActivity mine = myProfile();
        // The count is read first, so a cover upload from any earlier test is not mistaken for one
        // sent here.
        int covers = StubServer.sent("/users/front_cover").size();
        shadowOf(mine).clickMenuItem(R.id.update_front_cover_photos);
        pick(0);
        takePhoto(mine);
        ShadowActivity.IntentForResult crop = shadowOf(mine).getNextStartedActivityForResult();
        // RESULT_ERROR with an empty intent is the cropper's failure answer; no output image is
        // written.
        shadowOf(mine).receiveResult(crop.intent, UCrop.RESULT_ERROR, new Intent());
        // A fixed wait, because the expected outcome is that no request appears, so there is
        // nothing to wait for.
        runFor(500);
        assertEquals(mine.getString(R.string.img_crop_failure), lastToast());
        assertEquals(covers, StubServer.sent("/users/front_cover").size());
        assertTrue(TextUtils.isEmpty(AppManager.getClientUser().frontCover));
    }

    @Test
    public void anAddedPictureAppearsInTheGridAndALongPressDeletesIt() {
        User me = register("相册", 0);
        // no picture list at all, as a profile without pictures may come
        AppManager.getClientUser().pictures = null;
        MyProfileActivity mine = myProfile();
        GridView grid = mine.findViewById(R.id.imgs_grid);
        // With a null list, the grid still has one tile, the add tile, and the count reads 0.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(pictureNum(mine, 0), text(mine, R.id.picture_num));

        // the "add" tile opens the chooser for one picture
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals(PhotoChoserActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(1, pick.intent.getIntExtra("max_picture_sel_num", 0));
        // Robolectric does not launch started activities, so the chooser is started by hand from
        // the very intent the profile sent.
        PhotoChoserActivity chooser = start(PhotoChoserActivity.class, pick.intent);
        RecyclerView photos = chooser.findViewById(R.id.recyclerview);
        waitUntil(() -> photos.getChildCount() > 0);
        photos.getChildAt(0).performClick();
        takePhoto(chooser);
        // The chooser finishes itself after the photo; its result code and intent are forwarded by
        // hand under the request of pick.intent.
        assertTrue(chooser.isFinishing());
        shadowOf(mine).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        // Two tiles: the new picture first, then the add tile.
        waitUntil(() -> grid.getAdapter().getCount() == 2);
        assertEquals(pictureNum(mine, 1), text(mine, R.id.picture_num));
        Map<String, String> added = lastSent("/picture/add");
        String path = AppManager.getClientUser().pictures.get(0).path;
        // The request body recorded for the last picture add must contain the path the client user
        // now holds.
        assertTrue(added.get("_body").contains(path));
        assertNotNull(StubServer.object(path));
        // Checked on the server through a separate user request, not through the app's cached
        // user.
        assertEquals(1, picturesOnServer(me.uid));

        // a long press asks first, then deletes
        int id = AppManager.getClientUser().pictures.get(0).id;
        // The listener is called directly at position 0, which is the new picture, since the add
        // tile comes last.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        AlertDialog confirm = latestDialog();
        assertEquals(mine.getString(R.string.delete_picture_content_tips),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> grid.getAdapter().getCount() == 1);
        assertEquals(pictureNum(mine, 0), text(mine, R.id.picture_num));
        // The delete request names the picture by its id under "pid".
        assertEquals(String.valueOf(id), lastSent("/picture/delete").get("pid"));
        assertEquals(0, picturesOnServer(me.uid));
    }

    /** The pictures the server hands out with the user, as another user's profile shows them. */
    private static int picturesOnServer(int uid) {
        // The one-element array carries the user out of the anonymous callback; waitUntil polls
        // until it is set. A request error becomes an AssertionError raised in the callback.
        User[] out = new User[1];
        new com.velrorio.yicfjmmy.net.UserInfoRequest() {
            @Override
            public void onPostExecute(User user) {
                out[0] = user;
            }

            @Override
            public void onErrorExecute(String error) {
                throw new AssertionError(error);
            }
        }.request(uid);
        waitUntil(() -> out[0] != null);
        // A null picture list counts as 0, as for a profile without pictures.
        return out[0].pictures == null ? 0 : out[0].pictures.size();
    }
}
