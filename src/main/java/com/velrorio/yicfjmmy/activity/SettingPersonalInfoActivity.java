/*
 * Lets the signed-in user edit their profile fields and save them to the server. setupData copies
 * the client user from AppManager into mUser through clone() and fills each row. Clicking a row
 * opens a dialog, a picker or a child activity, and its result writes both the row's view and the
 * matching mUser field. Saving compares mUser with the stored client user: with no change the
 * screen just closes; with a new avatar it first uploads the cropped image, then sends every field
 * through UpdateUserInfoTask. To get a new avatar the user takes a photo or picks one from the
 * album, crops it with uCrop, and onActivityResult keeps the cropped file's Uri in mPortraitUri
 * for that later upload.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.config.OSSConfig;
import com.velrorio.yicfjmmy.config.OSSFileConfig;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.fragment.DatePickerFragment;
import com.velrorio.yicfjmmy.listener.UserDataChangeListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.City;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.OSSFileUploadRequest;
import com.velrorio.yicfjmmy.net.UpdateUserInfoRequest;
import com.velrorio.yicfjmmy.utils.CheckUtil;
import com.velrorio.yicfjmmy.utils.DateUtil;
import com.velrorio.yicfjmmy.utils.FileAccessorUtils;
import com.velrorio.yicfjmmy.utils.FileUtils;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import pl.charmas.android.tagview.TagView;

/**
 * 文件名：SettingPersonalInfoActivity.java
 * 描    述：设置个人信息页面
 */
public class SettingPersonalInfoActivity extends BaseActivity implements View.OnClickListener, DatePickerFragment.DatePickerDialogListener {

    private RelativeLayout mPortraitLay;  //头像
    private RelativeLayout mNicknameLay;    //昵称
    private RelativeLayout mEmailLay;    //邮箱
    private RelativeLayout mGenderLay;      //性别
    private RelativeLayout mBirthdayLay;    //生日
    private RelativeLayout mJobLay;//工作
    private RelativeLayout mEmotionStatusLay;  //感情状态
    private RelativeLayout mEduLevelLay;//学历
    private RelativeLayout mCityLay;//城市
    private RelativeLayout mSignatrueLay;   //个性签名
    private RelativeLayout mWechatAccountLay;   //微信号
    private RelativeLayout mQQAccountLay;   //QQ号
    private RelativeLayout mMyTagLay;          //我的标签
    private RelativeLayout mInterestTagLay;    //我的兴趣

    private SimpleDraweeView mPortraitImage; //头像
    private TextView mGender;                //性别
    private TextView mBirthday;              //生日
    private TextView mNickname;              //昵称
    private TextView mEmail;                 //邮箱
    private TextView mSignature;                   //个性签名
    private TextView mWechatNumber;               //微信号
    private TextView mQQNumber;                 //QQ号
    private TextView mEmotionStatus;            //感情状态
    private TextView mCity;                   //城市
    private TextView mEduLevel;             //学历
    private TagView mPersonalityTag;          //个性标签
    private TagView mInterestTag;             //兴趣标签

    private TextView mMyPersonality;//暂无个性标签
    private TextView mMyInterest;//暂无对趣标签

    private TextView mJobs;//正在工作
    /**
     * Type codes passed to showTagDialog; each picks the tag list, custom list and TagView that
     * the dialog reads and writes.
     */
    private static final int PERSONALITY_TAG = 0; //个性标签
    private static final int INTEREST_TAG = 1; //兴趣标签

    /**
     * Type codes for showListDialog; each picks the TextView and mUser field that the chosen item
     * is written to.
     */
    private static final int SELECT_JOBS = 0X6A; //工作
    private static final int SELECT_EMOTION_STATUS = 0X69;  //情感状态
    private static final int SELECT_EDU_LEVEL = 0X6B;    //学历

    /**
     * Type codes for showEditDialog, whose OK handler routes the entered text by these values.
     */
    public static final int EDIT_NICKNAME = 0X65; //编辑昵称
    public static final int EDIT_EMAIL = 0X66;    //编辑邮箱
    public static final int EDIT_WECHAT =0x67;//账号
    public static final int EDIT_QQ=0x68;//QQ


