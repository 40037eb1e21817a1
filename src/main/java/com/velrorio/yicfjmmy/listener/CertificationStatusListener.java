/*
 * Lazily created singleton that relays a certification change from whatever calls
 * notifyCertificationChange to one registered callback.
 */
package com.velrorio.yicfjmmy.listener;

public class CertificationStatusListener {

    private static CertificationStatusListener mInstance;

    /**
     * Static, so only one callback exists at a time; a new registration replaces the previous one.
     */
    private static OnCertificationStatusListener mListener;

    public interface OnCertificationStatusListener {
        void onCertificationChange();
    }

    public static CertificationStatusListener getInstance() {
        if (mInstance == null)
            mInstance = new CertificationStatusListener();
        return mInstance;
    }

    public void setOnCertificationStatusListener(OnCertificationStatusListener listener) {
        mListener = listener;
    }

    /**
     * Does nothing when no callback is set; passing null to the setter stops notifications.
     */
    public void notifyCertificationChange() {
        if (mListener != null)
            mListener.onCertificationChange();
    }
}
