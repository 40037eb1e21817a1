// Stand-in for the Xiaomi push SDK (not served by any registry; the push servers are not rebuilt).
// registerPush makes a reg id (kept in the shared preferences "mipush_stub", so getRegId returns it
// from then on) and sends the app's PushMessageReceiver subclass, found among the receivers of the
// app's manifest, a "register" command result with result code 0 and the reg id as its argument.
// The broadcast is explicit and carries the receiver's android:permission. The other calls do
// nothing.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    static final String COMMAND_REGISTER = "register";

    public static void registerPush(Context context, String appId, String appKey) {
        String regId = getRegId(context);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("reg_id", regId).apply();
        }
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND,
                new MiPushCommandMessage(COMMAND_REGISTER, Collections.singletonList(regId), 0L));
        sendToReceivers(context, intent);
    }

    public static String getRegId(Context context) {
        return prefs(context).getString("reg_id", null);
    }

    public static void setAlias(Context context, String alias, String category) {
    }

    public static void subscribe(Context context, String topic, String category) {
    }

    public static void pausePush(Context context, String category) {
    }

    public static void clearNotification(Context context) {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mipush_stub", Context.MODE_PRIVATE);
    }

    /** Sends the intent to each manifest receiver that extends PushMessageReceiver. */
    private static void sendToReceivers(Context context, Intent intent) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            if (info.receivers == null) {
                return;
            }
            for (ActivityInfo receiver : info.receivers) {
                Class<?> cls = Class.forName(receiver.name, false, PushMessageReceiver.class.getClassLoader());
                if (PushMessageReceiver.class.isAssignableFrom(cls)) {
                    Intent explicit = new Intent(intent).setClassName(context, receiver.name);
                    context.sendBroadcast(explicit, receiver.permission);
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            // Nothing to deliver to.
        }
    }
}
