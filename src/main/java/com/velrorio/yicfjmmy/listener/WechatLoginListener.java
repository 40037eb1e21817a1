/*
 * Singleton relay that forwards a WeChat SDK SendAuth response to one registered callback.
 */
package com.velrorio.yicfjmmy.listener;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WechatLoginListener {

    private static WechatLoginListener mInstance;

    /**
     * Static single slot; each set call replaces the previous callback, and null clears it.
     */
    private static OnWechatLoginListener mListener;

    public interface OnWechatLoginListener {
        void onWechatNotify(SendAuth.Resp response);
    }

    public static WechatLoginListener getInstance() {
        if (mInstance == null) {
            mInstance = new WechatLoginListener();
        }
        return mInstance;
    }

    public void setOnWechatLoginListener(OnWechatLoginListener listener) {
        mListener = listener;
    }

    /**
     * Passes the response through unchanged, even when it is null; does nothing when no callback
     * is set.
     */
    public void notifyWechatLoginChange(SendAuth.Resp response) {
        if (mListener != null)
            mListener.onWechatNotify(response);
    }
}
