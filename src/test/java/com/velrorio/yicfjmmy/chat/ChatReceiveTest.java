/*
 * Checks messages sent by other accounts. relaySend puts a message on the relay for member 10001,
 * and the app stores it, shows it, or counts it as unread. Small helpers read back the local
 * tables (stored, conversation) and the notifications posted through Robolectric's shadow. The
 * first test compares an open chat with a closed one that raises a notification. The second
 * uploads a picture and a voice clip to the relay and waits for the local copies. The third queues
 * messages, including a repeated msgId, before the main screen opens, then checks the offline
 * fetch, the unread badge, opening a chat and deleting a conversation.
 */
package com.velrorio.yicfjmmy.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.ChatActivity;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.db.manager.ConversationSqlManager;
import com.velrorio.yicfjmmy.db.manager.IMessageSqlManager;
import com.velrorio.yicfjmmy.im.model.Conversation;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.manager.AppManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Messages from other accounts, through the relay while logged in and through the offline queue at start. */
public class ChatReceiveTest extends ChatTestCase {

    /**
     * Same lookup as in the other chat tests: up to 100 messages, time-bounded one second past
     * now. Null becomes an empty list.
     */
    private static List<IMessage> stored(int peer) {
        long conv = ConversationSqlManager.queryConversationIdForBySessionId(String.valueOf(peer));
        List<IMessage> list = IMessageSqlManager.queryIMessageList(conv, 100, System.currentTimeMillis() + 1000);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * A linear scan by session id that returns null when nothing matches. The deletion check
     * relies on that null.
     */
    private static Conversation conversation(int peer) {
        List<Conversation> all = ConversationSqlManager.getAllConversation();
        for (Conversation c : all == null ? Collections.<Conversation>emptyList() : all) {
            if (c.sessionId.equals(String.valueOf(peer))) {
                return c;
            }
        }
        return null;
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) AppManager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Counts every notification posted so far, so callers compare against a baseline or cancel all
     * first.
     */
    private static int notifications() {
        NotificationManager nm = (NotificationManager) AppManager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().size();
    }

    /** A file put on the relay by the other account's client (POST /im/file), its url. */
    private static String relayUpload(String name, byte[] bytes) throws Exception {
        // Posts the raw bytes to the relay's file endpoint with the name in the query. The "url"
        // field of the JSON reply becomes the remoteUrl of a message.
        HttpURLConnection c = (HttpURLConnection) new URL("http://im.example/im/file?name=" + name).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(bytes);
        }
        String reply = new String(c.getInputStream().readAllBytes(), "UTF-8");
        return com.google.gson.JsonParser.parseString(reply).getAsJsonObject().get("url").getAsString();
    }

    @Test
    public void messagesShowInTheOpenChatAndOtherwiseCountAsUnreadWithANotification() {
        loginWithIm("13800000001");
        Intent intent = new Intent(AppManager.getContext(), ChatActivity.class)
                .putExtra("user_id", 10004).putExtra("nickname", "陈静").putExtra("face_url", "");
        // A controller is kept so the chat can later be paused, stopped and destroyed.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity chat = controller.get();
        // A baseline, so notifications from earlier activity are not counted.
        int shown = notifications();
        relaySend(10004, 10001, "TXT", "今晚吃什么", null, null);
        relaySend(10004, 10001, "TXT", "火锅？", null, null);
        waitUntil(() -> stored(10004).size() == 2);
        runFor(200);
        List<String> onScreen = texts(rows(chat));
        assertTrue(onScreen.toString(), onScreen.contains("今晚吃什么") && onScreen.contains("火锅？"));
        // While the chat is open, arriving messages count as read: no unread count and no new
        // notification.
        assertEquals(0, conversation(10004).unreadCount);
        assertEquals(shown, notifications());

        // Once the chat is destroyed, the next message must become unread. cancelAll clears
        // earlier notifications so that exactly one is expected.
        controller.pause().stop().destroy();
        notificationManager().cancelAll();
        relaySend(10004, 10001, "TXT", "人呢", null, null);
        waitUntil(() -> stored(10004).size() == 3);
        runFor(200);
        Conversation c = conversation(10004);
        assertEquals(1, c.unreadCount);
        assertEquals("人呢", c.content);
        assertEquals(1, notifications());

        // Tapping the notification opens the main screen on the message tab.
        NotificationManager nm = (NotificationManager) AppManager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // The last notification in the list is the one just posted for "人呢".
        tapNotification(all.get(all.size() - 1));
        Intent opened = nextStartedOf(MainActivity.class);
        // The default 0 makes the check fail if the extra is missing.
        assertEquals(2, opened.getIntExtra("current_tab", 0));
    }

