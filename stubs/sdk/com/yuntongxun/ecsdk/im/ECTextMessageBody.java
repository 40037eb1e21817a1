// Stand-in for the Yuntongxun IM SDK (not served by any registry): a text body.
package com.yuntongxun.ecsdk.im;

public class ECTextMessageBody extends ECMessageBody {
    private final String mMessage;

    public ECTextMessageBody(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