    /**
     * Working profile being edited, taken from AppManager.getClientUser().clone() in setupData and
     * compared with the stored client user through equals to detect unsaved changes.
     */
    private User mUser;

    /**
     * Last tag or list dialog created, kept so the custom-title click handler in showTagDialog can
     * dismiss it.
     */
    private AlertDialog mAlertDialog;               //对话框

    /**
     * File Uri given to the camera as EXTRA_OUTPUT; onActivityResult reads it back to find the
     * captured photo.
     */
    private Uri mPhotoOnSDCardUri;    //拍照上传

    /**
     * Destination file for the uCrop output, created in cutPhoto before the crop starts.
     */
    public File mCutPhotoPath;  //截图

    private File mPhotoFile; //拍照路径

    private String mPhotoPath; //照片路径

    private String mPortraitImagePath;

    /**
     * Set to empty lists in setupData and read by showTagDialog, which puts their entries ahead of
     * the preset choices.
     */
    private List<String> mCustomPersonalityTag;//自定义个性标签

    private List<String> mCustomInterestTag; //自定义兴趣标签

    /**
     * Uri of the cropped avatar, set only after a successful crop and used by updateInfo as the
     * file to upload.
     */
    private Uri mPortraitUri; //头像

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; crop results come
     * back under UCrop.REQUEST_CROP instead.
     */
    public static final int CAMERA_RESULT = 0xc9;       //相机
    public static final int ALBUMS_RESULT = 0Xca;       //相册
    public static final int MODIFY_SIGNATURE_RESULT = 0xcc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_personal_info);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        // Order matters: views must be found before listeners are attached and before setupData
        // writes into them.
        setupViews();
        setupEvent();
        setupData();
    }

    /**
     * 初始化布局
     */
    private void setupViews() {
        mPortraitLay = (RelativeLayout) findViewById(R.id.portrait_lay);
        mNicknameLay = (RelativeLayout) findViewById(R.id.nickname_lay);
        mEmailLay = (RelativeLayout) findViewById(R.id.email_lay);
        mGenderLay = (RelativeLayout) findViewById(R.id.gender_lay);
        mBirthdayLay = (RelativeLayout) findViewById(R.id.birthday_lay);
        mJobLay = (RelativeLayout) findViewById(R.id.job_lay);
        mSignatrueLay = (RelativeLayout) findViewById(R.id.signatrue_lay);
        mMyTagLay = (RelativeLayout) findViewById(R.id.my_tag_lay);
        mInterestTagLay = (RelativeLayout) findViewById(R.id.interest_tag_lay);
        mWechatAccountLay = (RelativeLayout) findViewById(R.id.wechat_account_lay);
        mQQAccountLay = (RelativeLayout) findViewById(R.id.qq_account_lay);
        mEmotionStatusLay=(RelativeLayout)findViewById(R.id.emotion_status_lay);
        mEduLevelLay=(RelativeLayout) findViewById(R.id.edu_level_lay);
        mCityLay=(RelativeLayout) findViewById(R.id.city_lay);

        mPortraitImage = (SimpleDraweeView) findViewById(R.id.portrait_image);
        mGender = (TextView) findViewById(R.id.gender);
        mBirthday = (TextView) findViewById(R.id.birthday);
        mNickname = (TextView) findViewById(R.id.nickname);
        mEmail = (TextView) findViewById(R.id.email);
        mSignature = (TextView) findViewById(R.id.signature);
        mWechatNumber = (TextView) findViewById(R.id.wechat_number);
        mQQNumber = (TextView) findViewById(R.id.qq_number);
        mCity=(TextView) findViewById(R.id.city);
        mEduLevel=(TextView)findViewById(R.id.edu_level);

        mPersonalityTag = (TagView) findViewById(R.id.personality_tag);
        mInterestTag = (TagView) findViewById(R.id.interest_tag);
        mMyPersonality = (TextView) findViewById(R.id.my_personality);
        mMyInterest = (TextView) findViewById(R.id.my_interest);

        mJobs = (TextView) findViewById(R.id.jobs);
        mEmotionStatus = (TextView) findViewById(R.id.emotion_status);
    }

    /**
     * 初始化事件
     */
    private void setupEvent() {
        mPortraitLay.setOnClickListener(this);
        mNicknameLay.setOnClickListener(this);
        mEmailLay.setOnClickListener(this);
        mGenderLay.setOnClickListener(this);
        mBirthdayLay.setOnClickListener(this);
        mJobLay.setOnClickListener(this);
        mSignatrueLay.setOnClickListener(this);
        mMyTagLay.setOnClickListener(this);
        mInterestTagLay.setOnClickListener(this);
        mWechatAccountLay.setOnClickListener(this);
        mQQAccountLay.setOnClickListener(this);
        mEmotionStatusLay.setOnClickListener(this);
        mEduLevelLay.setOnClickListener(this);
        mCityLay.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void setupData() {
        // Any exception while filling the form is only printed, so the rows after the failing step
        // stay unset.
        try {
            mUser = new User();
            // Edits go to mUser; AppManager.setClientUser receives it only in UpdateUserInfoTask
            // after the server accepts the update.
            mUser = (User) AppManager.getClientUser().clone();

            mCustomPersonalityTag = new ArrayList<String>();
            mCustomInterestTag = new ArrayList<String>();

            // Sex 0 shows female; every other value shows male.
            if (mUser.sex == 0){
                mGender.setText(getResources().getString(R.string.female)); //女
            }else{
                mGender.setText(getResources().getString(R.string.male)); //男
            }

            // birthday holds epoch milliseconds; onDatePicked formats it again with the same
            // pattern.
            Date date = new Date(mUser.birthday);
            mBirthday.setText(DateUtil.formatDateByFormat(date, DateUtil.DEFAULT_PATTERN));

            mNickname.setText(mUser.nickname);
            mEmail.setText(mUser.email);
            mSignature.setText(mUser.signature); //个性签名
            // A null wechat, qq, jobs or edu level is shown as empty text.
            mWechatNumber.setText(mUser.wechat == null ? "" : mUser.wechat);
            mQQNumber.setText(mUser.qq == null ? "" : mUser.qq);
            mEmotionStatus.setText(mUser.emotionStatus); //情感状态
            mJobs.setText(mUser.jobs == null ? "" : mUser.jobs); //工作
            mEduLevel.setText(mUser.eduLevel==null?"":mUser.eduLevel);
            // Filled only when both province and city are set. When they are equal, as
            // showCityDialog stores them for a single-level pick, the name is shown once;
            // otherwise both are joined without a separator, e.g. province P and city C show PC.
            if (!TextUtils.isEmpty(mUser.province) && !TextUtils.isEmpty(mUser.city)){
                if(mUser.province.equals(mUser.city)){
                    mCity.setText(mUser.city);
                }else{
                    mCity.setText(mUser.province + mUser.city);
                }
            }


            setPortrait(); //设置头像


            // Each call shows the tag view, or its placeholder text when the list is null or
            // empty.
            setTagView(mPersonalityTag, mUser.personalityTag, mMyPersonality); //个性标签
            setTagView(mInterestTag, mUser.interestTag, mMyInterest);  //兴趣标签
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 设置头像
     */
    private void setPortrait() {
        // OSSImageConfig turns the stored avatar value into the image URL that is loaded.
        mPortraitImagePath = OSSImageConfig.getAvatarUrl(mUser.avatarUrl); //获取urlPath

        mPortraitImage.setImageURI(Uri.parse(mPortraitImagePath)); //显示头像
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other item falls through to the base class.
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.save) {
            updateInfo();
        } else if (id == android.R.id.home) {
            // Up navigation behaves like the back key: unsaved changes prompt before leaving, and
            // an unchanged profile closes at once.
            if (!mUser.equals(AppManager.getClientUser())) {
                showBackDialog();
            } else {
                finish();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // Only the ACTION_DOWN of the back key is handled here, and returning true stops the
        // default finish, so leaving passes the same unsaved-change check as the Up button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!mUser.equals(AppManager.getClientUser())) {
                showBackDialog();
            } else {
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    private void showBackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.tips));

        // The whole message is tinted gray by a span that runs from index 0 to its length.
        SpannableString message = new SpannableString(getString(R.string.personal_info_edit_back_tips));
        message.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_text)),
                0, message.length(), 0);
        builder.setMessage(message);

        // Leaving without saving drops the edits held in mUser.
        builder.setNegativeButton(R.string.no_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        // Runs the same save path as the save menu item; the screen closes only when the update
        // succeeds.
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateInfo();
            }
        });

        builder.show();
    }


    /**
     * First step of a save that includes a new avatar: it uploads the cropped file, and on success
     * replaces mUser.avatarUrl, which held the local crop path, with the returned value before
     * sending the profile update.
     */
    class OSSFileUploadTask extends OSSFileUploadRequest {
        @Override
        public void onPostExecute(String result) {
            mUser.avatarUrl = result;
            modifyUserInfo();
        }

        @Override
        public void onErrorExecute(String error) {
            ToastUtil.showMessage(R.string.portrait_upload_failure);
            ProgressDialogUtils.instance(SettingPersonalInfoActivity.this).dismiss();

            showUpdateFailureDialog();
        }
    }


    /**
     * Last step of every save. On success mUser becomes the client user, listeners get the new
     * data and the screen closes; on failure the server's message is shown and the edits stay in
     * mUser for another try.
     */
    class UpdateUserInfoTask extends UpdateUserInfoRequest {
        @Override
        public void onPostExecute(Boolean aBoolean) {
            AppManager.setClientUser(mUser);
            UserDataChangeListener.getInstance().notifyDataChanged(mUser);
            ProgressDialogUtils.instance(SettingPersonalInfoActivity.this).dismiss();
            finish();
        }

        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(SettingPersonalInfoActivity.this).dismiss();
            ToastUtil.showMessage(error);
            showUpdateFailureDialog();
        }
    }


    /**
     * Sends every editable field in one request, not only those that changed.
     */
    private void modifyUserInfo() {
        new UpdateUserInfoTask().request(mUser.nickname,
                mUser.birthday,
                mUser.avatarUrl,
                mUser.email,
                mUser.province,
                mUser.city,
                mUser.signature,
                mUser.qq,
                mUser.wechat,
                mUser.emotionStatus,
                mUser.eduLevel,
                mUser.jobs,
                mUser.personalityTag,
                mUser.interestTag);
    }

    /**
     * Entry point for saving. An unchanged profile just finishes. Otherwise the progress dialog is
     * shown and the two avatar URLs are compared, with null and empty treated alike; equal URLs
     * skip the upload. After a crop, mUser.avatarUrl holds the local crop path, so it differs from
     * the stored value and the file at mPortraitUri is uploaded first.
     */
    private void updateInfo() {
        if (!mUser.equals(AppManager.getClientUser())) {
            ProgressDialogUtils.instance(SettingPersonalInfoActivity.this).show(R.string.dialog_request_modify_info);

            String leftAvatarUrl = TextUtils.isEmpty(mUser.avatarUrl) ? "" : mUser.avatarUrl;
            String rightAvatarUrl = TextUtils.isEmpty(AppManager.getClientUser().avatarUrl) ?
                    "" : AppManager.getClientUser().avatarUrl;
            if (leftAvatarUrl.equals(rightAvatarUrl)) {
                modifyUserInfo();
            } else {
                if (mPortraitUri != null) {
                    new OSSFileUploadTask().request(OSSConfig.bucketName, OSSFileConfig.getPortraitPath(), mPortraitUri.getPath());
                }
            }
        } else {
            finish();
        }
    }

    /**
     * Offers to stay on the screen with the edits kept, or to give up and finish; errors while
     * building the dialog are only printed.
     */
    private void showUpdateFailureDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.personal_info_update_failure);

            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.giveup, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });

            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        // One Intent is built on every click, but only the signature row uses it.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.portrait_lay:
                showImageSelectDialog(); //拍照和相册
                break;

            case R.id.nickname_lay:
                // The last argument is the input length cap: 16 for the nickname, 20 for the
                // email, and 15 and 11 for the two account rows.
                showEditDialog(EDIT_NICKNAME, R.string.input_nickname_hint, R.string.my_nickname, mUser.nickname,
                        InputType.TYPE_CLASS_TEXT, -1, 16);
                break;

            case R.id.email_lay:
                showEditDialog(EDIT_EMAIL, R.string.input_email_hint, R.string.my_email, mUser.email,
                        InputType.TYPE_CLASS_TEXT, -1, 20);
                break;

            case R.id.birthday_lay:
                showDatePickerDialog(); //生日选择
                break;
            case R.id.job_lay:  //工作
                // The chosen string itself, not its index, is stored on mUser; the same holds for
                // emotion status and education level.
                showListDialog(getResources().getStringArray(R.array.jobs), SELECT_JOBS, R.string.job, false);
                break;
            case R.id.city_lay:
                // The city tree is parsed from a raw JSON resource on every tap, then shown from
                // its top level with no province.
                Gson gson =new Gson();
                String cityListString = FileUtils.readFileFromRaw(this, R.raw.citylist);
                Type type = new TypeToken<List<City>>(){}.getType();
                List<City>citys=gson.fromJson(cityListString, type);
                showCityDialog(citys,null);
                break;
            case R.id.emotion_status_lay: //感情状态
                showListDialog(getResources().getStringArray(R.array.emotion_status),
                        SELECT_EMOTION_STATUS, R.string.emotion_status, false);
                break;
            case R.id.edu_level_lay:
                showListDialog(getResources().getStringArray(R.array.edu_level),SELECT_EDU_LEVEL,
                        R.string.edu_level, false);
                break;
            case R.id.signatrue_lay:

                // The displayed signature is passed under the key signature, and onActivityResult
                // reads the edited one back under the same key.
                intent.setClass(this, ModifySignatureActivity.class);
                intent.putExtra("signature", mSignature.getText().toString()); //签名
                startActivityForResult(intent, MODIFY_SIGNATURE_RESULT);
                break;

            case R.id.wechat_account_lay: //微信
                showEditDialog(EDIT_WECHAT, R.string.add_wechat_number, R.string.wechat_number, mUser.wechat,
                        InputType.TYPE_CLASS_TEXT, -1, 15);

                break;

            case R.id.qq_account_lay://QQ
                showEditDialog(EDIT_QQ, R.string.add_qq_number, R.string.qq_number, mUser.qq,
                        InputType.TYPE_CLASS_NUMBER, -1, 11);
                break;

            case R.id.my_tag_lay:
                // The preset tags come from a string array; the dialog adds custom tags and the
                // user's current tags to these choices.
                showTagDialog(getResources().getStringArray(R.array.personality_tag), PERSONALITY_TAG, R.string.personality_tag);
                break;

            case R.id.interest_tag_lay:
                showTagDialog(getResources().getStringArray(R.array.interest_tag), INTEREST_TAG, R.string.interest_tag);//兴趣
                break;

            default:
                break;

        }
    }
    /**
     * Builds the item labels in list order, so the dialog index which matches citys.get(which).
     */
    private String[] getCityNames(List<City>citys){
        List<String>names = new ArrayList<>();
        for(int i =0;i<citys.size();i++){
            names.add(citys.get(i).name);
        }
        return names.toArray(new String[0]);
    }
    /**
     * Shows one level of the city tree; province is null at the top level and holds the parent's
     * name at the second level.
     */
    private void showCityDialog(final List<City>citys,final String province){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.city);
        builder.setItems(getCityNames(citys), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                City c = citys.get(which);
                // Drills down when the entry has children and the first child's name differs from
                // its own. E.g. entry P with children [P, X] counts as a final pick, while P with
                // children [A, B] opens a second dialog listing A and B.
                if(c.citys!=null&&c.citys.size()>0&&!c.name.equals(c.citys.get(0).name))
                showCityDialog(c.citys,c.name);
                else{
                    String city;
                     // At the top level, or under the hard-coded province literal, the picked name
                     // is stored as both province and city, so setupData later shows it once;
                     // under any other province both names are kept and shown joined.
                     if((!TextUtils.isEmpty(province)&&province.equals("海外"))||TextUtils.isEmpty(province)){ //同城市
                         city=c.name;
                         mUser.province=c.name;
                         mUser.city=c.name;
                     }else{
                         city=province+c.name;
                         mUser.province=province;
                         mUser.city=c.name;
                     }
                        mCity.setText(city);
                }
            }
        });

        builder.show();
    }
    /**
     * Shows tagStr as coloured tags in tagView and hides the placeholder textView, or the reverse
     * when the list is null or empty.
     */
    private void setTagView(TagView tagView, List<String> tagStr, TextView textView) {
        List<TagView.Tag> tags = new ArrayList<TagView.Tag>();

        if (tagStr != null && !tagStr.isEmpty()) {
            tagView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);

            String[] tag_colors = getResources().getStringArray(R.array.tag_colors);
            List<Integer> colors = new ArrayList<Integer>();
            for (int i = 0; i < tagStr.size(); i++) {
                String tag = tagStr.get(i);

                // With five colours, max is 4 and nextInt(5) returns 0 to 4; a new random colour
                // is drawn for each tag whenever the view is rebuilt.
                int max = tag_colors.length - 1;
                int min = 0;
                Random random = new Random();
                // The index ranges over min..max, every colour of tag_colors.
                int index = random.nextInt(max - min + 1) + min;
                colors.add(index);

                tags.add(new TagView.Tag(tag, Color.parseColor(tag_colors[index])));
            }

            // Tags are separated by two spaces.
            tagView.setTags(tags, "  ");
        } else {
            tagView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Multi-choice dialog that lets the user pick up to 10 tags of the given type and replaces
     * that list on mUser when OK is pressed.
     */
    private void showTagDialog(String[] tagData, final int type, int titleResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(titleResId);

        // Choices start as a mutable copy of the preset array, with the custom tags inserted
        // first. E.g. presets [A, B] and user tags [C, A] give [C, A, B], with C and A checked.
        List<String> tagList = new ArrayList<String>(Arrays.asList(tagData));
        List<String> list = new ArrayList<String>();
        if (type == PERSONALITY_TAG) {
            list = mUser.personalityTag;
            tagList.addAll(0,mCustomPersonalityTag);
        } else if (type == INTEREST_TAG) {
            list = mUser.interestTag;
            tagList.addAll(0,mCustomInterestTag);
        }


        if (list!= null && list.size() > 0) {
            for (int k =0; k < list.size(); k++) {
                if (!tagList.contains(list.get(k))) {
                    // Each missing user tag is inserted at index 0, so several extras appear in
                    // reverse: user tags [C, D] with neither present give [D, C, ...].
                    tagList.add(0, list.get(k));
                }
            }
        }

        final String[] tagsArray = tagList.toArray(new String[0]);

        // Mirrors the dialog's check state and is what the OK handler reads.
        final boolean[] checkedItems = new boolean[tagsArray.length];

        if (list != null && list.size() > 0) {
            for (int i = 0; i < tagsArray.length; i++) {
                for (int j = 0; j < list.size(); j++) {
                    if (tagsArray[i].equals(list.get(j))) {
                        checkedItems[i] = true;
                    }
                }
            }
        }

        //标题
        final android.view.View view = getLayoutInflater().inflate(R.layout.widget_list_dialog_custom_edit, null);
        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(titleResId);
        TextView custom_edit = (TextView)view.findViewById(R.id.custom_edit);
        custom_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title action only closes the dialog; mAlertDialog is assigned at the
                // end of this method, before the dialog is shown.
                mAlertDialog.dismiss();
            }
        });
        builder.setCustomTitle(view);

        builder.setMultiChoiceItems(tagsArray, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                ListView lv = ((AlertDialog)dialog).getListView();

                checkedItems[which] = isChecked;

                // Counts the checks after the new state is applied; an 11th check is undone in
                // both the ListView and checkedItems, so at most 10 stay selected.
                int checkedCount = 0;
                for (int j = 0; j < checkedItems.length; j++) {
                    if(checkedItems[j]){
                        checkedCount++;
                    }
                }

                if (checkedCount > 10) {
                    ToastUtil.showMessage("您选择的标签已达上限");
                    lv.setItemChecked(which, false);
                    checkedItems[which] = false;
                }
            }
        });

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
                ListView lv = ((AlertDialog)dialog).getListView();
                List<String> tags = new ArrayList<String>();
                // Selected tags are collected in dialog order, replace the user's list entirely,
                // and the tag view is redrawn.
                for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                    if(checkedItems[i]){
                        tags.add(tagsArray[i]);
                    }
                }

                if (type == PERSONALITY_TAG) {
                    mUser.personalityTag = tags;
                    setTagView(mPersonalityTag, mUser.personalityTag, mMyPersonality);
                } else if (type == INTEREST_TAG) {
                    mUser.interestTag = tags;
                    setTagView(mInterestTag, mUser.interestTag, mMyInterest);
                }
            }
        });

        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Single-line text dialog for four profile fields: type decides where the text goes,
     * inputMaxLeng caps its length through a LengthFilter, and inputType sets the keyboard.
     */
    private void showEditDialog(final int type, int hintResId, int titleResId, String content,
                                int inputType, int tagType, int inputMaxLeng) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(titleResId);

        LayoutInflater inflater = LayoutInflater.from(this);
        final android.view.View view = inflater.inflate(R.layout.widget_dialog_input, null);


        final EditText input = (EditText) view.findViewById(R.id.input);

        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(inputMaxLeng)});
        input.setInputType(inputType);

        input.setText(content);
        input.setHint(hintResId);

        builder.setView(view);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty input is ignored and leaves the field unchanged, and an invalid email
                // shows a toast and is not stored; the dialog still closes in both cases.
                if (!TextUtils.isEmpty(input.getText().toString())) {
                    String content = input.getText().toString();
                    if (type == EDIT_NICKNAME) {
                        mNickname.setText(content);
                        mUser.nickname = content;
                    } else if (type == EDIT_EMAIL) {
                        if (!CheckUtil.isEmail(content)) {
                            ToastUtil.showMessage(R.string.input_email_error);
                        } else {
                            mEmail.setText(content);
                            mUser.email = content;
                        }
                    } else if (type == EDIT_WECHAT) {
                        mWechatNumber.setText(content);
                        mUser.wechat = content;
                    } else if (type == EDIT_QQ) {
                        mQQNumber.setText(content);
                        mUser.qq = content;
                    }
                }

            }
        });

        builder.show();
    }

    /**
     * Single-choice list dialog with a custom title view whose title action is hidden unless
     * isShowCustomEdit is true.
     */
    private void showListDialog(final String[] data, final int type, int titleResId, boolean isShowCustomEdit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(titleResId);

        android.view.View view = getLayoutInflater().inflate(R.layout.widget_list_dialog_custom_edit, null);

        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(titleResId);
        TextView custom_edit = (TextView)view.findViewById(R.id.custom_edit);
        custom_edit.setVisibility(View.GONE);
        if (isShowCustomEdit) {
            custom_edit.setVisibility(View.VISIBLE);
            custom_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        builder.setCustomTitle(view);

        // Tapping an item writes data[which] to the view and the mUser field chosen by type, and
        // the dialog closes.
        builder.setItems(data, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (type == SELECT_JOBS) {
                    mJobs.setText(data[which]);
                    mUser.jobs = data[which];
                } else if (type == SELECT_EMOTION_STATUS) {
                    mEmotionStatus.setText(data[which]);
                    mUser.emotionStatus = data[which];
                }else if(type==SELECT_EDU_LEVEL) {
                    mEduLevel.setText(data[which]);
                    mUser.eduLevel=data[which];
                }

            }
        });

        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * 显示对话框
     */
    private void showImageSelectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.image_from));// 标题
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);  //取消

        // Item 0 opens the camera and item 1 the album, matching the order of this array.
        builder.setItems(new String[]{
                        getResources().getString(R.string.photograph), getResources().getString(R.string.gallery)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                openCamera();      //打开相机
                                break;
                            case 1:
                                openAlbums();     //打开相册
                                break;
                        }
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * 打开相机
     */
    private void openCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Each capture gets a new file name from AppManager.getUUID() under the image folder;
            // the file is created empty first if it does not exist.
            mPhotoPath = FileAccessorUtils.getImagePathName() + "/" + AppManager.getUUID() + ".jpg";

            mPhotoFile = new File(mPhotoPath);

            if (!mPhotoFile.exists()) {
                try {
                    mPhotoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Passing this file Uri as EXTRA_OUTPUT sends the photo to mPhotoPath, where
            // onActivityResult finds it through mPhotoOnSDCardUri.
            mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoOnSDCardUri);
            startActivityForResult(intent, CAMERA_RESULT);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 打开相册
     */
    private void openAlbums() {
        // Asks for image content only; the picked Uri comes back as the result intent's data.
        Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
        openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(openAlbumIntent, ALBUMS_RESULT);
    }

    /**
     * 剪切图片
     *
     * @param uri uri地址
     */
    private void cutPhoto(Uri uri) {

        try {
            // The crop output goes to a new file named by getUUID() in the default folder; uCrop
            // keeps a 1:1 aspect ratio with at most 800 by 800 pixels and returns to this activity
            // under UCrop.REQUEST_CROP.
            mCutPhotoPath =new File(FileAccessorUtils.getDefaultPathName(), AppManager.getUUID());

            if (!mCutPhotoPath.exists()) {  //如果没有文件
                mCutPhotoPath.createNewFile(); //创建文件
            }
            Uri destinationUri=Uri.fromFile(mCutPhotoPath);
            UCrop.of(uri,destinationUri)
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(800, 800)
                    .start(this);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 显示日期选择对话框
     */
    private void showDatePickerDialog() {
        // The displayed birthday text seeds the picker, and the picked date comes back through
        // onDatePicked.
        DialogFragment newFragment = DatePickerFragment.newInstance(mBirthday.getText().toString());
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void onDatePicked(DialogFragment dialog, Calendar c) {
        try {
            // Only the millisecond value is stored; the row is shown with the same pattern
            // setupData uses.
            mUser.birthday = c.getTimeInMillis();

            Date date = new Date(mUser.birthday);
            mBirthday.setText(DateUtil.formatDateByFormat(date, DateUtil.DEFAULT_PATTERN));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch needs RESULT_OK except the crop-error branch, which tests for
        // UCrop.RESULT_ERROR alone.
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (resultCode == RESULT_OK && requestCode == CAMERA_RESULT) { //拍照
                if (mPhotoOnSDCardUri != null) {

                    // The new photo is announced to the media scanner before it is cropped.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mPhotoOnSDCardUri);
                    sendBroadcast(intent); //通知SD卡告诉系统可以进行扫描

                    cutPhoto(mPhotoOnSDCardUri);

                }
            } else if (resultCode == RESULT_OK && requestCode == ALBUMS_RESULT) { //相册
                if (data != null) {

                    Uri originalUri = data.getData();

                    if (originalUri != null) {
                        cutPhoto(Uri.parse("file://"+FileUtils.getPath(this,originalUri)));//裁剪图片
                    }
                }
            } else if (resultCode == RESULT_OK && requestCode == MODIFY_SIGNATURE_RESULT) {      //个性签名
                if (data != null) {
                    String signature = data.getStringExtra("signature");
                    mSignature.setText(signature); //setText

                    mUser.signature = signature;
                }
            }else if (resultCode==RESULT_OK&&requestCode==UCrop.REQUEST_CROP){ //裁剪成功
                // The crop result replaces the shown avatar at once, but the upload waits for
                // save; mUser.avatarUrl now holds a local path, so updateInfo sees a changed
                // avatar.
                final Uri resultUri=UCrop.getOutput(data);

                if(resultUri!=null){
                    mPortraitImage.setImageURI(Uri.parse("file://"+resultUri.getPath())); //显示

                    mPortraitUri=resultUri; //头像地址
                    mUser.avatarUrl=resultUri.getPath(); //urlPath
                }
            }else if(resultCode== UCrop.RESULT_ERROR){ //裁剪错误时候
                ToastUtil.showMessage(R.string.img_crop_failure);
            }
        } catch (Exception e) {
            // Any failure while handling a result is only printed, and the form keeps its previous
            // state.
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //友盟统计
        MobclickAgent.onPageStart(this.getClass().getName());
        // Analytics tracking: the page start above uses the class name and is paired with the page
        // end in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        //友盟统计
        MobclickAgent.onPageEnd(this.getClass().getName());
        // Closes the page and session started in onResume.
        MobclickAgent.onPause(this);
    }
}
