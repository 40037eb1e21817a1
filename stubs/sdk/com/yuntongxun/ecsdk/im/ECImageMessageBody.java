// Stand-in for the Yuntongxun IM SDK (not served by any registry): an image body. The thumbnail URL,
// when set, is what ECChatManager.downloadThumbnailMessage fetches.
package com.yuntongxun.ecsdk.im;

public class ECImageMessageBody extends ECFileMessageBody {
    private String mThumbnailFileUrl;

    public String getThumbnailFileUrl() {
        return mThumbnailFileUrl;
    }

    public void setThumbnailFileUrl(String thumbnailFileUrl) {
        mThumbnailFileUrl = thumbnailFileUrl;
    }
}
