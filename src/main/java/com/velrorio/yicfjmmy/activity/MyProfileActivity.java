/*
 * Shows the signed-in user's own profile and lets them manage profile photos and the front cover
 * image. Profile fields come from AppManager.getClientUser() in setupData, which runs again
 * whenever UserDataChangeListener reports a change for the same uid. A new grid photo goes from
 * the chooser result through CreateImage on the shared executor, then through MyHandler back to
 * the main thread, into an OSS upload and finally AddPictureTask. A front cover goes from the
 * camera or album through a uCrop step, then an OSS upload and UpdateFrontCoverTask. A progress
 * dialog is shown at the start of each network chain and dismissed by whichever callback ends it.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.adapter.ProfilePictureAdapter;
import com.velrorio.yicfjmmy.config.OSSConfig;
import com.velrorio.yicfjmmy.config.OSSFileConfig;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.listener.UserDataChangeListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.Picture;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.AddPictureRequest;
import com.velrorio.yicfjmmy.net.DeletePictureRequest;
import com.velrorio.yicfjmmy.net.OSSFileUploadRequest;
import com.velrorio.yicfjmmy.net.UpdateFrontCoverRequest;
import com.velrorio.yicfjmmy.utils.AstroUtil;
import com.velrorio.yicfjmmy.utils.DateUtil;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.velrorio.yicfjmmy.utils.FileAccessorUtils;
import com.velrorio.yicfjmmy.utils.FileUtils;
import com.velrorio.yicfjmmy.utils.ImageUtil;
import com.velrorio.yicfjmmy.utils.ImgInfo;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import pl.charmas.android.tagview.TagView;

/**
 * Acts as its own listener for the edit button, the avatar and map views, grid clicks and long
 * clicks, and user data changes, so each callback switches on the view id or state.
 */
