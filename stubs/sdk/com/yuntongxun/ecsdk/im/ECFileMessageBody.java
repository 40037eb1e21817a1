// Stand-in for the Yuntongxun IM SDK (not served by any registry): a body with a file. localUrl is
// the file on this device, remoteUrl its copy on the stub server's IM relay.
package com.yuntongxun.ecsdk.im;

public class ECFileMessageBody extends ECMessageBody {
    private String mFileName;
    private String mLocalUrl;
    private String mRemoteUrl;
    private long mLength;

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public void setFileExt(String fileExt) {
    }

    public String getLocalUrl() {
        return mLocalUrl;
    }

    public void setLocalUrl(String localUrl) {
        mLocalUrl = localUrl;
    }

    public String getRemoteUrl() {
        return mRemoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        mRemoteUrl = remoteUrl;
    }

    public long getLength() {
        return mLength;
    }

    public void setLength(long length) {
        mLength = length;
    }
}
