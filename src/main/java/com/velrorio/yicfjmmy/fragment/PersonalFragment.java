/*
 * Shows the signed-in user's profile tab and routes taps to the matching screens. onCreateView
 * inflates the layout once and caches it in rootView. setupViews, setupEvent and setupData then
 * fill the widget fields, attach click handling and copy values from AppManager's client user. One
 * onClick switch opens an activity for each row, and two rows also clear an unread badge. Three
 * listener singletons call back into this fragment to refresh the whole screen, the VIP tag or the
 * certification row. onResume and onPause report page start and end to the Umeng analytics agent.
 */
package com.velrorio.yicfjmmy.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.AboutActivity;
import com.velrorio.yicfjmmy.activity.FollowActivity;
import com.velrorio.yicfjmmy.activity.MakeMoneyActivity;
import com.velrorio.yicfjmmy.activity.MemberCenterActivity;
import com.velrorio.yicfjmmy.activity.MyBeansCoinActivity;
import com.velrorio.yicfjmmy.activity.MyDatingActivity;
import com.velrorio.yicfjmmy.activity.MyFlowersActivity;
import com.velrorio.yicfjmmy.activity.MyProfileActivity;
import com.velrorio.yicfjmmy.activity.PhotoViewActivity;
import com.velrorio.yicfjmmy.activity.SettingActivity;
import com.velrorio.yicfjmmy.activity.UploadIdCardActivity;
import com.velrorio.yicfjmmy.activity.VisitorsActivity;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.listener.CertificationStatusListener;
import com.velrorio.yicfjmmy.listener.PaySuccessListener;
import com.velrorio.yicfjmmy.listener.UserDataChangeListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.umeng.analytics.MobclickAgent;

/**
 * A simple {@link Fragment} subclass.
 */
public class PersonalFragment extends Fragment implements View.OnClickListener, UserDataChangeListener.OnUserDataChangeListener, CertificationStatusListener.OnCertificationStatusListener, PaySuccessListener.OnPaySuccessListener {

    /**
     * Holds the inflated tree across view recreation; null means the setup methods have not run
     * yet.
     */
    private View rootView;
    private SimpleDraweeView mHeadPortrait;
    private TextView mUserName;
    private RelativeLayout mPersonalLay;
    private RelativeLayout mSettingLay;
    private RelativeLayout mSupportLay;
    private RelativeLayout mAboutLay;
    private RelativeLayout mVisitorsLay;
    private RelativeLayout mVipCenterLay;
    private RelativeLayout mIdCardLay;
    private RelativeLayout mAppDownloadLay;
    private LinearLayout mMakeMoneyLay;
    private TextView mIdCardSuccessText;
    private ImageView mIdCardPersonalEnter;
    private TextView mVipTag;
    private RelativeLayout mMyBeansCoinLay;
    private TextView mVisitorsNum;
    private RelativeLayout mMyFlowerLay;

    private RelativeLayout mMyDatingLay;
    private TextView mDatingNum;
    private LinearLayout mRechargeLay;

    public PersonalFragment() {
        // Required empty public constructor
    }


    /**
     * Inflation and all wiring happen only on the first call. Later calls return the same view, so
     * the widget fields, listeners and shown values survive. The cached view may still sit in the
     * container from an earlier pass, and a View can have only one parent. It is therefore
     * detached before being returned, because adding it again would throw IllegalStateException.
     * The action bar is shown and retitled on every call, which needs the host to be an
     * AppCompatActivity with a support action bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            // A null root means the layout's root layout_ attributes are not resolved against a
            // parent; the fragment manager attaches the returned view itself.
            rootView = inflater.inflate(R.layout.fragment_personal, null);
            // The order matters: setupEvent and setupData dereference the fields that setupViews
            // assigns, and would throw NullPointerException if run first.
            setupViews();
            setupEvent();
            setupData();

        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.tab_persona);
        return rootView;
    }

    /**
     * Each cast must match the widget type in fragment_personal. An id missing from the layout
     * yields null, which fails later in setupEvent or setupData rather than here.
     */
    private void setupViews() {

        mHeadPortrait = (SimpleDraweeView) rootView.findViewById(R.id.head_portrait_image);
        mUserName = (TextView) rootView.findViewById(R.id.user_name);
        mPersonalLay = (RelativeLayout) rootView.findViewById(R.id.personal_lay);
        mSettingLay = (RelativeLayout) rootView.findViewById(R.id.setting_lay);
        mSupportLay = (RelativeLayout) rootView.findViewById(R.id.support_lay);
        mAboutLay = (RelativeLayout) rootView.findViewById(R.id.about_lay);
        mVisitorsLay = (RelativeLayout) rootView.findViewById(R.id.visitors_lay);
        mVipCenterLay = (RelativeLayout) rootView.findViewById(R.id.vip_center_lay);
        mIdCardLay = (RelativeLayout) rootView.findViewById(R.id.id_card_lay);
        mAppDownloadLay = (RelativeLayout) rootView.findViewById(R.id.app_download_lay);
        mMakeMoneyLay = (LinearLayout) rootView.findViewById(R.id.make_money_lay);
        mIdCardSuccessText = (TextView) rootView.findViewById(R.id.id_card_success_text);
        mIdCardPersonalEnter = (ImageView) rootView.findViewById(R.id.id_card_personal_enter);

        mVipTag = (TextView) rootView.findViewById(R.id.vip_tag);
        mMyBeansCoinLay = (RelativeLayout) rootView.findViewById(R.id.my_beans_coin_lay);
        mVisitorsNum = (TextView) rootView.findViewById(R.id.visitors_num);
        mMyFlowerLay = (RelativeLayout) rootView.findViewById(R.id.flower_lay);
        mMyDatingLay = (RelativeLayout) rootView.findViewById(R.id.my_dating_lay);
        mDatingNum = (TextView) rootView.findViewById(R.id.dating_num);
        mRechargeLay = (LinearLayout) rootView.findViewById(R.id.recharge_lay);

    }

