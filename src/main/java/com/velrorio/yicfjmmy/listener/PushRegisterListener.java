/*
 * Singleton that holds one push registration callback. It has no notify method, so callers read
 * the callback with getOnPushRegisterListener and invoke it themselves with the platform code and
 * token.
 */
package com.velrorio.yicfjmmy.listener;

public class PushRegisterListener {

    public interface OnPushRegisterListener {
        void onPushRegisterNotify(int pushPlatform, String regToken);
    }

    private static PushRegisterListener mInstance;

    private OnPushRegisterListener mListener;

    public static PushRegisterListener getInstance() {
        if (mInstance == null) {
            mInstance = new PushRegisterListener();
        }
        return mInstance;
    }

    public void setOnPushRegisterListener(OnPushRegisterListener listener) {
        mListener = listener;
    }

    /**
     * Returns null when nothing is registered, so callers must check before calling
     * onPushRegisterNotify.
     */
    public OnPushRegisterListener getOnPushRegisterListener() {
        return mListener;
    }

}
