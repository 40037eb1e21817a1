/*
 * Uploads a local file to a storage bucket through the application's shared oss client. It reports
 * the stored object key, or an empty error message, through the ResultPostExecute callbacks. The
 * upload runs asynchronously, so request returns before either callback fires.
 */
package com.velrorio.yicfjmmy.net;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

/**
 * OSSFile上传请求
 */

public class OSSFileUploadRequest extends ResultPostExecute<String> {

    public void request(final String bucketName, final String objectKey, final String uploadFilePath){
        try {
            // When the shared client has not been set up, the upload is skipped and the error
            // callback gets an empty string.
            if(MyApplication.getInstance().oss != null) {
                // 创建上传请求
                PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, uploadFilePath);
                // 异步上传时可以设置进度回调
                put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                    @Override
                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    }
                });
                // On success the key is read back from the request object, so the caller receives
                // the same objectKey it passed in.
                MyApplication.getInstance().oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        onPostExecute(request.getObjectKey());
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        // 请求异常
                        if (clientException != null) {
                            // 本地异常如网络异常等
                            clientException.printStackTrace();
                        }
                        // Both local client failures and service failures end here with an empty
                        // message; only the client exception is printed.
                        onErrorExecute("");
                    }
                });
            }
            else{
                onErrorExecute("");
            }
        }
        catch (Exception e){
            // Exceptions thrown while building or starting the upload are only printed, and
            // neither callback is invoked for them.
            e.printStackTrace();
        }
    }
}
