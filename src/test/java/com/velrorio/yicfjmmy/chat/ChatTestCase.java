package com.velrorio.yicfjmmy.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.velrorio.yicfjmmy.AppTestCase;
import com.velrorio.yicfjmmy.activity.ChatActivity;
import com.velrorio.yicfjmmy.im.IMCoreHelper;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECInitParams;

import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.StubServer;

/** What the chat tests share: a login with the IM connected, the chat screen, the other account on the relay. */
public abstract class ChatTestCase extends AppTestCase {

    /**
     * The host's media: Robolectric's MediaPlayer knows no sound unless told, so the app's sounds
     * (android.resource://.../raw) would give no Ringtone; each source is taken as a short clip.
     */
    @Before
    public void hostMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** The started activity of the given class, skipping others started before it. */
    static Intent nextStartedOf(Class<?> type) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /** Logs in as the app does after its login screen, IM included, and waits for the IM connection. */
    static User loginWithIm(String phone) {
        User user = login(phone, "123456");
        IMCoreHelper.init(AppManager.getContext(), ECInitParams.LoginMode.FORCE_LOGIN);
        waitUntil(() -> IMCoreHelper.getConnectState() == ECDevice.ECConnectState.CONNECT_SUCCESS);
        return user;
    }

    /** ChatActivity opened with the extras its callers (conversation list, profile) use. */
    static ChatActivity openChat(int uid, String nickname) {
        Intent intent = new Intent(AppManager.getContext(), ChatActivity.class);
        intent.putExtra("user_id", uid);
        intent.putExtra("nickname", nickname);
        intent.putExtra("face_url", "");
        return start(ChatActivity.class, intent);
    }

    /** The chat's rows as laid out on screen. */
    static RecyclerView rows(Activity chat) {
        return layout(chat.findViewById(com.velrorio.yicfjmmy.R.id.recyclerview));
    }

    /** The other account sends through the relay, as its app does (userData as IMessageHelper writes it). */
    static String relaySend(int from, int to, String type, String text, String msgType, Map<String, String> extra) {
        JsonObject sender = StubServer.user(from);
        JsonObject info = new JsonObject();
        info.addProperty("uid", from);
        info.addProperty("sex", sender.get("sex").getAsInt());
        info.addProperty("nickname", sender.get("nickname").getAsString());
        info.addProperty("faceUrl", sender.has("avatarUrl") ? sender.get("avatarUrl").getAsString() : "");
        JsonObject userData = new JsonObject();
        if (msgType != null) {
            userData.addProperty("msgType", msgType);
        }
        userData.add("userInfo", info);
        userData.addProperty("toUid", to);
        Map<String, String> form = new HashMap<>();
        form.put("from", String.valueOf(from));
        form.put("to", String.valueOf(to));
        form.put("type", type);
        form.put("msgId", UUID.randomUUID().toString());
        form.put("time", String.valueOf(System.currentTimeMillis()));
        form.put("text", text);
        if (extra != null) {
            for (Map.Entry<String, String> e : extra.entrySet()) {
                if (e.getKey().startsWith("userData.")) {
                    userData.add(e.getKey().substring(9), com.google.gson.JsonParser.parseString(e.getValue()));
                } else {
                    form.put(e.getKey(), e.getValue());
                }
            }
        }
        form.put("userData", userData.toString());
        return StubServer.imSend(form);
    }

    /** Messages the relay holds for the user that came from the given sender. */
    static List<JsonObject> inboxFrom(int user, int from) {
        List<JsonObject> all = StubServer.imInbox(String.valueOf(user));
        all.removeIf(m -> !m.get("from").getAsString().equals(String.valueOf(from)));
        return all;
    }

    /** Empties what the relay holds for the user, as its own client's poll would. */
    static void drainRelay(int user) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                    new java.net.URL("http://im.example/im/poll?userid=" + user).openConnection();
            c.getInputStream().readAllBytes();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The system's part of a tap: the notification's broadcast delivered to the receiver it names. */
    static void tapNotification(android.app.Notification notification) {
        Intent broadcast = shadowOf(notification.contentIntent).getSavedIntent();
        try {
            android.content.BroadcastReceiver receiver = (android.content.BroadcastReceiver)
                    Class.forName(broadcast.getComponent().getClassName()).newInstance();
            receiver.onReceive(org.robolectric.RuntimeEnvironment.getApplication(), broadcast);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
