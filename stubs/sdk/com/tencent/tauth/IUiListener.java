// Stand-in for the Tencent QQ login SDK (not served by any registry): login result callbacks.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
