/*
 * Shows the signed-in user's nickname, avatar and member tag, and routes taps on menu rows to
 * settings, profile, about, sticker store and feedback screens. The quit row opens a dialog that
 * either logs out through LogoutLoginRequest or closes all activities. The fragment registers with
 * UserDataChangeListener when its view is first built and unregisters in onDestroy, and it redraws
 * the header whenever the signed-in user's data changes. The root view is cached, so setup runs
 * once per fragment instance.
 */
package com.velrorio.yicfjmmy.style1.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.AboutActivity;
import com.velrorio.yicfjmmy.activity.FeedbackActivity;
import com.velrorio.yicfjmmy.activity.LoginActivity;
import com.velrorio.yicfjmmy.activity.SettingActivity;
import com.velrorio.yicfjmmy.activity.SettingPersonalInfoActivity;
import com.velrorio.yicfjmmy.activity.StickerStoreActivity;
import com.velrorio.yicfjmmy.activity.base.ActivityStackManager;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.listener.UserDataChangeListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.LogoutLoginRequest;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;

public class PersonalFragment extends Fragment implements View.OnClickListener, UserDataChangeListener.OnUserDataChangeListener {

    private SimpleDraweeView mHeadPortrait;
    private TextView mUserName;
    private TextView mVipTag;

    private RelativeLayout mPersonalLay;
    private RelativeLayout mSettingLay;
    private RelativeLayout mAboutLay;
    private RelativeLayout mStickerCenterLay;
    private RelativeLayout mFeedbackLay;
    private RelativeLayout mQuitLay;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Building the view, wiring listeners and registering the listener happen only once, even
        // if onCreateView runs again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_style1_personal, null);
            setupViews();
            setupEvent();
            setupData();
        }
        // The cached view is detached from any previous container before it is returned, because a
        // view with a parent cannot be added again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.tab_persona);
        return rootView;
    }

    private void setupViews() {
        mHeadPortrait = (SimpleDraweeView) rootView.findViewById(R.id.head_portrait_image);
        mUserName = (TextView) rootView.findViewById(R.id.user_name);

        mPersonalLay = (RelativeLayout) rootView.findViewById(R.id.personal_lay);
        mVipTag = (TextView) rootView.findViewById(R.id.vip_tag);
        mSettingLay = (RelativeLayout) rootView.findViewById(R.id.setting_lay);
        mAboutLay = (RelativeLayout) rootView.findViewById(R.id.about_lay);
        mStickerCenterLay = (RelativeLayout) rootView.findViewById(R.id.sticker_center_lay);
        mFeedbackLay = (RelativeLayout) rootView.findViewById(R.id.feedback_lay);
        mQuitLay = (RelativeLayout) rootView.findViewById(R.id.quit_lay);
    }

    private void setupEvent() {
        mPersonalLay.setOnClickListener(this);
        mSettingLay.setOnClickListener(this);
        mAboutLay.setOnClickListener(this);
        mStickerCenterLay.setOnClickListener(this);
        mFeedbackLay.setOnClickListener(this);
        mQuitLay.setOnClickListener(this);
        // The listener is removed in onDestroy and not onDestroyView, so updates still arrive
        // while the view is off screen.
        UserDataChangeListener.getInstance().addOnUserDataChangeListener(this);
    }

    private void setupData() {
        // The client user is read fresh on every call, so re-running setupData picks up any
        // changes.
        mUserName.setText(AppManager.getClientUser().nickname);
        setMemberStatus();
        mHeadPortrait.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(AppManager.getClientUser().avatarUrl)));
    }

    private void setMemberStatus() {
        if (AppManager.getClientUser().isMember) {
            mVipTag.setVisibility(View.VISIBLE);
        } else {
            mVipTag.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // One Intent serves every row, and only the branch that matches sets its target class.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.personal_lay:
                intent.setClass(getActivity(), SettingPersonalInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_lay:
                intent.setClass(getActivity(), SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.about_lay:
                intent.setClass(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.sticker_center_lay:
                intent.setClass(getActivity(), StickerStoreActivity.class);
                startActivity(intent);
                break;
            case R.id.feedback_lay:
                intent.setClass(getActivity(), FeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.quit_lay:
                showQuitDialog();
                break;

        }
    }

    private void showQuitDialog() {
        // The rows of quit_items are read by index, where 0 logs out and 1 exits.
        new AlertDialog.Builder(getActivity()).setItems(R.array.quit_items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The progress dialog is dismissed by both callbacks of LogoutLoginTask.
                        ProgressDialogUtils.instance(getActivity()).show(R.string.dialog_request_logout_login);
                        new LogoutLoginTask().request();
                        break;
                    case 1:
                        exit();
                        break;
                }
            }
        }).setTitle(R.string.quit).show();
    }

    class LogoutLoginTask extends LogoutLoginRequest {
        @Override
        public void onPostExecute(Integer result) {
            // After a successful server logout the dialog is dismissed and local logout proceeds.
            ProgressDialogUtils.instance(PersonalFragment.this.getContext()).dismiss();
            logoutUser();
        }

        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(PersonalFragment.this.getContext()).dismiss();
            // 退出登录失败也可以强制退出
            logoutUser();
        }
    }

    /**
     * The local session is cleared and the activity stack is emptied before LoginActivity is
     * started from this fragment.
     */
    private void logoutUser() {
        AppManager.logoutUser();
        finishAll();
        Intent intent = new Intent(getContext(), LoginActivity.class);
        startActivity(intent);
    }

    public static void finishAll() {
        // This delegates to ActivityStackManager with a null argument, and it is static so exit
        // can call it without an instance.
        ActivityStackManager.getScreenManager().popAllActivityExceptOne(null);
    }

    /**
     * exit does nothing beyond finishAll, and unlike logout it leaves the session intact.
     */
    public static void exit() {
        finishAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UserDataChangeListener.getInstance().removeOnUserDataChangeListener(this);
    }

    @Override
    public void onUserDataChanged(User user) {
        // Updates that are null or that belong to a different uid are ignored, so only the
        // signed-in user's changes redraw the header.
        if (user == null || user.uid != AppManager.getClientUser().uid) {
            return;
        }
        setupData();
    }
}
