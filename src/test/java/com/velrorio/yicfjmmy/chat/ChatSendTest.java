/*
 * Sends each kind of message from a chat to member 10004 and checks the stored row, its final
 * status, the copy on the relay and the row shown. Text messages are also checked against their
 * /chat_msg/add reports. The helpers stored, last, waitSent and delivered read the conversation,
 * its newest message, the wait for a final status and the relay copy matching a msgId. The test
 * supplies what the host lacks: a downloaded sticker pack, mounted storage with free space, a
 * recording file, and a location result passed back by hand. The last test puts account 10002 in
 * the paid model with no free chats and checks that the message is kept as failed and the dialog
 * opens MemberCenterActivity.
 */
package com.velrorio.yicfjmmy.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.ChatActivity;
import com.velrorio.yicfjmmy.activity.ShareLocationActivity;
import com.velrorio.yicfjmmy.activity.StickerPackDetailActivity;
import com.velrorio.yicfjmmy.db.manager.ConversationSqlManager;
import com.velrorio.yicfjmmy.db.manager.IMessageSqlManager;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.model.StickerPacks;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.net.StickerPacksRequest;
import com.velrorio.yicfjmmy.utils.FileAccessorUtils;
import com.yuntongxun.ecsdk.ECMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Sending from ChatActivity as member 10001 to 10004, who reads the relay. */
public class ChatSendTest extends ChatTestCase {

    private static final int PEER = 10004;

