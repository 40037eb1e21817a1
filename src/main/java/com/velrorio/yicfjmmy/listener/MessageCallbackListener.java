/*
 * Singleton relay between message events and one registered callback. The notify methods forward
 * four kinds of event: pushed messages, send reports from the ECSDK with their ECError, and item
 * changes given either by message ID or by IMessage. Each notify method does nothing while no
 * callback is registered.
 */
package com.velrorio.yicfjmmy.listener;

import com.velrorio.yicfjmmy.im.model.IMessage;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMessage;

/**
 * 功 能：消息回调监听
 */
public class MessageCallbackListener {

    private static MessageCallbackListener mInstance;

    /**
     * Static single slot shared by all notify methods; setting a new callback replaces the old
     * one, and setting null stops all four kinds of event.
     */
    private static OnMessageReportCallback mOnMessageReportCallback;

    public interface OnMessageReportCallback {

        void onPushMessage(IMessage message);

        /**
         * 当消息发送回调
         */
        void onMessageReport(ECError error, ECMessage message);

        /**
         * The two overloads let a caller refresh an item by its ID or with the updated message
         * itself.
         */
        void onIMessageItemChange(String msgId);

        void onIMessageItemChange(IMessage msg);
    }

    public static MessageCallbackListener getInstance() {
        if (mInstance == null) {
            mInstance = new MessageCallbackListener();
        }
        return mInstance;
    }

    public void setOnMessageReportCallback(OnMessageReportCallback callback) {
        mOnMessageReportCallback = callback;
    }

    public void notifyPushMessage(IMessage message){
        if (mOnMessageReportCallback != null) {
            mOnMessageReportCallback.onPushMessage(message);
        }
    }

    public void notifyMessageReport(ECError error, ECMessage message) {
        if (mOnMessageReportCallback != null) {
            mOnMessageReportCallback.onMessageReport(error, message);
        }
    }

    /**
     * A bare null argument is ambiguous between this overload and the IMessage one and must be
     * cast to compile.
     */
    public void notifyMessageItemChange(String msgId) {
        if (mOnMessageReportCallback != null) {
            mOnMessageReportCallback.onIMessageItemChange(msgId);
        }
    }

    public void notifyMessageItemChange(IMessage message) {
        if (mOnMessageReportCallback != null) {
            mOnMessageReportCallback.onIMessageItemChange(message);
        }
    }
}