    /**
     * The fragment itself is the click listener for every row, so onClick tells the rows apart by
     * view id. mMakeMoneyLay and mRechargeLay get no handler here.
     */
    private void setupEvent() {

        mPersonalLay.setOnClickListener(this);
        mSettingLay.setOnClickListener(this);
        mSupportLay.setOnClickListener(this);
        mAboutLay.setOnClickListener(this);
        mVisitorsLay.setOnClickListener(this);
        mVipCenterLay.setOnClickListener(this);
        mHeadPortrait.setOnClickListener(this);
        mIdCardLay.setOnClickListener(this);

        mMyBeansCoinLay.setOnClickListener(this);
        mMyFlowerLay.setOnClickListener(this);
        mMyDatingLay.setOnClickListener(this);
        mAppDownloadLay.setOnClickListener(this);

        // The three registrations are undone in onDestroy.
        UserDataChangeListener.getInstance().addOnUserDataChangeListener(this);
        // Unlike the add-style calls on either side, this sets a single slot, so it replaces
        // whatever certification listener was held before.
        CertificationStatusListener.getInstance().setOnCertificationStatusListener(this);
        PaySuccessListener.getInstance().addPaySuccessListener(this);

    }

    /**
     * Runs on first creation and again from onUserDataChanged, so it reads the client user fresh
     * each time. The badges and recharge row get an explicit visibility in both branches, so a
     * second run can hide what a first run showed.
     */
    private void setupData() {

        mUserName.setText(AppManager.getClientUser().nickname);
        setMemberStatus();
        // The recharge row is hidden only when both tests hold. For example, channelStatus 1 with
        // latestVCode 12 and an installed version code of 12 hides it. latestVCode 11, or
        // channelStatus 0, shows it.
        if (AppManager.getClientUser().channelStatus != 0 && AppManager.getClientUser().latestVCode == AppManager.getVersionCode()) {
            mRechargeLay.setVisibility(View.GONE);
        } else {
            mRechargeLay.setVisibility(View.VISIBLE);
        }

        // The stored avatar value goes through OSSImageConfig.getAvatarUrl before parsing, and the
        // drawee view loads the image asynchronously.
        mHeadPortrait.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(AppManager.getClientUser().avatarUrl)));
        changeCertificationStatus();

        // A count of 3 shows "3", while 0 or a negative count hides the badge. String.valueOf is
        // required because setText(int) would treat the number as a string resource id.
        if (AppManager.getClientUser().visitorsUnreadNum > 0) {
            mVisitorsNum.setVisibility(View.VISIBLE);
            mVisitorsNum.setText(String.valueOf(AppManager.getClientUser().visitorsUnreadNum));

        } else {
            mVisitorsNum.setVisibility(View.GONE);
        }

        if (AppManager.getClientUser().datingUnreadNum > 0) {
            mDatingNum.setVisibility(View.VISIBLE);
            mDatingNum.setText(String.valueOf(AppManager.getClientUser().datingUnreadNum));
        } else {
            mDatingNum.setVisibility(View.GONE);
        }
        // The make-money row is hidden on every run of setupData, whatever the user data says.
        mMakeMoneyLay.setVisibility(View.GONE);

    }

    /**
     * Shared by setupData and onPaySuccess, so the VIP tag follows isMember on the client user at
     * the moment it is called.
     */
    private void setMemberStatus(){
        if (AppManager.getClientUser().isMember) {
            mVipTag.setVisibility(View.VISIBLE);
        } else {
            mVipTag.setVisibility(View.GONE);
        }
    }

    /**
     * Re-reads isMember rather than running the full setupData, so only the VIP tag changes after
     * a payment.
     */
    @Override
    public void onPaySuccess() {
        setMemberStatus();
    }

    /**
     * Status 2 and status 1 each show a different label and hide the enter arrow. Any other value
     * leaves both views unchanged. This complements onClick, which opens the upload screen only
     * for statuses 0 and 3.
     */
    private void changeCertificationStatus() {
        if (AppManager.getClientUser().idCardStatus == 2) {
            mIdCardSuccessText.setText(R.string.authenticate_success);
            mIdCardSuccessText.setVisibility(View.VISIBLE);
            mIdCardPersonalEnter.setVisibility(View.GONE);
        } else if (AppManager.getClientUser().idCardStatus == 1) {
            mIdCardSuccessText.setText(R.string.authenticate_in);
            mIdCardSuccessText.setVisibility(View.VISIBLE);
            mIdCardPersonalEnter.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        // One Intent serves every case; each branch sets its target class. A view id with no case
        // leaves the intent unused.
        Intent intent = new Intent();

        switch (v.getId()) {

            case R.id.personal_lay:
                intent.setClass(getActivity(), MyProfileActivity.class);
                startActivity(intent);


                break;
            case R.id.setting_lay:
                intent.setClass(getActivity(), SettingActivity.class);
                startActivity(intent);


                break;
            case R.id.support_lay:
                intent.setClass(getActivity(), FollowActivity.class);
                startActivity(intent);

                break;
            case R.id.about_lay:
                intent.setClass(getActivity(), AboutActivity.class);
                startActivity(intent);

                break;
            case R.id.visitors_lay:

                intent.setClass(getActivity(), VisitorsActivity.class);
                startActivity(intent);

                // Only members lose the visitor badge here. visitorsUnreadNum itself is not reset,
                // so a later setupData run shows the badge again while the count stays positive.
                if (AppManager.getClientUser().isMember) {
                    mVisitorsNum.setVisibility(View.GONE);
                }

                break;
            case R.id.vip_center_lay:

                intent.setClass(getActivity(), MemberCenterActivity.class);
                startActivity(intent);

                break;

            case R.id.head_portrait_image:

                // The URL is passed under the "image_url" extra key, which PhotoViewActivity must
                // read with the same key.
                String url = OSSImageConfig.getNativeAvatarUrl(AppManager.getClientUser().avatarUrl, 1);
                intent.setClass(getActivity(), PhotoViewActivity.class);
                intent.putExtra("image_url", url);
                startActivity(intent);

                break;

            case R.id.my_beans_coin_lay:
                intent.setClass(getActivity(), MyBeansCoinActivity.class);
                startActivity(intent);

                break;
            case R.id.id_card_lay:
                // For statuses 1 and 2, which changeCertificationStatus labels, a tap on this row
                // does nothing.
                if (AppManager.getClientUser().idCardStatus == 0 || AppManager.getClientUser().idCardStatus == 3) {
                    intent.setClass(getActivity(), UploadIdCardActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.flower_lay:
                intent.setClass(getActivity(), MyFlowersActivity.class);
                startActivity(intent);
                break;
            case R.id.my_dating_lay:
                intent.setClass(getActivity(), MyDatingActivity.class);
                startActivity(intent);

                // The badge is hidden and the shared counter is zeroed together, so a later
                // setupData run from a user-data change keeps the badge hidden until the count
                // rises again.
                mDatingNum.setVisibility(View.GONE);
                AppManager.getClientUser().datingUnreadNum = 0;
                break;
            case R.id.app_download_lay:
                intent.setClass(getActivity(), MakeMoneyActivity.class);
                startActivity(intent);

                break;
        }
    }

    /**
     * Unregistering in onDestroy fits the cached rootView. The widget fields stay valid after the
     * view is destroyed, so a callback arriving before this point still updates live objects.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        UserDataChangeListener.getInstance().removeOnUserDataChangeListener(this);
        CertificationStatusListener.getInstance().setOnCertificationStatusListener(null);
        PaySuccessListener.getInstance().removePaySuccessListener(this);
    }

    /**
     * Only updates for the signed-in user's uid redraw the screen; a null user or another uid is
     * ignored.
     */
    @Override
    public void onUserDataChanged(User user) {
        if (user != null && user.uid == AppManager.getClientUser().uid) {
            setupData();
        }
    }


    /**
     * Umeng pairs onPageStart with the onPageEnd in onPause by this same class-name string.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    /**
     * Called by CertificationStatusListener and re-applies the status label from the current
     * idCardStatus.
     */
    @Override
    public void onCertificationChange() {
        changeCertificationStatus();
    }
}
