// Stand-in for the Yuntongxun IM SDK (not served by any registry): notification options. They are
// ignored; the app shows its own notifications.
package com.yuntongxun.ecsdk;

public class ECNotifyOptions {
    public void setSilenceEnable(boolean enable) {
    }

    public void enableShake(boolean enable) {
    }

    public void enableSound(boolean enable) {
    }
}