    private static List<IMessage> stored() {
        long conv = ConversationSqlManager.queryConversationIdForBySessionId(String.valueOf(PEER));
        List<IMessage> list = IMessageSqlManager.queryIMessageList(conv, 100, System.currentTimeMillis() + 1000);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Only m's msgId is used. The status is re-read from the table on each poll.
     */
    private static void waitSent(IMessage m) {
        waitUntil(() -> IMessageSqlManager.queryIMessageByMsgId(m.msgId).status != ECMessage.MessageStatus.SENDING.ordinal());
    }

    /**
     * Fails with an index error when the conversation holds no messages.
     */
    private static IMessage last() {
        List<IMessage> list = stored();
        return list.get(list.size() - 1);
    }

    /**
     * Throws instead of returning null, so a missing delivery fails with the msgId in the message.
     */
    private static JsonObject delivered(String msgId) {
        for (JsonObject m : inboxFrom(PEER, 10001)) {
            if (m.get("msgId").getAsString().equals(msgId)) {
                return m;
            }
        }
        throw new AssertionError("not on the relay: " + msgId);
    }

    /** The row of the last message, as shown: its texts and whether the failed mark shows. */
    private static View lastRow(Activity chat) {
        RecyclerView list = rows(chat);
        // The last adapter position is the newest message row.
        return row(list, list.getAdapter().getItemCount() - 1);
    }

    @Test
    public void textMessagesAreStoredShownDeliveredAndReported() {
        loginWithIm("13800000001");
        ChatActivity chat = openChat(PEER, "陈静");
        int reports = StubServer.sent("/chat_msg/add").size();
        EditText input = chat.findViewById(R.id.message_content);
        // Two sends check that the input is cleared and that one report is made per message.
        for (String text : new String[]{"你好", "周末有空吗"}) {
            input.setText(text);
            chat.findViewById(R.id.send_message).performClick();
            // Read straight after the click, before any wait, so the message must already be in
            // the table when performClick returns.
            IMessage m = last();
            assertEquals(text, m.content);
            waitSent(m);
            assertEquals(ECMessage.MessageStatus.SUCCESS.ordinal(), IMessageSqlManager.queryIMessageByMsgId(m.msgId).status);
            assertEquals(text, delivered(m.msgId).get("text").getAsString());
            runFor(100);
            View row = lastRow(chat);
            assertTrue(texts(row).contains(text));
            assertEquals(View.GONE, row.findViewById(R.id.send_failed).getVisibility());
        }
        assertEquals("", input.getText().toString());
        // One report per message. The last report names the peer and has msg_type "0" for text.
        assertEquals(reports + 2, StubServer.sent("/chat_msg/add").size());
        assertEquals(String.valueOf(PEER), lastSent("/chat_msg/add").get("uid"));
        assertEquals("0", lastSent("/chat_msg/add").get("msg_type"));
    }

    @Test
    public void aStickerFromADownloadedPackIsSent() {
        loginWithIm("13800000001");
        List<StickerPacks> packs = new ArrayList<>();
        new StickerPacksRequest() {
            @Override
            public void onPostExecute(List<StickerPacks> result) {
                // Packs are collected from the callback, and an error fails the test from there.
                packs.addAll(result);
            }

            @Override
            public void onErrorExecute(String error) {
                throw new AssertionError(error);
            }
        }.request(1, 15, 0);
        waitUntil(() -> !packs.isEmpty());
        // The second pack is used, so the stub must return at least two.
        StickerPacks pack = packs.get(1);
        Intent detailIntent = new Intent(AppManager.getContext(), StickerPackDetailActivity.class);
        detailIntent.putExtra("sticker_packs", pack);
        StickerPackDetailActivity detail = start(StickerPackDetailActivity.class, detailIntent);
        detail.findViewById(R.id.download).performClick();
        String done = detail.getString(R.string.already_download);
        // The download is finished once the button's text contains already_download.
        waitUntil(() -> texts(detail.findViewById(R.id.download)).contains(done));

        ChatActivity chat = openChat(PEER, "陈静");
        chat.findViewById(R.id.send_emojicon).performClick();
        runFor(300);
        ViewPager pager = chat.findViewById(R.id.viewpager);
        assertTrue(pager.getAdapter().getCount() >= 1);
        RecyclerView grid = null;
        // The first page whose grid has an adapter with items is used, since pages can be empty.
        for (int i = 0; i < pager.getChildCount() && grid == null; i++) {
            RecyclerView candidate = pager.getChildAt(i).findViewById(R.id.recyclerview);
            if (candidate.getAdapter() != null && candidate.getAdapter().getItemCount() > 0) {
                grid = candidate;
            }
        }
        assertNotNull(grid);
        // The grid is measured and laid out at 1080x800 by hand so that view holders exist to
        // click.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 800);
        runFor(300);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        IMessage m = last();
        // Type 4 is the sticker type.
        assertEquals(4, m.msgType);
        waitSent(m);
        JsonObject relayed = delivered(m.msgId);
        // userData carries the sticker marker, and the text JSON carries the same stickerId as the
        // stored message.
        assertTrue(relayed.get("userData").getAsString().contains("msgType://Sticker"));
        assertTrue(relayed.get("text").getAsString().contains("\"stickerId\":\"" + m.stickerId + "\""));
    }

    @Test
    public void aVoiceClipIsRecordedOnHoldAndSentOnRelease() throws Exception {
        loginWithIm("13800000001");
        // The host's storage: mounted, with room (Robolectric reports none by default).
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Registers 100000 blocks for the app's default path, 50000 of them free and available, so
        // the space checks before recording pass.
        ShadowStatFs.registerStats(FileAccessorUtils.getDefaultPathName(), 100000, 50000, 50000);
        ChatActivity chat = openChat(PEER, "陈静");
        chat.findViewById(R.id.send_voice).performClick();
        runFor(200);
        View hold = chat.findViewById(R.id.hold_speak);
        // After the voice button is pressed, the hold-to-talk layout must be visible.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.voice_recor_lay).getVisibility());
        runFor(400);
        // Pressing starts the recording. The recorder's path is then read from the private field
        // mVoiceFilePath by reflection.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The host's microphone: the recorder's output file gets the AMR header and some frames.
        java.lang.reflect.Field path = ChatActivity.class.getDeclaredField("mVoiceFilePath");
        path.setAccessible(true);
        String file = (String) path.get(chat);
        // An AMR header followed by 320 zero bytes is written to that path, so a non-empty file
        // exists when the clip is sent.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            out.write(new byte[320]);
        }
        TextView time = chat.findViewById(R.id.recording_time);
        // The recording runs at least two timer ticks (the host's timer may run on to the one-minute stop).
        waitUntil(() -> !time.getText().toString().matches(" ?0:0[01]|.*" + chat.getString(R.string.voice_init_time) + ".*"));
        // The finger is lifted only when the newest stored message is not yet a voice clip, so an
        // already finished recording gets no second release.
        if (stored().isEmpty() || last().msgType != 2) {
            hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        IMessage m = last();
        assertEquals(2, m.msgType);
        // At least two seconds, matching the ticks waited for above.
        assertTrue(m.duration >= 2);
        waitSent(m);
        JsonObject relayed = delivered(m.msgId);
        assertEquals("VOICE", relayed.get("type").getAsString());
        // The relay's duration must equal the stored duration written as a string.
        assertEquals(String.valueOf(m.duration), relayed.get("duration").getAsString());
    }

    @Test
    public void aLocationPickedOnTheMapScreenIsSent() {
        loginWithIm("13800000001");
        ChatActivity chat = openChat(PEER, "陈静");
        chat.findViewById(R.id.send_location).performClick();
        // The map screen is started for a result, and that result is copied back to the chat by
        // hand below.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        ShareLocationActivity share = start(ShareLocationActivity.class, pick);
        ListView pois = share.findViewById(R.id.poi_list);
        waitUntil(() -> pois.getAdapter().getCount() > 0);
        // Clicks the first point of interest, passing a view freshly built for position 0.
        pois.performItemClick(pois.getAdapter().getView(0, null, pois), 0, 0);
        Intent result = shadowOf(share).getResultIntent();
        shadowOf(chat).receiveResult(pick, shadowOf(share).getResultCode(), result);
        IMessage m = last();
        assertEquals(3, m.msgType);
        // The address from the result becomes the message's address, which must also appear in the
        // relay text and in the row.
        assertEquals(result.getStringExtra("address"), m.address);
        waitSent(m);
        JsonObject relayed = delivered(m.msgId);
        assertTrue(relayed.get("userData").getAsString().contains("msgType://Location"));
        assertTrue(relayed.get("text").getAsString().contains(m.address));
        runFor(100);
        assertTrue(texts(lastRow(chat)).contains(m.address));
    }

    @Test
    public void aNonMemberWithoutFreeChatsGetsTheMemberDialogAndTheMessageIsKeptUnsent() {
        loginWithIm("13800000002");
        // The account in the paid model, its free chats used up.
        AppManager.getClientUser().appModel = 1;
        AppManager.getClientUser().freeNum = 0;
        // A baseline: an unchanged inbox after 1500 ms shows that nothing was relayed.
        int before = inboxFrom(PEER, 10002).size();
        ChatActivity chat = openChat(PEER, "陈静");
        ((EditText) chat.findViewById(R.id.message_content)).setText("在吗");
        chat.findViewById(R.id.send_message).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(chat.getString(R.string.chat_open_member_tips_tp_frmale),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        IMessage m = last();
        assertEquals("在吗", m.content);
        // The message is stored as FAILED at once rather than as SENDING.
        assertEquals(ECMessage.MessageStatus.FAILED.ordinal(), m.status);
        runFor(1500);
        assertEquals(before, inboxFrom(PEER, 10002).size());
        // The failed mark on its row offers a later resend.
        assertEquals(View.VISIBLE, lastRow(chat).findViewById(R.id.send_failed).getVisibility());
        // The positive button must lead to MemberCenterActivity being started.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(100);
        nextStartedOf(com.velrorio.yicfjmmy.activity.MemberCenterActivity.class);
    }
}
