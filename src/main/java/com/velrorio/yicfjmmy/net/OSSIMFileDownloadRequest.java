/*
 * Downloads one chat attachment from Alibaba OSS by bucket and key, and writes it to the file at
 * msg.localPath, creating missing parent folders first. Each outcome passes back the same
 * IMessage: onPostExecute after the file has been fully copied and the streams closed, and
 * onErrorResult when there is no OSS client, the download fails, or writing fails. asyncGetObject
 * returns at once, and the callbacks run later.
 */
package com.velrorio.yicfjmmy.net;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * OSS下载聊天文件(图片, 语音) into msg.localPath. Success passes the message to onPostExecute;
 * any failure passes it to onErrorResult, so the caller can retry.
 */
public class OSSIMFileDownloadRequest extends ResultPostExecute<IMessage> {

    public void request(final String bucketName, final String objectKey, final IMessage msg) {
        try {
            // When the application holds no OSS client, nothing is requested and the message goes
            // straight to onErrorResult.
            if (MyApplication.getInstance().oss != null) {
                // 构造下载文件请求
                GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);
                MyApplication.getInstance().oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                    @Override
                    public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                        InputStream inputStream = result.getObjectContent();
                        OutputStream outputStream = null;
                        try {
                            File file = new File(msg.localPath);
                            // getParentFile is null for a bare file name, hence the check. The
                            // mkdirs result is not checked. If the folder cannot be made,
                            // FileOutputStream throws and the catch reports onErrorResult.
                            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            outputStream = new FileOutputStream(file);
                            // The body is copied in 2048-byte chunks until read returns -1. For
                            // example, a 5000-byte object is written as 2048, 2048 and then 904
                            // bytes.
                            byte[] buffer = new byte[2048];
                            int len;
                            while ((len = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, len);
                            }
                            outputStream.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The return skips onPostExecute, so a failed write reports only the
                            // error. The finally block still runs and closes both streams.
                            onErrorResult(msg);
                            return;
                        } finally {
                            try {
                                inputStream.close();
                                if (outputStream != null) {
                                    outputStream.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // This is reached only when the copy finished without an exception.
                        onPostExecute(msg);
                    }

                    // ServiceException covers errors reported by the OSS server and is not
                    // printed. Both client and server failures lead to the same onErrorResult.
                    @Override
                    public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        // 请求异常
                        if (clientException != null) {
                            // 本地异常如网络异常等
                            clientException.printStackTrace();
                        }
                        onErrorResult(msg);
                    }
                });
            } else {
                onErrorResult(msg);
            }
        } catch (Exception e) {
            // Covers exceptions thrown while the request is built or handed to the SDK.
            e.printStackTrace();
            onErrorResult(msg);
        }
    }
}
