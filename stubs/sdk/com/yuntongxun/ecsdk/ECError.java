// Stand-in for the Yuntongxun IM SDK (not served by any registry): the result code handed to the
// SDK callbacks. 200 means success; other values are the relay's "code" or -1 when it is unreachable.
package com.yuntongxun.ecsdk;

public class ECError {
    public int errorCode;

    public ECError(int errorCode) {
        this.errorCode = errorCode;
    }
}
