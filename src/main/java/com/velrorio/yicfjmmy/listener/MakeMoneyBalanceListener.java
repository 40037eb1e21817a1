/*
 * Singleton relay that passes a balance change signal to one registered callback.
 */
package com.velrorio.yicfjmmy.listener;

/**
 * 功    能：获取资金数据监听
 */
public class MakeMoneyBalanceListener {

    private static MakeMoneyBalanceListener mInstance;

    /**
     * Static single slot; each set call replaces the previous callback.
     */
    private static OnMakeMoneyBalanceListener mListener;

    public interface OnMakeMoneyBalanceListener {
        void onMakeMoneyBalanceChange();
    }

    public static MakeMoneyBalanceListener getInstance() {
        if (mInstance == null)
            mInstance = new MakeMoneyBalanceListener();
        return mInstance;
    }

    public void setOnMakeMoneyBalanceListener(OnMakeMoneyBalanceListener listener) {
        mListener = listener;
    }

    /**
     * Does nothing when no callback is set; otherwise the callback runs on the caller's thread.
     */
    public void notifyMakeMoneyBalancChange() {
        if (mListener != null)
            mListener.onMakeMoneyBalanceChange();
    }
}
