/*
 * Completes a phone registration by collecting a nickname, password, gender and optional square
 * portrait; the phone number and SMS code come from the launching Intent. A portrait comes from
 * the camera or gallery and is cropped by UCrop; the crop's URI is kept in mPortraitUri. On
 * submit, the inputs are checked and a gender confirmation dialog is shown. The portrait is then
 * uploaded, and its URL is fed to register, or register runs with an empty path. A successful
 * RegisterTask saves the login state, opens a main screen chosen by appUIStyle, closes the
 * activity stack and seeds a first-login system message.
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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.config.OSSConfig;
import com.velrorio.yicfjmmy.config.OSSFileConfig;
import com.velrorio.yicfjmmy.db.manager.ContactSqlManager;
import com.velrorio.yicfjmmy.db.manager.IMessageSqlManager;
import com.velrorio.yicfjmmy.im.IMCoreHelper;
import com.velrorio.yicfjmmy.im.model.Contact;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.OSSFileUploadRequest;
import com.velrorio.yicfjmmy.net.RegisterRequest;
import com.velrorio.yicfjmmy.style2.activity.MainNavigationActivity;
import com.velrorio.yicfjmmy.utils.FileAccessorUtils;
import com.velrorio.yicfjmmy.utils.FileUtils;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.yalantis.ucrop.UCrop;
import com.yuntongxun.ecsdk.ECInitParams;

import java.io.File;
import java.io.IOException;

import mehdi.sakout.fancybuttons.FancyButton;

public class RegisterSubmitActivity extends BaseActivity implements View.OnClickListener {

    private SimpleDraweeView mHead;

    private EditText mNewPassword, mAffirmPassword , mNickname;

    private FancyButton mSubmit;

    private String mPhone;

    private String mSmsCode;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the crop
     * result comes back under UCrop's own REQUEST_CROP code.
     */
    public static final int CAMERA_RESULT = 101;
    public static final int ALBUMS_RESULT = 102;

    /**
     * mPhotoPath and mPhotoFile name the empty file the camera is asked to write into.
     */
    private String mPhotoPath;

    private File mPhotoFile;

    /**
     * File URI of the camera photo. onActivityResult reads the captured image from this field
     * rather than from the returned Intent.
     */
    private Uri mPhotoOnSDCardUri;

    /**
     * Cropped portrait URI. It stays null until a crop succeeds, and whether it is null decides if
     * submit uploads first or registers without a portrait.
     */
    private Uri mPortraitUri;

    /**
     * Crop destination, replaced by a new UUID-named file on every cutPhoto call.
     */
    public File mCutPhotoPath;

    private RadioGroup mGenderRadioGroup;

    private RadioButton mManRadioButton, mWomanRadioButton;

    /**
     * 1 when the man button is checked, 0 for woman. Only the radio group listener sets it.
     */
    private int mGender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_submit);

        Toolbar toolbar = this.getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // setupEvent must follow setupViews because it attaches listeners to the views found
        // there.
        setupViews();
        setupEvent();
        setupData();
    }

    private void setupViews() {
        mHead = (SimpleDraweeView) this.findViewById(R.id.ci_head);
        mNewPassword = (EditText) this.findViewById(R.id.new_password);
        mAffirmPassword = (EditText) this.findViewById(R.id.affirm_password);
        mNickname = (EditText) this.findViewById(R.id.nickname);
        mSubmit = (FancyButton) this.findViewById(R.id.submit);
        mGenderRadioGroup = (RadioGroup) findViewById(R.id.gender);
        mManRadioButton = (RadioButton) findViewById(R.id.man);
        mWomanRadioButton = (RadioButton) findViewById(R.id.woman);
    }

    private void setupEvent() {
        mHead.setOnClickListener(this);
        mSubmit.setOnClickListener(this);

        mGenderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                switch (checkId) {
                    case R.id.man:
                        mGender = 1;
                        break;
                    case R.id.woman:
                        mGender = 0;
                        break;
                }
            }
        });

        // Checking the man button fires the listener above, so mGender is already 1 before the
        // user touches the group.
        mManRadioButton.setChecked(true);
    }

    private void setupData() {
        try {
            // Either extra may be null if the launching Intent lacks it; both are passed to
            // RegisterTask as they are.
            mPhone = getIntent().getStringExtra("phone");
            mSmsCode = getIntent().getStringExtra("phone_code");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the hierarchy's current RoundingParams, switches them to circle mode and sets them
     * back so the portrait draws as a circle.
     */
    private void setCircle() {
        RoundingParams roundingParams = mHead.getHierarchy().getRoundingParams();
        roundingParams.setRoundAsCircle(true);
        mHead.getHierarchy().setRoundingParams(roundingParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ci_head:
                showImageSelectDialog();
                break;
            case R.id.submit:
                // Submission stops here on the first bad field; inputCheck has already shown the
                // reason as a toast.
                if (!inputCheck()) return;

                showGenderTipsDialog();
                break;
        }
    }

    private void showGenderTipsDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.gender_tips);
        builder.setMessage(R.string.gender_select_tips_content);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // This progress dialog is dismissed by whichever callback ends the chain: the
                // upload error, or RegisterTask's success or error.
                ProgressDialogUtils.instance(RegisterSubmitActivity.this).show(R.string.dialog_request_register);
                // With a cropped portrait, registration waits for the upload, and
                // OSSFileUploadTask.onPostExecute calls register with the URL; otherwise register
                // runs at once with an empty path.
                if (mPortraitUri != null){
                    upload(mPortraitUri);
                } else {
                    register("");
                }
            }
        });
        builder.show();
    }

    /**
     * Sends the form fields, the portrait URL or empty string, the Intent's phone and SMS code,
     * and mGender. Any outcome returns through RegisterTask.
     */
    private void register(String portraitPath) {
        try {
            new RegisterTask().request(
                    mNickname.getText().toString(),
                    mNewPassword.getText().toString(),
                    portraitPath ,
                    mPhone,
                    mSmsCode,
                    mGender);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks run in order and stop at the first failure, so only one message shows. Example:
     * nickname "a", password "x", confirmation "y" gives the inconsistent-password tip and returns
     * false.
     */
    private boolean inputCheck(){
        String msg = "";
        boolean pass = false;
        if (TextUtils.isEmpty(mNickname.getText().toString())) {
            msg = getResources().getString(R.string.input_nickname_tips);
        } else if (TextUtils.isEmpty(mNewPassword.getText().toString())) {
            msg = getResources().getString(R.string.input_password_tips);
        } else if (!mNewPassword.getText().toString().equals(mAffirmPassword.getText().toString())) {
            msg = getResources().getString(R.string.input_password_inconsistent_tips);
        } else {
            pass = true;
        }

        if (!pass) {
            ToastUtil.showMessage(msg);
        }
        return pass;
    }

    /**
     * 发送初始化系统消息
     */
    private void sendInitSystemMsg() {
        try {
            // Runs only while the first-login preference is set. The flag is cleared only after
            // both inserts succeed, so an exception before that leaves it set for the next login.
            boolean isFirstLogin = PreferencesUtils.getFirstLogin(this);
            if (isFirstLogin){
                Contact contact = new Contact();
                // The contact uid 8000 equals the message's sessionId and sender "8000", which
                // ties the message to this contact.
                contact.uid = 8000;
                contact.sex = 0;
                contact.rename = getResources().getString(R.string.team);
                contact.nickname = getResources().getString(R.string.team);
                contact.birthday = System.currentTimeMillis();
                contact.type = Contact.ContactType.TEAM;
                ContactSqlManager.insertContact(contact);

                IMessage msg = new IMessage();
                msg.msgId = AppManager.getUUID();
                msg.sessionId = "8000";
                msg.msgType = IMessage.MessageType.TEXT;
                msg.createTime = System.currentTimeMillis();
                msg.serverTime = System.currentTimeMillis();
                msg.content = getResources().getString(R.string.team_init_msg);
                msg.status = 2;
                msg.isSend = false;
                msg.sender = "8000";
                msg.isRead = false;
                msg.boxType = 1;

                IMessageSqlManager.insertIMessage(msg, true);
                PreferencesUtils.setFirstLogin(this, false);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 选择图片来源
     */
    private void showImageSelectDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.image_from);
        builder.setNegativeButton(R.string.cancel, null);
        // Item position 0 opens the camera and 1 opens the gallery; the dialog is dismissed after
        // either.
        builder.setItems(
                new String[]{getResources().getString(R.string.photography),
                        getResources().getString(R.string.gallery)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                openCamera();
                                break;
                            case 1:
                                openAlbums();
                                break;
                        }
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * 打开照相机
     */
    private void openCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A UUID plus ".jpg" under the image directory gives each capture a new file name.
            mPhotoPath = FileAccessorUtils.getImagePathName() + "/" + getPhotoFileName();

            mPhotoFile = new File(mPhotoPath);
            if (!mPhotoFile.exists()) {
                try {
                    mPhotoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The same file URI goes to the camera as EXTRA_OUTPUT and into the field that
            // onActivityResult reads later.
            mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoOnSDCardUri);
            startActivityForResult(intent, CAMERA_RESULT);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 获取照相文件的自动命名
     */
    private String getPhotoFileName() {
        return AppManager.getUUID() + ".jpg";
    }

    /**
     * 打开图册
     */
    private void openAlbums() {
        Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // Asks any app that handles ACTION_GET_CONTENT for an image; the chosen URI returns in the
        // result Intent's data.
        openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(openAlbumIntent, ALBUMS_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            //拍照上传头像
            if (resultCode == RESULT_OK && requestCode == CAMERA_RESULT) {
                // Broadcasts a media scan for the new photo, then sends it to the crop step.
                if (mPhotoOnSDCardUri != null) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mPhotoOnSDCardUri);
                    this.sendBroadcast(intent);

                    cutPhoto(mPhotoOnSDCardUri);
                }
            }
            //相册上传头像
            else if (resultCode == RESULT_OK && requestCode == ALBUMS_RESULT) {
                if (data != null) {
                    Uri originalUri = data.getData();
                    if (originalUri != null) {
                        cutPhoto(Uri.parse("file://" + FileUtils.getPath(this, originalUri)));
                    }
                }
            }
            //裁切完成
            else if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
                // Only a successful crop replaces mPortraitUri, so a cancelled crop keeps any
                // earlier portrait.
                final Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    mHead.setImageURI(Uri.parse("file://" + resultUri.getPath()));
                    mPortraitUri = resultUri;
                }
            }
            //裁切错误
            else if (resultCode == UCrop.RESULT_ERROR) {
                ToastUtil.showMessage(R.string.img_crop_failure);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void upload(Uri uri){
        // Uploads the cropped file by its local path into the configured bucket under the portrait
        // path; the outcome arrives in OSSFileUploadTask.
        new OSSFileUploadTask().request(OSSConfig.bucketName, OSSFileConfig.getPortraitPath(), uri.getPath());
    }

    /**
     * 裁剪照片
     */
    private void cutPhoto(Uri uri) {
        try {
            // The destination file is created empty in the default directory before UCrop writes
            // to it.
            mCutPhotoPath = new File(FileAccessorUtils.getDefaultPathName(), AppManager.getUUID());

            if (!mCutPhotoPath.exists()) {//如果不存在，就创建一个文件
                mCutPhotoPath.createNewFile();
            }
            Uri destinationUri = Uri.fromFile(mCutPhotoPath);
            // The crop is fixed at 1:1 and capped at 800 by 800 pixels; UCrop answers through
            // onActivityResult with REQUEST_CROP.
            UCrop.of(uri, destinationUri)
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(800, 800)
                    .start(this);

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /*
     * 上传图片
     */
    class OSSFileUploadTask extends OSSFileUploadRequest{

        @Override
        public void onPostExecute(String url) {
            register(url);
        }

        @Override
        public void onErrorExecute(String errorMsg) {
            ToastUtil.showMessage(R.string.portrait_upload_failure);
            ProgressDialogUtils.instance(RegisterSubmitActivity.this).dismiss();
        }
    }

    /**
     * 注册
     */
    class RegisterTask extends RegisterRequest {
        @Override
        public void onPostExecute(User user) {
            try {
                ProgressDialogUtils.instance(RegisterSubmitActivity.this).dismiss();
                //注册成功
                if (user != null) {
                    // Account, user id, session id and the login flag are saved, and AppManager
                    // gets the user, before the next screen starts.
                    PreferencesUtils.setLoginAccount(RegisterSubmitActivity.this, mPhone);
                    PreferencesUtils.setLoginUserId(RegisterSubmitActivity.this, user.uid);

                    AppManager.setClientUser(user);
                    AppManager.setIsLogin(true);

                    PreferencesUtils.setSessionId(RegisterSubmitActivity.this, user.sessionId);
                    PreferencesUtils.setIsLogin(RegisterSubmitActivity.this, true);

                    Intent intent = new Intent();
                    // appUIStyle 1 opens the style1 MainActivity, 2 opens MainNavigationActivity,
                    // and any other value opens this package's MainActivity. The first check reads
                    // AppManager's client user, which was just set to this user.
                    if (AppManager.getClientUser().appUIStyle == 1){
                        intent.setClass(RegisterSubmitActivity.this, com.velrorio.yicfjmmy.style1.activity.MainActivity.class);
                    }
                    else if (user.appUIStyle == 2){
                        intent.setClass(RegisterSubmitActivity.this, MainNavigationActivity.class);
                    } else {
                        intent.setClass(RegisterSubmitActivity.this, MainActivity.class);
                    }
                    intent.putExtra("is_from_new_register", true);
                    startActivity(intent);
                    // finishAll closes the activity stack so Back cannot return to registration;
                    // the IM login, analytics sign-in and system message below still run in this
                    // callback.
                    BaseActivity.finishAll();

                    // YTX sdk 登陆
                    IMCoreHelper.init(RegisterSubmitActivity.this, ECInitParams.LoginMode.FORCE_LOGIN);

                    //友盟统计
                    MobclickAgent.onProfileSignIn(String.valueOf(AppManager.getClientUser().uid));

                    //发送一条初始化消息
                    sendInitSystemMsg();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onErrorExecute(String error) {
            // The request's error text is shown as it is.
            ProgressDialogUtils.instance(RegisterSubmitActivity.this).dismiss();
            ToastUtil.showMessage(error);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking starts here and ends in onPause, keyed by the class name.
        MobclickAgent.onPageStart(RegisterSubmitActivity.this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(RegisterSubmitActivity.this.getClass().getName());
        MobclickAgent.onPause(this);
    }
}
