/*
 * Singleton that tells one registered callback which session's messages changed, passing the
 * session ID through unchanged.
 */
package com.velrorio.yicfjmmy.listener;

/**
 * 功    能：新消息监听者
 */
public class MessageChangedListener {

    public interface OnMessageChangedListener {
        void onMessageChanged(String sessionId);
    }

    private static MessageChangedListener mInstance;

    /**
     * Static single slot; a later setMessageChangedListener call replaces the earlier callback.
     */
    private static OnMessageChangedListener changedListener;

    public static MessageChangedListener getInstance() {
        if (mInstance == null) {
            mInstance = new MessageChangedListener();
        }
        return mInstance;
    }

    public void setMessageChangedListener(OnMessageChangedListener listener) {
        changedListener = listener;
    }

    /**
     * Ignored when no callback is set.
     */
    public void notifyMessageChanged(String sessionId) {
        if (changedListener != null)
            changedListener.onMessageChanged(sessionId);
    }

}
