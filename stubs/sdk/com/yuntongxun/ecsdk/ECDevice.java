// Stand-in for the Yuntongxun IM SDK (not served by any registry): the IM client. It talks to the
// stub server's IM relay over plain HTTP (see Relay):
// - login():  POST http://im.example/im/login (userid, appkey, sig, timestamp), then
//             onConnectState(CONNECT_SUCCESS, ECError(200)), or CONNECT_FAILED with the relay's code
//             (-1 when unreachable, 171139 for invalid params);
// - after a login, one daemon thread polls GET http://im.example/im/poll?userid=<id> every second and
//   hands each message to OnChatReceiveListener.OnReceivedMessage on the main thread;
// - logout()/unInitial() stop the polling.
// All callbacks run on the main thread.
package com.yuntongxun.ecsdk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class ECDevice {
    public enum ECConnectState { CONNECT_FAILED, CONNECTING, CONNECT_SUCCESS }

    public interface InitListener {
        void onInitialized();

        void onError(Exception exception);
    }

    public interface OnECDeviceConnectListener {
        void onConnect();

        void onDisconnect(ECError error);

        void onConnectState(ECConnectState state, ECError error);
    }

    public interface OnLogoutListener {
        void onLogout();
    }

    /** The relay's code for missing login params, used too when validate() fails. */
    private static final int INVALID_PARAMS = 171139;
    private static final long POLL_INTERVAL_MS = 1000;

    private static boolean sInitialized;
    private static ECChatManager sChatManager;
    private static volatile OnChatReceiveListener sChatReceiveListener;
    private static volatile OnECDeviceConnectListener sConnectListener;
    /** Identifies the current login; a new login replaces it, logout and unInitial clear it. */
    private static volatile Object sSession;

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void initial(Context context, final InitListener listener) {
        sInitialized = true;
        Relay.onMain(listener::onInitialized);
    }

    public static void unInitial() {
        sInitialized = false;
        sSession = null;
    }

    public static ECChatManager getECChatManager() {
        if (sChatManager == null) {
            sChatManager = new ECChatManager();
        }
        return sChatManager;
    }

    public static void setNotifyOptions(ECNotifyOptions options) {
    }

    public static void setOnChatReceiveListener(OnChatReceiveListener listener) {
        sChatReceiveListener = listener;
    }

    public static void setOnDeviceConnectListener(OnECDeviceConnectListener listener) {
        sConnectListener = listener;
    }

    public static void login(final ECInitParams params) {
        final Object session = new Object();
        sSession = session;
        if (!params.validate()) {
            reportConnect(session, ECConnectState.CONNECT_FAILED, INVALID_PARAMS);
            return;
        }
        final Map<String, String> form = new LinkedHashMap<>();
        form.put("userid", params.getUserid());
        form.put("appkey", params.getAppKey());
        form.put("sig", params.getSig());
        form.put("timestamp", params.getTimestamp());
        Relay.background(() -> {
            int code;
            try {
                code = Relay.post("login", form).optInt("code", Relay.UNREACHABLE);
            } catch (IOException | JSONException e) {
                code = Relay.UNREACHABLE;
            }
            if (code == 200 && sSession == session) {
                startPolling(session, params.getUserid());
            }
            reportConnect(session, code == 200 ? ECConnectState.CONNECT_SUCCESS : ECConnectState.CONNECT_FAILED, code);
        });
    }

    public static void logout(final OnLogoutListener listener) {
        sSession = null;
        if (listener != null) {
            Relay.onMain(listener::onLogout);
        }
    }

    /** Reports on the main thread, unless a logout or a newer login has replaced this login meanwhile. */
    private static void reportConnect(final Object session, final ECConnectState state, final int code) {
        Relay.onMain(() -> {
            if (sSession != session) {
                return;
            }
            if (state == ECConnectState.CONNECT_FAILED) {
                sSession = null;
            }
            OnECDeviceConnectListener listener = sConnectListener;
            if (listener != null) {
                listener.onConnectState(state, new ECError(code));
            }
        });
    }

    private static void startPolling(final Object session, final String userId) {
        Thread poller = new Thread(() -> {
            while (sSession == session) {
                try {
                    JSONArray messages = Relay.get("poll?userid=" + URLEncoder.encode(userId, "UTF-8"))
                            .optJSONArray("messages");
                    for (int i = 0; messages != null && i < messages.length(); i++) {
                        final ECMessage message = Relay.toMessage(messages.getJSONObject(i));
                        if (message != null) {
                            Relay.onMain(() -> {
                                OnChatReceiveListener listener = sChatReceiveListener;
                                if (sSession == session && listener != null) {
                                    listener.OnReceivedMessage(message);
                                }
                            });
                        }
                    }
                } catch (IOException | JSONException e) {
                    // The relay is down or answered garbage: try again on the next round.
                }
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "ecsdk-poll");
        poller.setDaemon(true);
        poller.start();
    }
}
