/*
 * Drives the app's push entry points in-process. The main screen registers with three push
 * services, and each must report a token to users/push_token. Payloads arriving through the Getui
 * service and the MiPush receiver must be stored as messages and raise a single notification.
 * Robolectric does not run a service on startService, so runStartedService builds and starts
 * whichever service an intent names. A payload passes from its push entry to NotificationService,
 * which writes the message table and posts the notification.
 */
package com.velrorio.yicfjmmy.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.db.manager.IMessageSqlManager;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.receiver.MIPushReceiver;
import com.velrorio.yicfjmmy.service.GetuiIntentService;
import com.velrorio.yicfjmmy.service.NotificationService;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.StubServer;

/** Getui, MiPush and XG: registrations reach the main screen and the server; payloads become messages. */
public class PushTest extends ChatTestCase {

    /** Runs a started service the way Android would: created, then given its start command. */
    private static void runStartedService(Intent intent) {
        // A missing start fails with a readable message rather than a null dereference; the
        // payload wait below relies on this AssertionError.
        assertNotNull("service not started", intent);
        try {
            @SuppressWarnings("unchecked")
            Class<android.app.Service> type = (Class<android.app.Service>) Class.forName(intent.getComponent().getClassName());
            // startCommand(0, 1) passes no flags and start id 1.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Scans every recorded push_token request in order and keeps the last one for the platform, so
     * a later registration wins; null when none was sent.
     */
    private static Map<String, String> lastToken(String platform) {
        Map<String, String> found = null;
        for (Map<String, String> p : StubServer.sent("/users/push_token")) {
            if (platform.equals(p.get("platform"))) {
                found = p;
            }
        }
        return found;
    }

    @Test
    public void eachRegistrationSendsItsNewTokenFromTheMainScreen() {
        login("13800000004", "123456");
        // Counts earlier requests so that the wait needs three new ones on top of them.
        int before = StubServer.sent("/users/push_token").size();
        Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        // The main screen starts the Getui intent service, which is run here because Robolectric
        // only records the start.
        runStartedService(startedService(GetuiIntentService.class));
        waitUntil(() -> lastToken("getui") != null && lastToken("mipush") != null && lastToken("xgpush") != null
                && StubServer.sent("/users/push_token").size() >= before + 3);
        for (String platform : new String[]{"getui", "mipush", "xgpush"}) {
            String token = lastToken(platform).get("token");
            assertTrue(token.length() > 0);
            // The stub server's record for 10004 must hold the same token, under a field named
            // after the platform.
            assertEquals(token, StubServer.user(10004).get(platform).getAsString());
        }
    }

    /**
     * A random msgId makes each payload store as a new message; sendUser carries the sender's uid,
     * nickname and sex.
     */
    private static String payload(int from, String text) {
        JsonObject sender = new JsonObject();
        sender.addProperty("uid", from);
        sender.addProperty("nickname", "赵丽");
        sender.addProperty("sex", 0);
        JsonObject msg = new JsonObject();
        msg.addProperty("msgId", UUID.randomUUID().toString());
        msg.addProperty("sender", String.valueOf(from));
        msg.addProperty("msgType", 0);
        msg.addProperty("content", text);
        msg.addProperty("serverTime", System.currentTimeMillis());
        msg.add("sendUser", sender);
        return msg.toString();
    }

    @Test
    public void getuiDataAndMiPushPassThroughBecomeMessagesWithANotificationThatOpensTheApp() throws Exception {
        login("13800000001", "123456");
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notifications so the count checked below covers only this payload.
        nm.cancelAll();

        String getui = payload(10006, "个推来的消息");
        // The Getui service receives action 3, task and message ids, and the payload as UTF-8
        // bytes.
        Intent data = new Intent(app, GetuiIntentService.class).putExtra("action", 3)
                .putExtra("taskid", "t1").putExtra("messageid", "m1").putExtra("payload", getui.getBytes("UTF-8"));
        runStartedService(data);
        // The Getui service hands the payload on by starting NotificationService. The wait retries
        // until that start has been recorded and then runs the service once; an AssertionError
        // from a null intent means the start has not happened yet.
        waitUntil(() -> {
            try {
                runStartedService(startedService(NotificationService.class));
                return true;
            } catch (AssertionError e) {
                return false;
            }
        });
        String getuiId = new com.google.gson.JsonParser().parse(getui).getAsJsonObject().get("msgId").getAsString();
        IMessage stored = IMessageSqlManager.queryIMessageByMsgId(getuiId);
        assertNotNull(stored);
        assertEquals("个推来的消息", stored.content);
        // One message gives one notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        nm.cancelAll();

        String mi = payload(10006, "小米透传");
        // Builds the broadcast for a pass-through message with message_type 0 and calls the
        // receiver directly.
        Intent pass = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("message", new MiPushMessage(mi))
                .putExtra("message_type", 0);
        new MIPushReceiver().onReceive(app, pass);
        runStartedService(startedService(NotificationService.class));
        String miId = new com.google.gson.JsonParser().parse(mi).getAsJsonObject().get("msgId").getAsString();
        assertEquals("小米透传", IMessageSqlManager.queryIMessageByMsgId(miId).content);

        List<android.app.Notification> all = shadowOf(nm).getAllNotifications();
        // Still one notification, because the first was cancelled before the MiPush message came
        // in.
        assertEquals(1, all.size());
        // The tap is simulated by delivering the notification's broadcast, whose receiver must
        // then start the main screen.
        tapNotification(all.get(all.size() - 1));
        nextStartedOf(MainActivity.class);
    }
}
