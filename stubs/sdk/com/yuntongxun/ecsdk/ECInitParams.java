// Stand-in for the Yuntongxun IM SDK (not served by any registry): the login parameters that
// ECDevice.login sends to the stub server's IM relay.
package com.yuntongxun.ecsdk;

import android.text.TextUtils;

public class ECInitParams {
    public enum LoginMode { AUTO, FORCE_LOGIN }

    public enum LoginAuthType { SIG_AUTH }

    private String mUserid;
    private String mAppKey;
    private LoginMode mMode;
    private String mSig;
    private String mTimestamp;
    private LoginAuthType mAuthType;

    public static ECInitParams createParams() {
        return new ECInitParams();
    }

    public void reset() {
        mUserid = mAppKey = mSig = mTimestamp = null;
        mMode = null;
        mAuthType = null;
    }

    public void setUserid(String userid) {
        mUserid = userid;
    }

    public void setAppKey(String appKey) {
        mAppKey = appKey;
    }

    public void setToken(String token) {
    }

    public void setMode(LoginMode mode) {
        mMode = mode;
    }

    public void setSig(String sig, String timestamp) {
        mSig = sig;
        mTimestamp = timestamp;
    }

    public void setAuthType(LoginAuthType authType) {
        mAuthType = authType;
    }

    /** A user id and an app key are needed; signature login also needs the sig and its timestamp. */
    public boolean validate() {
        if (TextUtils.isEmpty(mUserid) || TextUtils.isEmpty(mAppKey) || mMode == null) {
            return false;
        }
        return mAuthType != LoginAuthType.SIG_AUTH
                || (!TextUtils.isEmpty(mSig) && !TextUtils.isEmpty(mTimestamp));
    }

    String getUserid() {
        return mUserid;
    }

    String getAppKey() {
        return mAppKey;
    }

    String getSig() {
        return mSig;
    }

    String getTimestamp() {
        return mTimestamp;
    }
}
