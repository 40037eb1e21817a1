// Stand-in for the Yuntongxun IM SDK (not served by any registry): notification options. They are
// only kept; the app shows its own notifications.
package com.yuntongxun.ecsdk;

public class ECNotifyOptions {
    private boolean mSilence;
    private boolean mShake;
    private boolean mSound;

    public void setSilenceEnable(boolean enable) {
        mSilence = enable;
    }

    public void enableShake(boolean enable) {
        mShake = enable;
    }

    public void enableSound(boolean enable) {
        mSound = enable;
    }
}
