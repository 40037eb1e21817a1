/*
 * Shows one dating application, taken from the serialized dating_apply extra or, failing that,
 * loaded by the dating_apply_id extra through DatingApplyFindTask. setDatingInfo fills the views
 * and a static map image from the loaded object. The type extra decides whether the status text is
 * worded for the sender or the receiver. A receiver viewing a status-0 application sees agree and
 * refuse buttons, which send the new status, update the screen at once and notify the shared
 * status listener.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.listener.DatingApplyStatusListener;
import com.velrorio.yicfjmmy.model.DatingApply;
import com.velrorio.yicfjmmy.net.DatingApplyFindRequest;
import com.velrorio.yicfjmmy.net.UpdateDatingStatusRequest;
import com.velrorio.yicfjmmy.utils.DateUtil;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

import mehdi.sakout.fancybuttons.FancyButton;

public class DatingDetailedActivity extends BaseActivity implements View.OnClickListener {

    private SimpleDraweeView mHeadPortrait, mLocationImg;
    private TextView mNickname, mDatingProject, mTime, mDate, mAddress, mLeaveMessage,mDatingStatus;
    private FancyButton mChat,mRefuse,mAgree;
    private LinearLayout mWaitingResponseLay;
    private RelativeLayout mUserInfoLay;
    /**
     * 约会对象
     */
    private DatingApply mDatingApply;
    /**
     * 约会类型 发出的和收到的约会
     */
    private String mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dating_detailed);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        // setupData may call setDatingInfo straight away, so views are bound first. Listeners are
        // added afterwards, and onClick ignores taps until an application is present.
        setupViews();
        setupData();
        setupEvent();
    }

    /**
     * 描述: 初始化控件.
     */
    private void setupViews() {
        mHeadPortrait = (SimpleDraweeView) findViewById(R.id.head_portrait);
        mNickname = (TextView) findViewById(R.id.nickname);
        mDatingProject = (TextView) findViewById(R.id.dating_project);
        mTime = (TextView) findViewById(R.id.time);
        mDate = (TextView) findViewById(R.id.date);
        mAddress = (TextView) findViewById(R.id.address);
        mLeaveMessage = (TextView) findViewById(R.id.leave_message);
        mChat = (FancyButton) findViewById(R.id.chat);
        mUserInfoLay = (RelativeLayout) findViewById(R.id.user_info_lay);
        mDatingStatus = (TextView) findViewById(R.id.dating_status);
        mLocationImg = (SimpleDraweeView) findViewById(R.id.location_img);
        mWaitingResponseLay = (LinearLayout) findViewById(R.id.waiting_response_lay);
        mRefuse = (FancyButton) findViewById(R.id.refuse);
        mAgree = (FancyButton) findViewById(R.id.agree);
    }

    /**
     * 描述: 初始换数据源.
     */
    private void setupData() {
        mDatingApply = (DatingApply) getIntent().getSerializableExtra("dating_apply");
        mType = getIntent().getStringExtra("type");
        if(mDatingApply != null){
            setDatingInfo();
        }else{
            // Without a serialized object the id extra is used. A value of -1 means neither extra
            // was given, and the screen stays empty.
            int id = getIntent().getIntExtra("dating_apply_id", -1);
            if(id != -1){
                ProgressDialogUtils.instance(this).show(R.string.dialog_request_load_data);
                new DatingApplyFindTask().request(id);
            }
        }
    }

    /**
     * Fills every view from mDatingApply and runs once that object exists, whether it came from
     * the intent or from the find request. The same datingTime feeds both the time label and the
     * date label.
     */
    private void setDatingInfo(){
        mHeadPortrait.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(mDatingApply.avatarUrl)));
        mNickname.setText(mDatingApply.nickname);
        mDatingProject.setText(String.format(getResources().getString(R.string.dating_theme_format), mDatingApply.project));
        mTime.setText(String.format(getResources().getString(R.string.time_format), DateUtil.formatDateByFormat(new Date(mDatingApply.datingTime), DateUtil.TIMESTAMP_HOUR_MINUTE)));
        mDate.setText(DateUtil.formatDateByFormat(new Date(mDatingApply.datingTime), DateUtil.CHINA_PATTERN));
        mLeaveMessage.setText(String.format(getResources().getString(R.string.leave_message_format), mDatingApply.leaveMessage));
        mAddress.setText(String.format(getResources().getString(R.string.address_format), mDatingApply.address));
        // The map image is sized in pixels to 180 dp high and to the screen width less 30 dp. On a
        // 1080-pixel-wide screen at 3 pixels per dp, that is roughly 990 by 540.
        int h = DensityUtil.dip2px(this, 180);
        int w = DensityUtil.getWidthInPx(this) - DensityUtil.dip2px(this, 30);
        // Requests a static map centred on longitude,latitude, in that order, at zoom 17, with the
        // pixel size just computed.
        String url = "http://restapi.amap.com/v3/staticmap?location=" + mDatingApply.longitude + "," + mDatingApply.latitude + "&zoom=17&size=" + w + "*" + h + "&key=YOUR_AMAP_KEY";
        mLocationImg.setImageURI(Uri.parse(url));
        //接收者并且是未响应状态都需要显示接受和拒绝
        mWaitingResponseLay.setVisibility(View.GONE);
        // Any type other than receive, or any status other than 0, keeps the buttons hidden.
        if(mType.equals("receive") && mDatingApply.datingStatus == 0){
            mWaitingResponseLay.setVisibility(View.VISIBLE);
        }
        updateStatus(mDatingApply.datingStatus);
    }

    /**
     * 描述: 更新状态.
     *
     * @param datingStatus
     */
    private void updateStatus(int datingStatus) {
        // Codes 0 to 4 map to waiting, agreed, refused, timed out and finished. Only "send" picks
        // the other side's wording; every other type gets the receiver's. A code outside 0 to 4
        // leaves the text unchanged.
        if(mType.equals("send")){
            if (datingStatus == 0) {
                // 等待对方确认
                mDatingStatus.setText(R.string.wait_agree_other_side);
            } else if (datingStatus == 1) {
                // 对方已同意
                mDatingStatus.setText(R.string.already_agree_other_side);
            } else if (datingStatus == 2) {
                // 对方拒绝
                mDatingStatus.setText(R.string.already_refused_other_side);
            }else if (datingStatus == 3) {
                // 超时取消
                mDatingStatus.setText(R.string.time_out_cancel);
            }else if (datingStatus == 4) {
                // 完成约会
                mDatingStatus.setText(R.string.already_end);
            }
        }else{
            if (datingStatus == 0) {
                // 等待我确认
                mDatingStatus.setText(R.string.wait_agree_my);
            } else if (datingStatus == 1) {
                // 已经同意
                mDatingStatus.setText(R.string.already_agree);
            } else if (datingStatus == 2) {
                // 已经拒绝
                mDatingStatus.setText(R.string.already_refused);
            }else if (datingStatus == 3) {
                // 超时取消
                mDatingStatus.setText(R.string.time_out_cancel);
            }else if (datingStatus == 4) {
                // 完成约会
                mDatingStatus.setText(R.string.already_end);
            }
        }
    }

    /**
     * 描述: 初始换事件监听器.
     */
    private void setupEvent() {
        mChat.setOnClickListener(this);
        mUserInfoLay.setOnClickListener(this);
        mLocationImg.setOnClickListener(this);
        mAgree.setOnClickListener(this);
        mRefuse.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking uses the class name as the page name and is paired with onPageEnd in
        // onPause.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        // Nothing to open before the application has loaded.
        if (mDatingApply == null) {
            return;
        }
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.user_info_lay:
                intent.setClass(this, ProfileActivity.class);
                // uid is the other party's id, used both here for the profile and for the chat.
                intent.putExtra("user_id", mDatingApply.uid);
                startActivity(intent);
                break;
            case R.id.location_img:
                // The location screen receives the raw coordinates rather than the address text.
                intent.setClass(this, LocationDetailActivity.class);
                intent.putExtra("latitude", mDatingApply.latitude);
                intent.putExtra("longitude", mDatingApply.longitude);
                startActivity(intent);
                break;
            case R.id.refuse:
                // The request is sent without waiting for its answer. The buttons are hidden, the
                // status shows refused (2), and the listener singleton receives the id and new
                // status right away.
                new UpdateDatingStatusRequest().request(mDatingApply.id, 2);
                mWaitingResponseLay.setVisibility(View.GONE);
                updateStatus(2);
                DatingApplyStatusListener.getInstance().notifyStatus(mDatingApply.id, 2);
                break;
            case R.id.agree:
                // Same steps as refuse, with status 1 for agreed.
                new UpdateDatingStatusRequest().request(mDatingApply.id, 1);
                mWaitingResponseLay.setVisibility(View.GONE);
                updateStatus(1);
                DatingApplyStatusListener.getInstance().notifyStatus(mDatingApply.id, 1);
                break;
            case R.id.chat:
                // Chat opens with the other user's id, nickname and avatar path.
                intent.setClass(this, ChatActivity.class);
                intent.putExtra("user_id", mDatingApply.uid);
                intent.putExtra("nickname", mDatingApply.nickname);
                intent.putExtra("face_url", mDatingApply.avatarUrl);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * @描述:约会详情请求.
     */
    class DatingApplyFindTask extends DatingApplyFindRequest {

        @Override
        public void onPostExecute(DatingApply datingApply) {
            ProgressDialogUtils.instance(DatingDetailedActivity.this).dismiss();
            // A null result only closes the progress dialog, leaving the views empty.
            if(datingApply != null){
                mDatingApply = datingApply;
                setDatingInfo();
            }
        }

        @Override
        public void onErrorExecute(String error) {
            // On error the message is shown and the screen keeps whatever it already displayed.
            ToastUtil.showMessage(error);
            ProgressDialogUtils.instance(DatingDetailedActivity.this).dismiss();
        }
    }
}