public class MyProfileActivity extends BaseActivity implements View.OnClickListener, UserDataChangeListener.OnUserDataChangeListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the flows apart by these
     * values together with UCrop.REQUEST_CROP.
     */
    public static final int PHOTO_CHOSER_RESULT = 101;
    /**
     * The Message.what value CreateImage posts and MyHandler matches to pass the compressed image
     * back to the main thread.
     */
    public static final int HANDLER_CREATE_IMAGE_SUCCESS_FLAG = 102;
    public static final int CAMERA_RESULT = 201;
    public static final int ALBUMS_RESULT = 202;

    private TextView mUserId, mNickname, mAge, mGender, mJob, mEmotionStatus, mEduLevel, mSignature,
            mWechatNumber, mQQ, mVipTag, mHometown, mAddress, mBarNickname, mAstro;
    private SimpleDraweeView mBackdrop, mHeadPortrait, mLocationImg;
    private LinearLayout mMyTagLay, mInterestTagLay, mAddressLay;
    private TextView mPictureNum, mEditUserInfo;
    private TagView mPersonalityTag, mInterestTag;
    private GridView mImgsGridView;
    private ProfilePictureAdapter mProfilePictureAdapter;
    private User mUser;
    /**
     * Crop destination file, given a fresh UUID name on each cutPhoto call.
     */
    public File mCutPhotoPath;
    /**
     * Camera output file and its path and Uri, kept in fields because onActivityResult for
     * CAMERA_RESULT reads mPhotoOnSDCardUri instead of the returned intent.
     */
    private File mPhotoFile;
    private String mPhotoPath;
    private Uri mPhotoOnSDCardUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myprofile);
        final Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }

        // The order matters: setupEvent and setupData both use the views that setupViews looks up.
        setupViews();

        setupEvent();

        setupData();
    }

    private void setupViews() {
        mBackdrop = (SimpleDraweeView) findViewById(R.id.backdrop);
        mHeadPortrait = (SimpleDraweeView) findViewById(R.id.head_portrait);
        mImgsGridView = (GridView) findViewById(R.id.imgs_grid);
        mEditUserInfo = (TextView) findViewById(R.id.edit_user_info);
        mPictureNum = (TextView) findViewById(R.id.picture_num);
        mBarNickname = (TextView) findViewById(R.id.bar_nickname);
        mUserId = (TextView) findViewById(R.id.user_id);
        mNickname = (TextView) findViewById(R.id.nickname);
        mAge = (TextView) findViewById(R.id.age);
        mAstro = (TextView) findViewById(R.id.astro);
        mGender = (TextView) findViewById(R.id.gender);
        mHometown = (TextView) findViewById(R.id.hometown);
        mJob = (TextView) findViewById(R.id.job);
        mEmotionStatus = (TextView) findViewById(R.id.emotion_status);
        mEduLevel = (TextView) findViewById(R.id.edu_level);
        mSignature = (TextView) findViewById(R.id.signature);
        mWechatNumber = (TextView) findViewById(R.id.wechat_number);
        mQQ = (TextView) findViewById(R.id.qq_number);
        mLocationImg = (SimpleDraweeView) findViewById(R.id.location_img);
        mAddressLay = (LinearLayout) findViewById(R.id.address_lay);
        mAddress = (TextView) findViewById(R.id.address);
        mPersonalityTag = (TagView) findViewById(R.id.personality_tag);
        mInterestTag = (TagView) findViewById(R.id.interest_tag);
        mMyTagLay = (LinearLayout) findViewById(R.id.my_tag_lay);
        mInterestTagLay = (LinearLayout) findViewById(R.id.interest_tag_lay);
        mVipTag = (TextView) findViewById(R.id.vip_tag);
    }

    private void setupEvent() {
        mEditUserInfo.setOnClickListener(this);
        UserDataChangeListener.getInstance().addOnUserDataChangeListener(this);
        mImgsGridView.setOnItemClickListener(this);
        mImgsGridView.setOnItemLongClickListener(this);
        mHeadPortrait.setOnClickListener(this);
        mLocationImg.setOnClickListener(this);
    }

    /**
     * Fills every view from the client user and rebuilds the photo grid adapter; it is also the
     * refresh path for onUserDataChanged. The whole body sits in one try block, so an exception
     * part way, such as a null user, leaves the later views unchanged.
     */
    private void setupData() {
        try {
            mUser = new User();
            mUser = AppManager.getClientUser();
            mHeadPortrait.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(mUser.avatarUrl)));
            if (!TextUtils.isEmpty(mUser.frontCover)) {
                mBackdrop.setImageURI(Uri.parse(OSSImageConfig.getPictureUrl(mUser.frontCover)));
            }

            // Hometown shows only when both parts are set; if province equals city the name shows
            // once, otherwise the two are joined with no separator.
            if (!TextUtils.isEmpty(mUser.province) && !TextUtils.isEmpty(mUser.city)) {
                if (mUser.province.equals(mUser.city)) {
                    mHometown.setText(mUser.city);
                } else {
                    mHometown.setText(mUser.province + mUser.city);
                }
            }
            mUserId.setText(String.valueOf(mUser.uid));
            mNickname.setText(mUser.nickname);
            // Age is derived from the birthday millis by DateUtil and gets a unit suffix appended.
            mAge.setText(String.valueOf(DateUtil.getAge(new Date(mUser.birthday))) + "岁");
            // A sex value of 0 selects one label; every other value selects the other.
            mGender.setText(mUser.sex == 0 ? "女" : "男");
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(mUser.birthday));
            // Calendar.MONTH is zero-based, so 1 is added; a birthday on March 21 gives MONTH 2,
            // and AstroUtil gets (3, 21).
            String astro = AstroUtil.getAstro(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
            mAstro.setText(astro);
            mJob.setText(mUser.jobs);
            mEmotionStatus.setText(mUser.emotionStatus);
            mEduLevel.setText(mUser.eduLevel);
            mSignature.setText(mUser.signature);
            mWechatNumber.setText(mUser.wechat);
            mQQ.setText(mUser.qq);
            mBarNickname.setText(mUser.nickname);

            // Each tag list also controls the visibility of its surrounding layout: empty or null
            // hides it.
            setTagView(mPersonalityTag, mUser.personalityTag, mMyTagLay);
            setTagView(mInterestTag, mUser.interestTag, mInterestTagLay);

            if (mUser.isMember) {
                mVipTag.setVisibility(View.VISIBLE);
            } else {
                mVipTag.setVisibility(View.GONE);
            }

            // The location block shows only when longitude and latitude are both non-zero and an
            // address text exists, so a user at exactly 0 on either axis is treated as having no
            // location.
            if (AppManager.getClientUser().longitude != 0 && AppManager.getClientUser().latitude != 0 && !TextUtils.isEmpty(AppManager.getClientUser().locationAddress)) {
                mAddressLay.setVisibility(View.VISIBLE);
                setMap();
            } else {
                mAddressLay.setVisibility(View.GONE);
            }

            // A null picture list counts as 0 photos; the adapter still receives the null list,
            // and AddPictureTask swaps in a new adapter when the first photo arrives.
            mPictureNum.setText(String.format(getString(R.string.picture_num_format), mUser.pictures != null ? mUser.pictures.size() : 0));
            mProfilePictureAdapter = new ProfilePictureAdapter(this, mUser.pictures, true);
            mImgsGridView.setAdapter(mProfilePictureAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setMap() {
        try {
            // The map image height is 150dp in pixels, for example 300px at density 2. The width
            // is the screen width in pixels minus 16dp, so the size parameter reads like "w*300".
            int h = DensityUtil.dip2px(this, 150);
            int w = (DensityUtil.getWidthInPx(this) - DensityUtil.dip2px(this, 16));
            double longitude = AppManager.getClientUser().longitude;
            double latitude = AppManager.getClientUser().latitude;
            // The static map request puts longitude before latitude in the location parameter, at
            // zoom 15 and scale 1, with the size worked out above.
            String url = "http://restapi.amap.com/v3/staticmap?location=" + longitude + "," + latitude + "&zoom=15&size="
                    + w + "*" + h + "&key=YOUR_AMAP_KEY&scale=1";
            mLocationImg.setImageURI(Uri.parse(url));
            mAddress.setText(AppManager.getClientUser().locationAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置TagView的Tag
     */
    private void setTagView(TagView tagView, List<String> tagStr, View view) {
        List<TagView.Tag> tags = new ArrayList<TagView.Tag>();
        if (tagStr == null || tagStr.isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            /**Tag Colors Define**/
            String[] tag_colors = getResources().getStringArray(R.array.tag_colors);
            List<Integer> colors = new ArrayList<Integer>();

            for (int i = 0; i < tagStr.size(); i++) {
                String tag = tagStr.get(i);
                int max = tag_colors.length - 1;
                int min = 0;
                Random random = new Random();
                // Picks a random index in [0, length-1]; with 5 colours, nextInt(5) + 0 gives 0 to
                // 4. Colours are random on each call, so a refresh can recolour the same tags.
                int index = random.nextInt(max - min + 1) + min;
                colors.add(index);
                tags.add(new TagView.Tag(tag, Color.parseColor(tag_colors[index])));
            }
            // The second argument is the separator the tag view places between tags.
            tagView.setTags(tags, "  ");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_profile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case that opens a screen sets its target class; the front cover case opens the
        // image source dialog instead and leaves the intent unused.
        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.update_personal_info:
                intent.setClass(MyProfileActivity.this, SettingPersonalInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.update_front_cover_photos:
                showImageSelectDialog();
                break;
            case R.id.send_feedback:
                intent.setClass(MyProfileActivity.this, FeedbackActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Intent intent = new Intent();
            // A tap opens the viewer when the user already has 8 or more photos or when it is not
            // on the last grid cell. Otherwise, with fewer than 8 photos, the last cell starts the
            // chooser. For example, with 3 photos and a count of 4, position 3 opens the chooser
            // and positions 0 to 2 open the viewer.
            if ((mUser.pictures != null && mUser.pictures.size() >= 8) || position != mProfilePictureAdapter.getCount() - 1) {
                ArrayList<String> pictureUrls = new ArrayList<>();
                // The viewer gets full picture URLs for all photos plus the tapped position; with
                // no photos nothing starts.
                if (AppManager.getClientUser().pictures != null && AppManager.getClientUser().pictures.size() > 0) {
                    for (Picture pic : AppManager.getClientUser().pictures) {
                        pictureUrls.add(OSSImageConfig.getPictureUrl(pic.path));
                    }
                    intent.setClass(this, PhotoViewPagerActivity.class);
                    intent.putExtra("position", position);
                    intent.putStringArrayListExtra("picture_urls", pictureUrls);
                    startActivity(intent);
                }
            } else {
                intent.setClass(this, PhotoChoserActivity.class);
                // Only one photo can be picked per add, which matches onActivityResult using only
                // the first returned path.
                intent.putExtra("max_picture_sel_num", 1);
                startActivityForResult(intent, PHOTO_CHOSER_RESULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The tapped item goes to the delete confirmation only when it is a non-null Picture;
            // any exception from the cast is caught and logged.
            Picture pic = (Picture) parent.getItemAtPosition(position);
            if (pic != null) {
                showDeletePictureDialog(pic);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true consumes the long press, so no normal item click follows it.
        return true;
    }

    /**
     * 选择照片对话框
     */
    private void showImageSelectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.image_from));
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        // The item index decides the source: 0 is the camera and 1 is the album, matching the
        // order of the labels.
        builder.setItems(new String[]{getResources().getString(R.string.photograph), getResources().getString(R.string.gallery)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        openCamera();
                        break;
                    case 1:
                        openAlbums();
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 打开相册
     */
    private void openAlbums() {
        // Asks any content picker for an image; the result Uri is turned into a file path in
        // onActivityResult before cropping.
        Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
        openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(openAlbumIntent, ALBUMS_RESULT);
    }

    /**
     * 打开照相机
     */
    private void openCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes into a pre-created file with a UUID name under the image
            // directory. Its Uri is passed as EXTRA_OUTPUT and also stored so the CAMERA_RESULT
            // branch can find the photo.
            mPhotoPath = FileAccessorUtils.getImagePathName() + "/" + AppManager.getUUID() + ".jpg";
            mPhotoFile = new File(mPhotoPath);
            if (!mPhotoFile.exists()) {
                try {
                    // A failure to create the file is only logged, and the camera is still
                    // launched with the same Uri.
                    mPhotoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    mPhotoOnSDCardUri);
            startActivityForResult(intent, CAMERA_RESULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDeletePictureDialog(final Picture picture) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete_tips));
        SpannableString message = new SpannableString(getString(R.string.delete_picture_content_tips));
        // Colours the whole message text grey, from index 0 to its length.
        message.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_text)), 0, message.length(), 0);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProgressDialogUtils.instance(MyProfileActivity.this).show(R.string.dialog_request_delete_picture);
                // The dialog is shown before the request and dismissed by DeletePictureTask on
                // success or error.
                new DeletePictureTask(picture).request(picture.id);
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Only RESULT_OK results are handled per request code. A chooser result takes the
            // first returned path into compression and upload.
            if (resultCode == RESULT_OK && requestCode == PHOTO_CHOSER_RESULT) {
                if (data != null) {
                    List<String> list = data.getStringArrayListExtra("photo_paths");
                    if (list != null && list.size() > 0) {
                        compressPictures(list.get(0));
                    }
                }
            } else if (resultCode == RESULT_OK && requestCode == CAMERA_RESULT) {
                // After a camera shot, a media scan broadcast for the new file is sent so other
                // apps can see it, and then the photo goes into the crop step.
                if (mPhotoOnSDCardUri != null) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            mPhotoOnSDCardUri);
                    sendBroadcast(intent);

                    cutPhoto(mPhotoOnSDCardUri);
                }
            } else if (resultCode == RESULT_OK && requestCode == ALBUMS_RESULT) {
                if (data != null) {
                    Uri originalUri = data.getData();
                    if (originalUri != null) {
                        cutPhoto(Uri.parse("file://" + FileUtils.getPath(this, originalUri)));
                    }
                }
            } else if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
                final Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    // The cropped file is shown at once as the backdrop, before the upload
                    // confirms it.
                    mBackdrop.setImageURI(Uri.parse("file://" + resultUri.getPath()));
                    uploadFrontCover(resultUri);
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                ToastUtil.showMessage(R.string.img_crop_failure);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uploadFrontCover(Uri uri) {
        ProgressDialogUtils.instance(this).show(R.string.dialog_request_modify_front_cover);
        // Uploads the cropped file to the bucket under a front cover object path;
        // OSSFileUploadFrontCoverTask carries on from there.
        new OSSFileUploadFrontCoverTask().request(OSSConfig.bucketName, OSSFileConfig.getFrontCoverPath(), uri.getPath());
    }

    /**
     * 切割图片
     */
    private void cutPhoto(Uri uri) {
        try {
            mCutPhotoPath = new File(FileAccessorUtils.getDefaultPathName(), AppManager.getUUID());
            if (!mCutPhotoPath.exists()) {
                mCutPhotoPath.createNewFile();
            }
            Uri destinationUri = Uri.fromFile(mCutPhotoPath);
            UCrop.of(uri, destinationUri)
                    .withAspectRatio(5, 4)
                    .withMaxResultSize(800, 800)
                    .start(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress dialog and compresses on the shared executor so the UI thread is not
     * blocked; the dialog stays open until the upload chain ends.
     */
    public void compressPictures(String path) {
        ProgressDialogUtils.instance(this).show(R.string.dialog_request_publish_feed);
        CreateImage task = new CreateImage(path);
        AppManager.getExecutorService().submit(task);
    }

    /**
     * Runs on an executor thread and cannot touch views, so it posts the ImgInfo through mHandler
     * to the main thread.
     */
    class CreateImage implements Runnable {

        private String path;

        public CreateImage(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            ImgInfo info = ImageUtil.createImgInfo(path);
            Message msg = Message.obtain();
            msg.what = HANDLER_CREATE_IMAGE_SUCCESS_FLAG;
            msg.obj = info;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Static, holding the activity weakly, so a pending message does not keep a destroyed activity
     * alive; messages that arrive after it is gone are dropped.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<MyProfileActivity> mActivity;

        public MyHandler(MyProfileActivity activity) {
            mActivity = new WeakReference<MyProfileActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyProfileActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case HANDLER_CREATE_IMAGE_SUCCESS_FLAG:
                    Object o = msg.obj;
                    // Only a non-null ImgInfo goes on to addPicture.
                    if (o != null && o instanceof ImgInfo) {
                        activity.addPicture((ImgInfo) o);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Built during construction on the main thread, so handleMessage, and with it addPicture, runs
     * on the main thread.
     */
    private Handler mHandler = new MyHandler(this);

    /**
     * Describes the compressed image as a Picture and uploads it. One OSS path is used both as the
     * upload key and as pic.path, so the record that is added later points at the uploaded object.
     */
    public void addPicture(ImgInfo info) {
        String path = OSSFileConfig.getPicturePath();
        Picture pic = new Picture();
        // Width, height and MIME type come from the bitmap options of the compressed file, and the
        // size from info.totalLen.
        BitmapFactory.Options options = ImageUtil.getBitmapOptions(new File(info.imgPath).getAbsolutePath());
        pic.width = options.outWidth;
        pic.height = options.outHeight;
        pic.path = path;
        pic.size = info.totalLen;
        pic.form = options.outMimeType;

        List<Picture> pics = new ArrayList<>();
        pics.add(pic);
        new OSSFileUploadTask(pics).request(OSSConfig.bucketName, path, info.imgPath);
    }

    /**
     * Keeps the Picture list so that, once the upload succeeds, the same records are registered
     * through AddPictureTask; the upload result string is not used.
     */
    class OSSFileUploadTask extends OSSFileUploadRequest {
        public List<Picture> pictures;

        public OSSFileUploadTask(List<Picture> pictures) {
            this.pictures = pictures;
        }

        @Override
        public void onPostExecute(String result) {
            new AddPictureTask().request(pictures);
        }

        @Override
        public void onErrorExecute(String error) {
            ToastUtil.showMessage(R.string.photo_upload_failure);
            ProgressDialogUtils.instance(MyProfileActivity.this).dismiss();
        }
    }

    class OSSFileUploadFrontCoverTask extends OSSFileUploadRequest {
        @Override
        public void onPostExecute(String result) {
            // The returned object path is stored on mUser and, when non-null, sent to the server
            // as the new front cover.
            mUser.frontCover = result;
            if (result != null) {
                new UpdateFrontCoverTask().request(result);
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ToastUtil.showMessage(R.string.uoload_failure);
            ProgressDialogUtils.instance(MyProfileActivity.this).dismiss();
        }
    }

    class AddPictureTask extends AddPictureRequest {

        @Override
        public void onPostExecute(List<Picture> pictures) {
            ProgressDialogUtils.instance(MyProfileActivity.this).dismiss();
            // An empty or null response changes nothing apart from closing the dialog.
            if (pictures != null && pictures.size() > 0) {
                if (AppManager.getClientUser().pictures == null) {
                    AppManager.getClientUser().pictures = pictures;
                    // The grid's adapter was built on the null list, so it gets the new one.
                    mProfilePictureAdapter = new ProfilePictureAdapter(MyProfileActivity.this, pictures, true);
                    mImgsGridView.setAdapter(mProfilePictureAdapter);
                } else {
                    // New photos are inserted at index 0, so the newest show first in the grid.
                    AppManager.getClientUser().pictures.addAll(0, pictures);
                }
                // mUser.pictures is pointed at the client user's list so the count and the limit
                // of 8 in onItemClick see the new photo.
                mUser.pictures = AppManager.getClientUser().pictures;
                mPictureNum.setText(String.format(getString(R.string.picture_num_format), mUser.pictures != null ? mUser.pictures.size() : 0));
                mProfilePictureAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(MyProfileActivity.this).dismiss();
            ToastUtil.showMessage(error);
        }
    }

    class DeletePictureTask extends DeletePictureRequest {

        private Picture picture;

        public DeletePictureTask(Picture picture) {
            this.picture = picture;
        }

        @Override
        public void onPostExecute(Boolean result) {
            ProgressDialogUtils.instance(MyProfileActivity.this).dismiss();
            if (result) {
                if (AppManager.getClientUser().pictures != null && AppManager.getClientUser().pictures.size() > 0) {
                    // Removes the first local picture whose id matches the deleted one; the break
                    // stops the loop right after the removal.
                    for (int i = 0; i < AppManager.getClientUser().pictures.size(); i++) {
                        Picture p = AppManager.getClientUser().pictures.get(i);
                        if (p.id == picture.id) {
                            AppManager.getClientUser().pictures.remove(i);
                            break;
                        }
                    }
                }
                // The count is read from mUser.pictures and the adapter is told to redraw after
                // the removal.
                mPictureNum.setText(String.format(getString(R.string.picture_num_format),
                        mUser.pictures == null ? 0 : mUser.pictures.size()));
                mProfilePictureAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(MyProfileActivity.this).dismiss();
            ToastUtil.showMessage(error);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.head_portrait:
                // Opens the avatar full screen using the native avatar URL from OSSImageConfig.
                String url = OSSImageConfig.getNativeAvatarUrl(AppManager.getClientUser().avatarUrl, 1);
                intent.setClass(this, PhotoViewActivity.class);
                intent.putExtra("image_url", url);
                startActivity(intent);
                break;
            case R.id.location_img:
                intent.setClass(this, LocationDetailActivity.class);
                // The map view passes the stored coordinates as doubles to the location detail
                // screen.
                intent.putExtra("latitude", AppManager.getClientUser().latitude);
                intent.putExtra("longitude", AppManager.getClientUser().longitude);
                startActivity(intent);
                break;
            case R.id.edit_user_info:
                intent.setClass(this, SettingPersonalInfoActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onUserDataChanged(User user) {
        // Refreshes only for changes to the signed-in user; other users' updates and null are
        // ignored.
        if (user != null && user.uid == AppManager.getClientUser().uid) {
            setupData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in setupEvent so the singleton holds no reference to a
        // destroyed activity.
        UserDataChangeListener.getInstance().removeOnUserDataChangeListener(this);
    }

    class UpdateFrontCoverTask extends UpdateFrontCoverRequest {

        @Override
        public void onPostExecute(String result) {
            // Ends the front cover chain started in uploadFrontCover by closing its progress
            // dialog and showing a success toast.
            ProgressDialogUtils.instance(MyProfileActivity.this).dismiss();
            ToastUtil.showMessage(R.string.modify_success);
        }

        @Override
        public void onErrorExecute(String error) {
            ToastUtil.showMessage(R.string.portrait_upload_failure);
            ProgressDialogUtils.instance(MyProfileActivity.this).dismiss();
        }
    }

}
