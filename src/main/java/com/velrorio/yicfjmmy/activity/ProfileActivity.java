/*
 * Shows another user's profile, fetched by the user id passed in the launching intent, and offers
 * follow, chat, gifts, dating, reporting and blocking. onCreate binds views, then listeners, then
 * starts the UserInfoTask request. When the request returns, it stores the User in mUser, and
 * setUserInfo fills every section from it. setUserInfo may also start an AMap around-search, whose
 * first result is drawn as a static map and cached per uid in the local database. Click handlers
 * do nothing until mUser is set, and the request subclasses report each server result back to the
 * screen with toasts.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.adapter.ProfilePictureAdapter;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.db.manager.NearbyLocationSqlManager;
import com.velrorio.yicfjmmy.im.model.NearbyLocation;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.AMapPoi;
import com.velrorio.yicfjmmy.model.Picture;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.AMapAroundSearchRequest;
import com.velrorio.yicfjmmy.net.AddBlacklistRequest;
import com.velrorio.yicfjmmy.net.AddVisitorsRequest;
import com.velrorio.yicfjmmy.net.FollowRequest;
import com.velrorio.yicfjmmy.net.ReportRequest;
import com.velrorio.yicfjmmy.net.UserInfoRequest;
import com.velrorio.yicfjmmy.utils.AstroUtil;
import com.velrorio.yicfjmmy.utils.DateUtil;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import mehdi.sakout.fancybuttons.FancyButton;

import pl.charmas.android.tagview.TagView;

/**
 * Acts as the single click listener for all profile buttons and as the item listener for the
 * picture grid, routing each by view id or grid position.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private SimpleDraweeView mBackdrop;
    private SimpleDraweeView mHeadPortrait;
    private GridView mImgsGridView;
    private TextView mPictureNum;
    private LinearLayout mPicturesLay;
    private FancyButton mSeeWechat;
    private FancyButton mSeeQQ;
    private FancyButton mSeePhone;
    private LinearLayout mContactDetailsLay;
    private LinearLayout mWechatNumberLay;
    private LinearLayout mQQNumberLay;
    private LinearLayout mPhoneNumberLay;
    private TextView mBarNickname;
    private SimpleDraweeView mLocationImg;
    private TextView mAddress;
    private LinearLayout mAddressLay;
    private FancyButton mSendMsg;
    private FancyButton mSupport;
    private FancyButton mSendFlower;
    private FancyButton mDating;
    private TextView mOnlineStatus;
    private TextView mUserId;
    private TextView mNickname;
    private TextView mAge;
    private TextView mGender;
    private TextView mAstro;
    private TextView mHometown;
    private TextView mJob;
    private TextView mEmotionStatus;
    private TextView mEduLevel;
    private TextView mSignature;
    private TextView mWechatNumber;
    private TextView mQQ;
    private TextView mPhone;
    private LinearLayout mMyTagLay;
    private TagView mPersonalityTag;
    private TagView mInterestTag;
    private LinearLayout mInterestTagLay;
    private CoordinatorLayout mMainContent;

    /**
     * Coordinates of the user's shown location, filled in by setMapView or the around-search; a
     * value of zero means no location is known, and the map click is then ignored.
     */
    public double mLongitude;
    public double mLatitude;
    /**
     * The profile owner's uid taken from the intent, or -1 when the extra is missing.
     */
    private int mUId;
    private ProfilePictureAdapter mProfilePictureAdapter;
    private TextView mEditUserInfo;
    private AlertDialog mNoBeansCoinAlertDialog;
    private TextView mVipTag;
    /**
     * Stays null until UserInfoTask succeeds; onClick checks it, and other code that reads it runs
     * only after it is set.
     */
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: views must be bound before listeners are attached, and both
        // before setupData, because the request's result writes into those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }

        setupViews();

        setupEvent();

        setupData();
    }

    private void setupViews() {
        mMainContent = (CoordinatorLayout) findViewById(R.id.main_content);
        mBackdrop = (SimpleDraweeView) findViewById(R.id.backdrop);
        mHeadPortrait = (SimpleDraweeView) findViewById(R.id.head_portrait);
        mImgsGridView = (GridView) findViewById(R.id.imgs_grid);
        mPictureNum = (TextView) findViewById(R.id.picture_num);
        mPicturesLay = (LinearLayout) findViewById(R.id.pictures_lay);

        mSeeWechat = (FancyButton) findViewById(R.id.see_wechat);
        mSeeQQ = (FancyButton) findViewById(R.id.see_qq);
        mSeePhone = (FancyButton) findViewById(R.id.see_phone);
        mContactDetailsLay = (LinearLayout) findViewById(R.id.contact_details_lay);
        mWechatNumberLay = (LinearLayout) findViewById(R.id.wechat_number_lay);
        mQQNumberLay = (LinearLayout) findViewById(R.id.qq_number_lay);
        mPhoneNumberLay = (LinearLayout) findViewById(R.id.phone_number_lay);

        mBarNickname = (TextView) findViewById(R.id.bar_nickname);
        mLocationImg = (SimpleDraweeView) findViewById(R.id.location_img);
        mAddressLay = (LinearLayout) findViewById(R.id.address_lay);
        mAddress = (TextView) findViewById(R.id.address);
        mOnlineStatus = (TextView) findViewById(R.id.online_status);

        mSendMsg = (FancyButton) findViewById(R.id.send_msg);
        mSupport = (FancyButton) findViewById(R.id.support);
        mSendFlower = (FancyButton) findViewById(R.id.send_flower);
        mDating = (FancyButton) findViewById(R.id.dating);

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
        mPhone = (TextView) findViewById(R.id.phone_number);

        mPersonalityTag = (TagView) findViewById(R.id.personality_tag);
        mInterestTag = (TagView) findViewById(R.id.interest_tag);
        mMyTagLay = (LinearLayout) findViewById(R.id.my_tag_lay);
        mInterestTagLay = (LinearLayout) findViewById(R.id.interest_tag_lay);
        mEditUserInfo = (TextView) findViewById(R.id.edit_user_info);
        // The edit entry is hidden because this screen shows someone else's profile.
        mEditUserInfo.setVisibility(View.GONE);

        mVipTag = (TextView) findViewById(R.id.vip_tag);

    }

    private void setupEvent() {
        mSendMsg.setOnClickListener(this);
        mSupport.setOnClickListener(this);
        mSeeWechat.setOnClickListener(this);
        mSeeQQ.setOnClickListener(this);
        mSeePhone.setOnClickListener(this);
        mImgsGridView.setOnItemClickListener(this);
        mHeadPortrait.setOnClickListener(this);
        mSendFlower.setOnClickListener(this);
        mDating.setOnClickListener(this);
        mLocationImg.setOnClickListener(this);
    }

    private void setupData() {
        // A missing extra yields the default -1, which is treated as an error, so no request is
        // sent and the content is never filled.
        mUId = getIntent().getIntExtra("user_id", -1);
        if (mUId == -1) {
            ToastUtil.showMessage(R.string.user_id_error);
        } else {
            // The progress dialog opened here is dismissed in both the success and error callbacks
            // of UserInfoTask.
            ProgressDialogUtils.instance(this).show(R.string.dialog_request_load_data);
            new UserInfoTask().request(mUId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.report:
                showReportDialog();
                break;
            case R.id.black:
                showBlackDialog();
                break;
        }
        // Both menu entries only open a confirmation dialog; the request is sent from that
        // dialog's OK button, and the super result is still returned.
        return super.onOptionsItemSelected(item);
    }

    private void showReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.report_abuse);

        String[] items = getResources().getStringArray(R.array.report_abuse);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_single_choice, items);
        // Preselecting index 0 means getCheckedItemPosition always has a valid row when OK is
        // pressed. The null listener keeps the dialog open while the choice changes.
        builder.setSingleChoiceItems(adapter, 0, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView lw = ((AlertDialog) dialog).getListView();
                // The chosen report reason is sent as its display text, not its index, so a reason
                // 2 selection sends items[2] verbatim.
                String item = (String) lw.getAdapter().getItem(lw.getCheckedItemPosition());
                new ReportTask().request(mUId, item);
            }
        });
        builder.show();
    }

    private void showBlackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.black_people);
        builder.setMessage(R.string.black_people_tips);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Blocking goes ahead only after the user confirms; AddBlacklistTask then shows a
                // toast for success or error.
                new AddBlacklistTask().request(mUId);
            }
        });
        builder.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // If mUser is still null, the field access throws and the catch swallows it, so a tap
        // before loading opens nothing.
        try {
            ArrayList<String> pictureUrls = new ArrayList<String>();
            if (mUser.pictures != null && mUser.pictures.size() > 0) {
                for (Picture pic : mUser.pictures) {
                    // Every picture path is turned into a full URL, so the viewer receives the
                    // whole list and uses the tapped grid position as its start page.
                    pictureUrls.add(OSSImageConfig.getPictureUrl(pic.path));
                }
            }
            if (pictureUrls.size() > 0) {
                Intent intent = new Intent();
                intent.setClass(this, PhotoViewPagerActivity.class);
                intent.putExtra("position", position);
                intent.putStringArrayListExtra("picture_urls", pictureUrls);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before the profile has loaded are ignored entirely.
        if (mUser != null) {
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.head_portrait:
                    // Opens a larger version of the avatar, built by getNativeAvatarUrl with
                    // argument 1, in the single photo viewer.
                    String url = OSSImageConfig.getNativeAvatarUrl(mUser.avatarUrl, 1);
                    intent.setClass(this, PhotoViewActivity.class);
                    intent.putExtra("image_url", url);
                    startActivity(intent);
                    break;
                case R.id.location_img:
                    // Both coordinates must be non-zero, which only happens once setMapView or the
                    // around-search has run.
                    if (mLatitude != 0 && mLongitude != 0) {
                        intent.setClass(this, LocationDetailActivity.class);
                        intent.putExtra("latitude", mLatitude);
                        intent.putExtra("longitude", mLongitude);
                        startActivity(intent);
                    }
                    break;
                case R.id.send_flower:
                    intent.setClass(this, FlowerShopActivity.class);
                    intent.putExtra("user", mUser);
                    startActivity(intent);
                    break;
                case R.id.dating:
                    intent.setClass(this, DatingApplyActivity.class);
                    intent.putExtra("user_id", mUser.uid);
                    startActivity(intent);
                    break;
                case R.id.send_msg:
                    intent.setClass(this, ChatActivity.class);
                    intent.putExtra("user_id", mUser.uid);
                    intent.putExtra("nickname", mUser.nickname);
                    intent.putExtra("face_url", mUser.avatarUrl);
                    startActivity(intent);
                    break;
                case R.id.support:
                    // The request only flips the follow state; FollowTask updates the label and
                    // mUser.isFollow when the server answers.
                    new FollowTask().request(mUser.uid);
                    break;
                case R.id.see_wechat:
                case R.id.see_qq:
                case R.id.see_phone:
                    // The three contact buttons share one path. When channelStatus is 0 or the
                    // stored latestVCode differs from this build's version code, members get a
                    // toast and non-members are sent to the membership dialog. In any other case
                    // the tap does nothing.
                    if (AppManager.getClientUser().channelStatus == 0 || AppManager.getClientUser().latestVCode != AppManager.getVersionCode()) {
                        if (AppManager.getClientUser().isMember) {
                            ToastUtil.showMessage("为保护用户隐私，该功能已暂停服务");
                        } else {
                            showMemberDialog();
                        }
                    }
                    break;
            }
        }
    }

    private void showNoBeansCoinDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_voip_beans_coin_recharge, null);
            SimpleDraweeView avatar = (SimpleDraweeView) view.findViewById(R.id.avatar);
            TextView nickname = (TextView) view.findViewById(R.id.nickname);
            FancyButton cancel = (FancyButton) view.findViewById(R.id.cancel);
            FancyButton buy = (FancyButton) view.findViewById(R.id.buy);
            TextView content_tips = (TextView) view.findViewById(R.id.content_tips);
            TextView beans_coin_num = (TextView) view.findViewById(R.id.beans_coin_num);
            content_tips.setText(R.string.see_social_no_beans_coin_content_tips);
            beans_coin_num.setText(R.string.see_social_beans_coin_num);
            avatar.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(mUser.avatarUrl)));
            nickname.setText(mUser.nickname);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNoBeansCoinAlertDialog.dismiss();
                }
            });
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProfileActivity.this, MyBeansCoinActivity.class);
                    startActivity(intent);
                    mNoBeansCoinAlertDialog.dismiss();
                }
            });
            builder.setView(view);
            mNoBeansCoinAlertDialog = builder.create();
            mNoBeansCoinAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mNoBeansCoinAlertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMemberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.no_member_socially_tips);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK closes the dialog before opening the member center, so it is not left behind
                // when the user returns.
                dialog.dismiss();
                Intent intent = new Intent(ProfileActivity.this, MemberCenterActivity.class);
                startActivity(intent);
            }
        });
        builder.show();
    }

    /**
     * Handles the profile request. Only a non-null result reveals the content and stores mUser,
     * and setUserInfo runs only after mUser has been assigned.
     */
    class UserInfoTask extends UserInfoRequest {

        @Override
        public void onPostExecute(User result) {
            ProgressDialogUtils.instance(ProfileActivity.this).dismiss();
            if (result != null) {
                // The main content is made visible only here, so a failed or empty response leaves
                // it as the layout set it.
                mMainContent.setVisibility(View.VISIBLE);
                mUser = result;
                setUserInfo();
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(ProfileActivity.this).dismiss();
            ToastUtil.showMessage(error);
        }
    }

    class AMapAroundSearchTask extends AMapAroundSearchRequest {

        @Override
        public void onPostExecute(List<AMapPoi> aMapPois) {
            try {
                // Only the first POI is used. An empty or null list hides the address row.
                if (aMapPois != null && aMapPois.size() > 0) {
                    AMapPoi poi = aMapPois.get(0);
                    // The POI location is a "longitude,latitude" string, so "116.39,39.90" gives
                    // longitude 116.39 and latitude 39.90. A malformed value throws and the catch
                    // leaves the row as it was.
                    String[] location = poi.location.split(",");
                    double longitude = Double.parseDouble(location[0]);
                    double latitude = Double.parseDouble(location[1]);
                    mLongitude = longitude;
                    mLatitude = latitude;
                    NearbyLocation nl = new NearbyLocation();
                    nl.uid = mUser.uid;
                    nl.latitude = latitude;
                    nl.longitude = longitude;
                    // The address joins city, district and street name with no separators, and
                    // setMapView later appends a suffix to it.
                    nl.address = poi.cityname + poi.adname + poi.address;
                    nl.createTime = System.currentTimeMillis();
                    nl.province = mUser.province;
                    nl.city = mUser.city;
                    // The new location is drawn first and then cached under the user's uid, so the
                    // next visit finds it through queryByUid in setUserInfo and skips this search.
                    setMapView(nl);
                    //缓存聊天地址信息到本地数据库
                    NearbyLocationSqlManager.insertNearbyLocation(nl);
                } else {
                    mAddressLay.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onErrorExecute(String error) {
            // A failed search hides the address row instead of leaving an empty map.
            mAddressLay.setVisibility(View.GONE);
        }
    }

    class FollowTask extends FollowRequest {

        @Override
        public void onPostExecute(Integer result) {
            // The result value is not read; any success flips the local follow flag, so two
            // successful taps return the label to its starting text.
            mUser.isFollow = !mUser.isFollow;
            if (mUser.isFollow) {
                mSupport.setText(getResources().getString(R.string.cancle_support));
                ToastUtil.showMessage(R.string.follow_success);
            } else {
                mSupport.setText(getResources().getString(R.string.support));
                ToastUtil.showMessage(R.string.follow_cancle);
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ToastUtil.showMessage(error);
        }
    }

    class AddBlacklistTask extends AddBlacklistRequest {

        @Override
        public void onPostExecute(Integer result) {
            ToastUtil.showMessage(R.string.add_blacklist_success);
        }

        @Override
        public void onErrorExecute(String error) {
            ToastUtil.showMessage(error);
        }
    }

    class ReportTask extends ReportRequest {

        @Override
        public void onPostExecute(Integer result) {
            ToastUtil.showMessage(R.string.report_success);
        }

        @Override
        public void onErrorExecute(String error) {
            ToastUtil.showMessage(error);
        }
    }

    /**
     * Fills every section from mUser and decides which sections are visible. It may start the
     * location search and a visitor record. Any exception is caught, which stops the remaining
     * updates.
     */
    private void setUserInfo() {
        try {
            // The cached location, if one exists, is used both for the hometown text and to avoid
            // a new around-search.
            NearbyLocation nl = NearbyLocationSqlManager.queryByUid(mUser.uid);
            mHeadPortrait.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(mUser.avatarUrl)));
            if (!TextUtils.isEmpty(mUser.frontCover)) {
                mBackdrop.setImageURI(Uri.parse(OSSImageConfig.getPictureUrl(mUser.frontCover)));
            }
            if (!TextUtils.isEmpty(mUser.province) && !TextUtils.isEmpty(mUser.city)) {
                // When province and city are equal, the name is shown once, so province "X" with
                // city "X" gives "X" and not "XX".
                if (mUser.province.equals(mUser.city)) {
                    mHometown.setText(mUser.city);
                } else {
                    mHometown.setText(mUser.province + mUser.city);
                }
            }

            // The cached location's province and city overwrite the hometown set from the profile
            // just above.
            if (nl != null && !TextUtils.isEmpty(nl.province) && !TextUtils.isEmpty(nl.city)) {
                if (nl.province.equals(nl.city)) {
                    mHometown.setText(nl.city);
                } else {
                    mHometown.setText(nl.province + nl.city);
                }
            }
            if (mUser.isFollow) {
                mSupport.setText(getResources().getString(R.string.cancle_support));
            } else {
                mSupport.setText(getResources().getString(R.string.support));
            }
            // The contact section is hidden only when all three of WeChat, QQ and phone are empty.
            if (TextUtils.isEmpty(mUser.wechat) && TextUtils.isEmpty(mUser.qq) && TextUtils.isEmpty(mUser.phone)) {
                mContactDetailsLay.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(mUser.wechat)) {
                mSeeWechat.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(mUser.qq)) {
                mSeeQQ.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(mUser.phone)) {
                mSeePhone.setVisibility(View.VISIBLE);
            }
            //是审核用户或者在本地隐藏了入口，就隐藏起来查看联系方式的入口
            if (AppManager.getClientUser().channelStatus == 1 || PreferencesUtils.getIsAvoidCity(this)) {
                mSeeQQ.setVisibility(View.GONE);
                mSeeWechat.setVisibility(View.GONE);
                mSeePhone.setVisibility(View.GONE);
            } else {
                mSeeWechat.setVisibility(View.VISIBLE);
                mSeeQQ.setVisibility(View.VISIBLE);
                mSeePhone.setVisibility(View.VISIBLE);
            }

            mUserId.setText(String.valueOf(mUser.uid));
            mNickname.setText(mUser.nickname);
            // The birthday is epoch milliseconds, and the age is computed from it by
            // DateUtil.getAge.
            mAge.setText(String.valueOf(DateUtil.getAge(new Date(mUser.birthday))) + "岁");
            mGender.setText(mUser.sex == 0 ? "女" : "男");
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(mUser.birthday));
            // Calendar.MONTH counts from zero, so the +1 gives AstroUtil a 1–12 month. A March 21
            // birthday passes (3, 21).
            String astro = AstroUtil.getAstro(c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
            mAstro.setText(astro);

            mJob.setText(mUser.jobs);
            mEmotionStatus.setText(mUser.emotionStatus);
            mEduLevel.setText(mUser.eduLevel);
            mSignature.setText(mUser.signature);
            mWechatNumber.setText(mUser.wechat);
            mQQ.setText(mUser.qq);
            mPhone.setText(mUser.phone);
            mBarNickname.setText(mUser.nickname);

            int resid = 0;
            if (mUser.isOnline) {
                mOnlineStatus.setText("在线");
                resid = R.drawable.shape_online_point;
            } else {
                mOnlineStatus.setText("离线");
                resid = R.drawable.shape_offline_point;
            }
            // The two-argument getDrawable with a null theme is used from API 22. Older releases
            // fall back to the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mOnlineStatus.setCompoundDrawablesWithIntrinsicBounds(AppManager.getContext().getResources().getDrawable(resid, null), null, null, null);
            } else {
                mOnlineStatus.setCompoundDrawablesWithIntrinsicBounds(AppManager.getContext().getResources().getDrawable(resid), null, null, null);

            }

            // Each tag group hides its own container when the list is empty.
            setTagView(mPersonalityTag, mUser.personalityTag, mMyTagLay);
            setTagView(mInterestTag, mUser.interestTag, mInterestTagLay);

            if (mUser.pictures == null || mUser.pictures.size() == 0) {
                mPicturesLay.setVisibility(View.GONE);
            } else {
                // The count shown is capped at 8, so 11 pictures display 8. The null test in this
                // branch never applies, because the list was checked above.
                mPictureNum.setText(String.format(getString(R.string.picture_num_format),
                        mUser.pictures == null ? 0 : mUser.pictures.size() > 8 ? 8 : mUser.pictures.size()));
                mProfilePictureAdapter = new ProfilePictureAdapter(this, mUser.pictures, false);
                mImgsGridView.setAdapter(mProfilePictureAdapter);
            }

            if (mUser.isMember) {
                mVipTag.setVisibility(View.VISIBLE);
            } else {
                mVipTag.setVisibility(View.GONE);
            }
            //距离为0，或者不是同城，隐藏用户的地址信息
            if (AppManager.getClientUser().longitude != 0 && AppManager.getClientUser().latitude != 0 && mUser.distance > 0 && mUser.isSameCity) {
                mAddressLay.setVisibility(View.VISIBLE);
                if (nl != null) {
                    setMapView(nl);
                } else {
                    // Without a cached location, a point is estimated from the viewer's
                    // coordinates and searched nearby. Note that request takes longitude before
                    // latitude.
                    LatLng latLng = getLatLng();
                    new AMapAroundSearchTask().request(latLng.longitude, latLng.latitude);
                }
            } else {
                mAddressLay.setVisibility(View.GONE);
            }
            //不是同城，或者同性，隐藏约会入口
            if (mUser.isSameCity && mUser.sex != AppManager.getClientUser().sex) {
                mDating.setVisibility(View.VISIBLE);
            } else {
                mDating.setVisibility(View.GONE);
            }

            // A visit is recorded for the viewed uid unless the viewer's uid is 8000 or their
            // UType is not 0. The request's response is not handled here.
            if (AppManager.getClientUser().uid != 8000 && AppManager.getClientUser().UType == 0) {
                new AddVisitorsRequest().request(mUser.uid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Estimates the user's point by moving the viewer's coordinates by the reported distance in
     * one of eight directions. Directions 1, 3, 5 and 7 apply only half the latitude offset, and
     * any unknown value is treated like 0.
     */
    private LatLng getLatLng() {
        double longitude = AppManager.getClientUser().longitude;
        double latitude = AppManager.getClientUser().latitude;
        // Example for distance 1000: lo = 1000 / 1.0269889 / 100000 ≈ 0.009737 and la ≈ 0.008993.
        // With direction 1 this adds 0.009737 to longitude and about 0.004497 to latitude.
        double lo = mUser.distance / 1.0269889 / 100000;
        double la = mUser.distance / 1.1119494 / 100000;

        if (mUser.offsetDirection == 0) latitude = latitude + la;
        else if (mUser.offsetDirection == 1) {
            longitude = longitude + lo;
            latitude = latitude + la / 2;
        } else if (mUser.offsetDirection == 2) longitude = longitude + lo;
        else if (mUser.offsetDirection == 3) {
            longitude = longitude + lo;
            latitude = latitude - la / 2;
        } else if (mUser.offsetDirection == 4) latitude = latitude - la;
        else if (mUser.offsetDirection == 5) {
            longitude = longitude - lo;
            latitude = latitude - la / 2;
        } else if (mUser.offsetDirection == 6) longitude = longitude - lo;
        else if (mUser.offsetDirection == 7) {
            longitude = longitude - lo;
            latitude = latitude + la / 2;
        } else latitude = latitude + la;
        return new LatLng(latitude, longitude);
    }

    private void setMapView(NearbyLocation nl) {
        // These assignments enable the location-image click, which requires both values to be
        // non-zero.
        mLatitude = nl.latitude;
        mLongitude = nl.longitude;
        int h = DensityUtil.dip2px(this, 150);
        // The map image is full screen width minus 16dp, by 150dp high, so at density 2 on a
        // 1080px screen it is 1048×300 pixels.
        int w = DensityUtil.getWidthInPx(this) - DensityUtil.dip2px(this, 16);
        // Requests an AMap static map centered on the location at zoom 15, sized to the values
        // above.
        String url = "http://restapi.amap.com/v3/staticmap?location=" + nl.longitude + "," + nl.latitude + "&zoom=" + 15 + "&size=" + w + "*" + h + "&key=YOUR_AMAP_KEY&scale=1";
        mLocationImg.setImageURI(Uri.parse(url));
        mAddress.setText(nl.address + "附近");
    }

    private void setTagView(TagView tagView, List<String> tagStr, View view) {
        // The container starts hidden and is shown only when there is at least one tag.
        view.setVisibility(View.GONE);
        List<TagView.Tag> tags = new ArrayList<TagView.Tag>();
        if (tagStr != null && !tagStr.isEmpty()) {
            view.setVisibility(View.VISIBLE);
            String[] tag_colors = getResources().getStringArray(R.array.tag_colors);
            List<Integer> colors = new ArrayList<Integer>();
            for (int i = 0; i < tagStr.size(); i++) {
                String tag = tagStr.get(i);
                int max = tag_colors.length - 1;
                int min = 0;
                Random random = new Random();
                // The index ranges over min..max, every colour of tag_colors.
                int index = random.nextInt(max - min + 1) + min;
                colors.add(index);
                // Each tag gets an independently random colour, so the same tag can appear in
                // different colours on each load.
                tags.add(new TagView.Tag(tag, Color.parseColor(tag_colors[index])));
            }
            // The tags are applied with a two-space separator, and only when the list is
            // non-empty, so an empty list leaves the TagView's previous contents in place.
            tagView.setTags(tags, "  ");
        }
    }

}
