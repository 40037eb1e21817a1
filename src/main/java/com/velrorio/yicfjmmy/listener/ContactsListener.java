/*
 * Singleton relay that forwards a contacts change to a single registered callback.
 */
package com.velrorio.yicfjmmy.listener;

/**
 * 功 能：通讯录
 */
public class ContactsListener {

    private static ContactsListener mInstance;

    /**
     * Public and per instance, but getInstance always hands out the same instance, so setting it
     * replaces any earlier callback.
     */
    public OnContactsListener mListener;

    public interface OnContactsListener {
        void onContactsChange();
    }

    public static ContactsListener getInstance() {
        if (mInstance == null) {
            mInstance = new ContactsListener();
        }
        return mInstance;
    }

    public void setOnContactsListener(OnContactsListener listener) {
        mListener = listener;
    }

    /**
     * Skips silently when no callback is registered.
     */
    public void notifyChanged() {
        if (mListener != null) {
            mListener.onContactsChange();
        }
    }
}
