// Stand-in for the Tencent XG push SDK (not served by any registry; the push servers are not
// rebuilt). registerPush reports onSuccess(token, 0) on the main thread; the token is made here once
// and kept in the shared preferences "xgpush_stub". setTag and unregisterPush do nothing.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {
    public static void registerPush(Context context, String account, final XGIOperateCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("xgpush_stub", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        final String result = token;
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(result, 0));
    }

    public static void setTag(Context context, String tagName) {
    }

    public static void unregisterPush(Context context) {
    }
}