    @Test
    public void picturesAndVoiceClipsAreDownloadedToLocalFiles() throws Exception {
        loginWithIm("13800000001");
        // Twelve bytes, the length the download wait below expects for the picture.
        byte[] png = new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3, 4};
        // Sixteen ASCII bytes, the length expected for the clip.
        byte[] amr = "#!AMR\n0123456789".getBytes("US-ASCII");
        Map<String, String> image = new HashMap<>();
        image.put("remoteUrl", relayUpload("pic.png", png));
        image.put("fileName", "pic.png");
        image.put("length", String.valueOf(png.length));
        // The picture's info JSON gives img_w "64", which must reach the stored imgW.
        image.put("userData.imageInfo", "{\"img_w\":\"64\",\"img_h\":\"48\",\"thumbnail\":\"\",\"is_gif\":\"0\"}");
        relaySend(10006, 10001, "IMAGE", "", null, image);
        Map<String, String> voice = new HashMap<>();
        voice.put("remoteUrl", relayUpload("clip.amr", amr));
        voice.put("fileName", "clip.amr");
        voice.put("duration", "3");
        voice.put("length", String.valueOf(amr.length));
        voice.put("userData.voiceIndo", "{\"duration\":\"3\",\"fileSize\":\"" + amr.length + "\"}");
        relaySend(10006, 10001, "VOICE", "", null, voice);
        waitUntil(() -> stored(10006).size() == 2);
        List<IMessage> got = stored(10006);
        // The two messages can be stored in either order, so they are told apart by msgType: 1 for
        // the picture, 2 for the voice clip.
        IMessage picture = got.get(0).msgType == 1 ? got.get(0) : got.get(1);
        IMessage clip = got.get(0).msgType == 2 ? got.get(0) : got.get(1);
        assertEquals(1, picture.msgType);
        assertEquals(64, picture.imgW);
        assertEquals(2, clip.msgType);
        assertEquals(3, clip.duration);
        // Downloads run asynchronously. Waiting until the files reach 12 and 16 bytes ensures they
        // are complete before their contents are compared.
        waitUntil(() -> new File(picture.localPath).length() == 12 && new File(clip.localPath).length() == 16);
        assertArrayEquals(png, Files.readAllBytes(new File(picture.localPath).toPath()));
        assertArrayEquals(amr, Files.readAllBytes(new File(clip.localPath).toPath()));
    }

    @Test
    public void theMainScreenFetchesWhatTheRelayHeldOnceAndListsTheConversations() {
        login("13800000001", "123456");
        // drainRelay empties 10001's queue first, so only the messages sent below are waiting.
        drainRelay(10001);
        int asked = StubServer.sent("/user_msg/get_offline_msg").size();
        relaySend(10004, 10001, "TXT", "早上好", null, null);
        Map<String, String> again = new HashMap<>();
        // relaySend returns the message id, and sending again with that msgId repeats the message.
        // The count of 2 for 10004 below shows the repeat is stored only once.
        String id = relaySend(10004, 10001, "TXT", "在忙吗", null, null);
        again.put("msgId", id);
        relaySend(10004, 10001, "TXT", "在忙吗", null, again);
        relaySend(10006, 10001, "TXT", "你好呀", null, null);

        Intent intent = new Intent(AppManager.getContext(), MainActivity.class).putExtra("current_tab", 2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        // Waits for a new offline fetch request and for 10006's message to be stored.
        waitUntil(() -> StubServer.sent("/user_msg/get_offline_msg").size() > asked && stored(10006).size() == 1);
        runFor(300);
        assertEquals(2, stored(10004).size());
        TextView badge = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2)
                .findViewById(R.id.unread_message_num);
        main.notifyUnReadChanged();
        // Three unread messages: two from 10004 and one from 10006, with the repeated message not
        // counted.
        assertEquals("3", badge.getText().toString());

        RecyclerView list = rows(main);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        // Row order is not fixed, so 10004's row is found by its nickname.
        View row10004 = texts(first).contains("陈静") ? first : second;
        View row10006 = row10004 == first ? second : first;
        // The row shows the latest text and the unread count "2".
        assertTrue(texts(row10004).toString(), texts(row10004).contains("在忙吗") && texts(row10004).contains("2"));
        assertTrue(texts(row10006).contains("你好呀"));

        // Opening the chat clears its unread count, and the badge follows.
        row10004.performClick();
        Intent chatIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(10004, chatIntent.getIntExtra("user_id", 0));
        // The main screen is paused while the chat runs and resumed afterwards, so it re-reads the
        // unread counts. Three minus 10004's two leaves "1".
        controller.pause();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup();
        assertEquals(0, conversation(10004).unreadCount);
        chat.pause().stop().destroy();
        controller.resume();
        runFor(200);
        assertEquals("1", badge.getText().toString());

        // A long press deletes a conversation.
        list = rows(main);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Picks the row of 10006, whose message was "你好呀".
        row = texts(row).contains("你好呀") ? row : list.findViewHolderForAdapterPosition(1).itemView;
        row.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the long-press menu deletes the conversation.
        shadowOf(menu.getListView()).performItemClick(0);
        runFor(200);
        assertEquals(null, conversation(10006));
        assertEquals(1, rows(main).getAdapter().getItemCount());
        // With 10004 read and 10006 deleted, nothing is unread and the badge is hidden.
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }
}
