/*
 * Lets the user pick an ID card photo by camera or gallery, preview it and submit it in two steps:
 * the local file goes to OSS through OSSFileUploadTask, and that task's result is handed to
 * UploadIdCardTask. mPhotoPath links picking to submitting, and mCameraFile carries the camera's
 * target file across the activity result. A failure in either step dismisses the progress dialog
 * and shows a toast, leaving the screen open. Success marks the user as under review and closes
 * the screen.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.config.OSSConfig;
import com.velrorio.yicfjmmy.config.OSSFileConfig;
import com.velrorio.yicfjmmy.listener.CertificationStatusListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.net.OSSFileUploadRequest;
import com.velrorio.yicfjmmy.net.UploadIdCardRequest;
import com.velrorio.yicfjmmy.utils.FileAccessorUtils;
import com.velrorio.yicfjmmy.utils.FileUtils;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

/**
 * 身份认证：拍照或从相册选择身份证照片，上传到 OSS 后提交其对象键，成功后状态变为审核中（1）。
 */
public class UploadIdCardActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell the camera result from the gallery result.
     */
    public static final int CAMERA_RESULT = 201;
    public static final int ALBUMS_RESULT = 202;

    private SimpleDraweeView mIdCardImg;
    /**
     * 已选照片的本地路径
     */
    private String mPhotoPath;
    /**
     * 拍照输出文件，拍照成功后才成为 mPhotoPath
     */
    private File mCameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_id_card);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        mIdCardImg = (SimpleDraweeView) findViewById(R.id.id_card_img);
        mIdCardImg.setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_card_img:
                showImageFromDialog();
                break;
            case R.id.submit:
                // Nothing is uploaded until a photo has been picked; until then the button only
                // shows a hint.
                if (TextUtils.isEmpty(mPhotoPath)) {
                    ToastUtil.showMessage(R.string.id_card_select_tips);
                } else {
                    ProgressDialogUtils.instance(this).show(R.string.dialog_request_submit_data);
                    // The progress dialog opened here stays up until one of the two tasks below
                    // succeeds or fails.
                    new OSSFileUploadTask().request(OSSConfig.bucketName, OSSFileConfig.getPicturePath(), mPhotoPath);
                }
                break;
        }
    }

    private void showImageFromDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.image_from);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setItems(new String[]{getString(R.string.photograph), getString(R.string.gallery)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is the camera. Any other item, which here can only be the gallery, opens
                // the picker.
                if (which == 0) {
                    openCamera();
                } else {
                    openAlbums();
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void openAlbums() {
        Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
        openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(openAlbumIntent, ALBUMS_RESULT);
    }

    private void openCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Each shot gets a new file named by a UUID. It is created first so that the camera
            // writes into an existing path. If creating it throws, the IOException is printed and
            // the camera is not started.
            mCameraFile = new File(FileAccessorUtils.getImagePathName(), AppManager.getUUID() + ".jpg");
            if (!mCameraFile.exists()) {
                mCameraFile.createNewFile();
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
            startActivityForResult(intent, CAMERA_RESULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick returns here and keeps any photo chosen before.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The camera writes to EXTRA_OUTPUT, so the path comes from the file set in openCamera
        // rather than from data.
        if (requestCode == CAMERA_RESULT && mCameraFile != null) {
            setPhoto(mCameraFile.getAbsolutePath());
        } else if (requestCode == ALBUMS_RESULT && data != null && data.getData() != null) {
            // The gallery returns a content Uri, which FileUtils.getPath turns into a file path.
            // setPhoto ignores a null or empty path.
            setPhoto(FileUtils.getPath(this, data.getData()));
        }
    }

    private void setPhoto(String path) {
        if (!TextUtils.isEmpty(path)) {
            mPhotoPath = path;
            mIdCardImg.setImageURI(Uri.parse("file://" + path));
        }
    }

    class OSSFileUploadTask extends OSSFileUploadRequest {
        @Override
        public void onPostExecute(String result) {
            // Hands the OSS upload result (the object key) to the ID card request. The progress
            // dialog stays open in the meantime.
            new UploadIdCardTask().request(result);
        }

        @Override
        public void onErrorExecute(String error) {
            // OSS 回调不在主线程
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread because the dialog and the toast touch views.
                    ProgressDialogUtils.instance(UploadIdCardActivity.this).dismiss();
                    ToastUtil.showMessage(R.string.uoload_failure);
                }
            });
        }
    }

    class UploadIdCardTask extends UploadIdCardRequest {
        @Override
        public void onPostExecute(Boolean result) {
            ProgressDialogUtils.instance(UploadIdCardActivity.this).dismiss();
            // Status 1 is the in-review state. Listeners registered with
            // CertificationStatusListener are notified of the change next.
            AppManager.getClientUser().idCardStatus = 1;
            CertificationStatusListener.getInstance().notifyCertificationChange();
            ToastUtil.showMessage(R.string.authenticate_in);
            // Only success closes the screen. On the error path below the screen stays open, so
            // the user can submit again.
            finish();
        }

        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(UploadIdCardActivity.this).dismiss();
            // The error text from the request is shown as it is.
            ToastUtil.showMessage(error);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and resume here pair with page end and pause in onPause.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }
}
