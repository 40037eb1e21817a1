/*
 * Singleton relay that passes a member change signal to one registered callback.
 */
package com.velrorio.yicfjmmy.listener;

/**
 * 功    能：主动开通会员挣钱监听者
 */
public class ToMakeMoneyMemberListener {

    private static ToMakeMoneyMemberListener mInstance;

    /**
     * Static single slot; setting a new callback replaces the previous one.
     */
    private static OnToMakeMoneyMemberListener mListener;

    public interface OnToMakeMoneyMemberListener {
        void onToMakeMoneyMemberChange();
    }

    public static ToMakeMoneyMemberListener getInstance() {
        if (mInstance == null)
            mInstance = new ToMakeMoneyMemberListener();
        return mInstance;
    }

    public void setOnToMakeMoneyMemberListener(OnToMakeMoneyMemberListener listener) {
        mListener = listener;
    }

    /**
     * Does nothing when no callback is registered.
     */
    public void notifyToMakeMoneyMemberChange() {
        if (mListener != null)
            mListener.onToMakeMoneyMemberChange();
    }
}
