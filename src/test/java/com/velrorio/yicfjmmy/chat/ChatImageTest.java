/*
 * Sends three pictures from a chat as member 10001 to 10004: a PNG and a GIF picked from the
 * album, and a JPEG taken with the camera. Each picture is followed through the local message
 * table, the relay inbox, the uploaded file store, the chat's rows and the /chat_msg/add reports.
 * HostGallery answers media provider queries with the paths in its static PICTURES list, which the
 * test fills before registering the provider. Robolectric does not pass results between
 * activities, so each chooser's result is handed back to the chat with receiveResult. The counts
 * taken before sending, before and reports, limit the checks to this test's messages.
 */
package com.velrorio.yicfjmmy.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.ChatActivity;
import com.velrorio.yicfjmmy.activity.PhotoChoserActivity;
import com.velrorio.yicfjmmy.activity.SendPhotoPreviewActivity;
import com.velrorio.yicfjmmy.db.manager.ConversationSqlManager;
import com.velrorio.yicfjmmy.db.manager.IMessageSqlManager;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.HostMediaStore;
import com.yuntongxun.ecsdk.ECMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** Pictures sent from ChatActivity as member 10001 to 10004, who reads the relay. */
public class ChatImageTest extends ChatTestCase {

    private static final int PEER = 10004;

    /** The device's gallery: the host's media provider, listing the given pictures. */
    public static class HostGallery extends HostMediaStore {
        /**
         * The list is static and shared by every query. The test clears and refills it before
         * registering the provider, so paths from earlier runs do not carry over.
         */
        static final List<String> PICTURES = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Selection and sort order are ignored, so every query returns all pictures in list
            // order. addRow needs one value per projected column, so only single-column
            // projections can be answered.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : PICTURES) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }
    }

    /**
     * Finds PEER's conversation by session id and reads up to 100 of its messages, with a time
     * bound one second past now so that messages stored just now are included. A null result
     * becomes an empty list, so size comparisons work before any message exists.
     */
    private static List<IMessage> stored() {
        long conv = ConversationSqlManager.queryConversationIdForBySessionId(String.valueOf(PEER));
        List<IMessage> list = IMessageSqlManager.queryIMessageList(conv, 100, System.currentTimeMillis() + 1000);
        return list == null ? new ArrayList<>() : list;
    }

    @Test
    public void picturesFromTheAlbumAndTheCameraAreStoredShownDeliveredAndReported() throws Exception {
        loginWithIm("13800000001");
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        File gif = new File(dcim, "anim.gif");
        // A real 30x20 GIF is written to disk, so the album holds one gif file and one PNG.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "gif", gif);
        HostGallery.PICTURES.clear();
        HostGallery.PICTURES.add(picture(new File(dcim, "photo.png"), Bitmap.CompressFormat.PNG, 0xff3366cc).getPath());
        HostGallery.PICTURES.add(gif.getPath());
        // The provider is registered only after PICTURES is filled, because the chooser queries it
        // when it opens.
        Robolectric.setupContentProvider(HostGallery.class, MediaStore.AUTHORITY);
        ChatActivity chat = openChat(PEER, "陈静");
        int before = stored().size();
        int reports = StubServer.sent("/chat_msg/add").size();

        // The album: both pictures ticked, then done.
        chat.findViewById(R.id.send_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        PhotoChoserActivity choser = start(PhotoChoserActivity.class, pick.intent);
        RecyclerView grid = choser.findViewById(R.id.recyclerview);
        // The grid holds one item more than the gallery, and only positions 1 and 2 are ticked
        // below.
        waitUntil(() -> grid.getAdapter().getItemCount() == 3);
        // The grid needs a layout pass before findViewHolderForAdapterPosition returns holders.
        layout(grid);
        for (int i = 1; i <= 2; i++) {
            grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.select_photo).performClick();
        }
        shadowOf(choser).clickMenuItem(R.id.done);
        shadowOf(chat).receiveResult(pick.intent, shadowOf(choser).getResultCode(), shadowOf(choser).getResultIntent());
        // Both album pictures must be stored before the camera step, so the later total of three
        // is unambiguous.
        waitUntil(() -> stored().size() == before + 2);

        // The camera: a photo taken, previewed, sent.
        chat.findViewById(R.id.send_camera_img).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A JPEG is written to the file behind the output uri the chat gave the camera. That uri
        // is the camera's only output.
        picture(HostMediaStore.file(output), Bitmap.CompressFormat.JPEG, 0xff3366cc);
        // The result intent is empty because the photo is already at the output uri.
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // The camera result opens the preview screen. The photo is stored only after send is
        // pressed there.
        ShadowActivity.IntentForResult preview = shadowOf(chat).getNextStartedActivityForResult();
        SendPhotoPreviewActivity previewScreen = start(SendPhotoPreviewActivity.class, preview.intent);
        shadowOf(previewScreen).clickMenuItem(R.id.send);
        shadowOf(chat).receiveResult(preview.intent, shadowOf(previewScreen).getResultCode(), shadowOf(previewScreen).getResultIntent());
        waitUntil(() -> stored().size() == before + 3);

        // These are the three rows this test added.
        List<IMessage> sent = stored().subList(before, before + 3);
        int gifs = 0;
        for (IMessage m : sent) {
            assertEquals(1, m.msgType);
            // Sending runs asynchronously: wait until the status leaves SENDING, then require
            // SUCCESS.
            waitUntil(() -> IMessageSqlManager.queryIMessageByMsgId(m.msgId).status != ECMessage.MessageStatus.SENDING.ordinal());
            assertEquals(ECMessage.MessageStatus.SUCCESS.ordinal(), IMessageSqlManager.queryIMessageByMsgId(m.msgId).status);
            JsonObject relayed = null;
            // Scans 10004's inbox of messages from 10001 for this msgId. If no message matches,
            // relayed stays null and the next check fails.
            for (JsonObject o : inboxFrom(PEER, 10001)) {
                if (o.get("msgId").getAsString().equals(m.msgId)) {
                    relayed = o;
                }
            }
            assertEquals("IMAGE", relayed.get("type").getAsString());
            String url = relayed.get("remoteUrl").getAsString();
            assertTrue(url, url.startsWith("http://im.example/im/file/"));
            // The file stored under "im/" plus the file part of the url must match the local
            // picture byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(m.localPath).toPath()),
                    StubServer.object("im/" + url.substring("http://im.example/im/file/".length())));
            // userData carries is_gif as "1" or "0", matching the stored flag. The running sum
            // must come to exactly one gif among the three pictures.
            assertTrue(relayed.get("userData").getAsString().contains("\"is_gif\":\"" + (m.isGif ? 1 : 0) + "\""));
            gifs += m.isGif ? 1 : 0;
        }
        assertEquals(1, gifs);

        // Gives the chat list time to refresh before its rows are read.
        runFor(100);
        RecyclerView list = rows(chat);
        int count = list.getAdapter().getItemCount();
        // The last three rows are this test's pictures. Each must show its image and hide the
        // failed mark.
        for (int i = count - 3; i < count; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(View.VISIBLE, row.findViewById(R.id.image_content).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.send_failed).getVisibility());
        }
        // Reports can arrive after delivery, so wait for three new ones. Each must name the peer
        // and msg_type "1".
        waitUntil(() -> StubServer.sent("/chat_msg/add").size() == reports + 3);
        for (Map<String, String> report : StubServer.sent("/chat_msg/add").subList(reports, reports + 3)) {
            assertEquals(String.valueOf(PEER), report.get("uid"));
            assertEquals("1", report.get("msg_type"));
        }
    }
}
