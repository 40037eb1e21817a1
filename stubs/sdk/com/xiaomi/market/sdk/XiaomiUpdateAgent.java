// Stand-in for the Xiaomi market update SDK (not served by any registry; the app store is not
// rebuilt). update() always answers "no new version": the listener gets status 1 and no response,
// on the main thread.
package com.xiaomi.market.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XiaomiUpdateAgent {
    private static final int STATUS_NO_UPDATE = 1;

    private static XiaomiUpdateListener sListener;

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(XiaomiUpdateListener listener) {
        sListener = listener;
    }

    public static void update(Context context) {
        final XiaomiUpdateListener listener = sListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onUpdateReturned(STATUS_NO_UPDATE, null));
        }
    }

    /** Would download and install the new version; there never is one. */
    public static void arrange() {
    }
}
