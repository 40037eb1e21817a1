/*
 * Covers the voice call screen from both ends. A call placed from the chat menu by a member with
 * 10 beans shows a no-balance tip, then a beans dialog in the chat; one placed by another account
 * gets a membership dialog. A call push through NotificationService opens the screen as an
 * incoming call, but no second screen opens while that call is on. callFromChat returns the intent
 * that the chat started for a result; the tests start it themselves and later hand the result
 * back. AppManager.isInCall must be cleared once the screen is destroyed.
 */
package com.velrorio.yicfjmmy.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.ChatActivity;
import com.velrorio.yicfjmmy.activity.VoipVoiceCallActivity;
import com.velrorio.yicfjmmy.db.manager.IMessageSqlManager;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.service.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/** The voice call screen, from the chat menu and from an incoming call push. */
public class VoiceCallTest extends ChatTestCase {

    /**
     * Clicks the call menu item and returns the intent started for a result, after checking that
     * it names the call screen.
     */
    private static Intent callFromChat(ChatActivity chat) {
        shadowOf(chat).clickMenuItem(R.id.voip_voice_call);
        Intent call = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(VoipVoiceCallActivity.class.getName(), call.getComponent().getClassName());
        return call;
    }

    @Test
    public void aCallIsRecordedInTheChatAndAMemberWithoutBeansGetsNoBalance() {
        login("13800000001", "123456");
        // Sets the logged-in user's beans to 10 in memory before the chat opens.
        AppManager.getClientUser().beansCoinNum = 10;
        ChatActivity chat = openChat(10004, "陈静");
        Intent call = callFromChat(chat);
        // The chat stores a call record before the screen opens and passes its id as msg_id; the
        // record has msgType 6 and is the chat's only row.
        IMessage record = IMessageSqlManager.queryIMessageByMsgId(call.getStringExtra("msg_id"));
        assertEquals(6, record.msgType);
        assertEquals(1, rows(chat).getAdapter().getItemCount());

        VoipVoiceCallActivity screen = start(VoipVoiceCallActivity.class, call);
        TextView tips = screen.findViewById(R.id.call_tips);
        String noBalance = screen.getString(R.string.no_balance);
        // The tip is set after the screen starts, so the test waits for it rather than reading it
        // at once.
        waitUntil(() -> noBalance.equals(tips.getText().toString()));
        // The screen sets RESULT_OK and finishes after a delay, so 1500 ms of clock is run before
        // checking that it is finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        runFor(1500);
        assertTrue(screen.isFinishing());
        // Hands the result back to the chat as Android would; the chat must answer with a dialog
        // that includes the beans count view.
        shadowOf(chat).receiveResult(call, Activity.RESULT_OK, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.beans_coin_num));
    }

    @Test
    public void aNonMemberCallingGetsTheMemberDialog() {
        login("13800000002", "123456");
        ChatActivity chat = openChat(10001, "李明");
        VoipVoiceCallActivity screen = start(VoipVoiceCallActivity.class, callFromChat(chat));
        // The dialog appears some time after the screen starts, so the wait checks that the latest
        // dialog is an AlertDialog and is showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.chat_open_member_tips_tp_frmale),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button must start the member center once the click's queued work has run
        // for 100 ms.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(100);
        nextStartedOf(com.velrorio.yicfjmmy.activity.MemberCenterActivity.class);
    }

    /**
     * Builds the NotificationService intent for a push with msgType 6 from the given uid, with
     * is_show_notification set.
     */
    private static Intent callPush(int from) {
        JsonObject sender = new JsonObject();
        sender.addProperty("uid", from);
        sender.addProperty("nickname", "陈静");
        sender.addProperty("sex", 0);
        JsonObject msg = new JsonObject();
        msg.addProperty("msgId", UUID.randomUUID().toString());
        msg.addProperty("sender", String.valueOf(from));
        msg.addProperty("msgType", 6);
        msg.addProperty("serverTime", System.currentTimeMillis());
        msg.add("sendUser", sender);
        return new Intent(RuntimeEnvironment.getApplication(), NotificationService.class)
                .putExtra("custom_push_msg", msg.toString()).putExtra("is_show_notification", true);
    }

    @Test
    public void anIncomingCallPushOpensTheCallScreenUnlessACallIsOn() {
        login("13800000001", "123456");
        // Start id 1 is used for the first push and 2 for the second.
        Robolectric.buildService(NotificationService.class, callPush(10004)).create().startCommand(0, 1);
        Intent incoming = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VoipVoiceCallActivity.class.getName(), incoming.getComponent().getClassName());
        // The default here is true, so the check passes only if the extra is present and false.
        assertFalse(incoming.getBooleanExtra("extra_outgoing_call", true));
        ActivityController<VoipVoiceCallActivity> call = Robolectric.buildActivity(VoipVoiceCallActivity.class, incoming).setup();
        assertEquals(call.get().getString(R.string.we_invited_you_to_a_voice_chat),
                text(call.get(), R.id.call_tips));

        // A second call while this one is on does not open another screen.
        Robolectric.buildService(NotificationService.class, callPush(10006)).create().startCommand(0, 2);
        // With the first call screen set up, the second push must start no activity at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Tearing the screen down through pause, stop and destroy must clear AppManager.isInCall.
        call.pause().stop().destroy();
        assertFalse(AppManager.isInCall);
    }
}
