/*
 * Shows one user's profile, chosen by the user_id extra, and lets the viewer message that user,
 * add them as a contact or delete them. onCreate binds views, then listeners, then data. Id 8000
 * is filled at once from the local contact table; any other id is fetched with UserInfoTask, whose
 * callback sets mUser and reveals the data panel that a spinner hides until then. The click
 * handlers read mUser to build the chat intent, the new contact row and the photo list. Deleting
 * notifies the contact, message and unread listeners, then closes the page.
 */
package com.velrorio.yicfjmmy.style1.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.ChatActivity;
import com.velrorio.yicfjmmy.activity.PhotoViewPagerActivity;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.adapter.ProfilePictureAdapter;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.db.manager.ContactSqlManager;
import com.velrorio.yicfjmmy.im.model.Contact;
import com.velrorio.yicfjmmy.listener.ContactsListener;
import com.velrorio.yicfjmmy.listener.MessageChangedListener;
import com.velrorio.yicfjmmy.listener.MessageUnReadListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.Picture;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.UserInfoRequest;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;

import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * <p>联系人详情页面</p>
 * <p><b>包路径：</b>com.velrorio.yicfjmmy.style1.activity.ContactsDetailsActivity</p>
 * <p><b>类名称：</b>ContactsDetailsActivity</p>
 */
public class ContactsDetailsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private SimpleDraweeView mAvatar;
    private TextView mNickname;
    private TextView mUid;
    private GridView mAlbumGridView;
    private TextView mArea;
    private TextView mSignatrue;
    private CircularProgress mProgressBar;
    private LinearLayout mDataLay;
    private LinearLayout mPicturesLay;

    private FancyButton mSendMessage;
    private FancyButton mAddFriends;

    /**
     * Set by setContactInfo or by UserInfoTask's callback; the click handlers read it.
     */
    private User mUser;
    /**
     * Stays 0 until setupData reads the extra; -1 means the extra was missing.
     */
    private int mUId;
    private ProfilePictureAdapter mProfilePictureAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_style1_contacts_details);

        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }

        // setupData must run last: for id 8000 it fills the views at once, which needs setupViews
        // to have run first.
        setupViews();
        setupEvent();
        setupData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 8000 为系统账号，不提供删除菜单
        if (mUId != 8000 && AppManager.getClientUser().uid != 8000) {
            // The delete menu appears only when this user is already stored as a contact. The menu
            // is built after onCreate, so mUId is already set.
            boolean isExist = ContactSqlManager.queryContactIsExistByUId(mUId);
            if (isExist) {
                getMenuInflater().inflate(R.menu.contact_info_menu, menu);
            }
        }
        // Returning true shows the menu even when nothing was inflated, in which case it is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete_friends:
                // The row is deleted first, then the three listeners are notified so contact
                // lists, the message list and unread counts refresh before the page closes. The
                // message listener receives the uid as a string.
                ContactSqlManager.deleteContactByUid(mUId);
                ContactsListener.getInstance().notifyChanged();
                MessageChangedListener.getInstance().notifyMessageChanged(String.valueOf(mUId));
                MessageUnReadListener.getInstance().notifyDataSetChanged();
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 初始化控件
     */
    private void setupViews() {
        mAvatar = (SimpleDraweeView) findViewById(R.id.avatar);
        mNickname = (TextView) findViewById(R.id.nickname);
        mUid = (TextView) findViewById(R.id.user_id);
        mAlbumGridView = (GridView) findViewById(R.id.imgs_grid);
        mArea = (TextView) findViewById(R.id.area);
        mSignatrue = (TextView) findViewById(R.id.signatrue);
        mSendMessage = (FancyButton) findViewById(R.id.send_message);
        mAddFriends = (FancyButton) findViewById(R.id.add_friends);

        mDataLay = (LinearLayout) findViewById(R.id.data_lay);
        mProgressBar = (CircularProgress) findViewById(R.id.progressBar);
        mPicturesLay = (LinearLayout) findViewById(R.id.pictures_lay);

        // 因数据是异步加载，初始化完成之前先显示加载中，加载完成之后显示数据及操作面板
        mDataLay.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 控件事件
     */
    private void setupEvent() {
        mSendMessage.setOnClickListener(this);
        mAlbumGridView.setOnItemClickListener(this);
        mAddFriends.setOnClickListener(this);
    }

    /**
     * 设置数据
     */
    private void setupData() {
        mUId = getIntent().getIntExtra("user_id", -1);

        // A missing extra only shows a toast; the spinner stays up and the data panel stays
        // hidden.
        if (mUId == -1) {
            ToastUtil.showMessage(R.string.user_id_error);
        } else {
            if (mUId == 8000) {
                // Id 8000 is read from the local table, not the network, and its details are shown
                // at once.
                Contact contact = ContactSqlManager.queryContactByUserId(mUId);
                setContactInfo(contact);
            } else {
                // The result arrives in UserInfoTask.onPostExecute or onErrorExecute.
                new UserInfoTask().request(mUId);
            }
        }
    }

    /**
     * 设置联系人信息
     *
     * @param contact
     */
    private void setContactInfo(Contact contact) {
        // The whole body is inside the try. If contact is null, the exception is thrown before the
        // panel is revealed, so it is printed and the spinner keeps showing.
        try {
            // Only nickname, uid and avatar are copied into mUser, which is all the send_message
            // branch of onClick reads.
            mUser = new User();
            mUser.nickname = contact.nickname;
            mUser.uid = contact.uid;
            mUser.avatarUrl = contact.faceUrl;

            mDataLay.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

            String path = OSSImageConfig.getAvatarUrl(contact.faceUrl);

            if (contact.uid == 8000) {
                path = "res://" + AppManager.getPackageName() + "/" + R.mipmap.team_avatar;
            }

            mAvatar.setImageURI(Uri.parse(path));
            mNickname.setText(contact.nickname);
            // The signature is fixed text built around app_name, not stored data.
            mSignatrue.setText("欢迎来到"
                    + getResources().getString(R.string.app_name) + "。如果您在使用过程中有任何的问题或建议，记得给我发信息反馈哦。");
            mUid.setText("ID:" + contact.uid);
            // 为了演示屏蔽城市信息，数据库并没有相关字段什么的
            mArea.setText("广东 深圳");
            // This path hides both the album section and the add button, so the album and
            // add_friends actions cannot be used from it.
            mPicturesLay.setVisibility(View.GONE);

            // sex 0 shows the female icon; any other value shows the male icon. setUserInfo uses
            // the same rule.
            if (contact.sex == 0) {
                mNickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.contact_female, 0);
            } else {
                mNickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.contact_male, 0);
            }
            mAddFriends.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置用户数据
     */
    private void setUserInfo() {
        mAvatar.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(mUser.avatarUrl)));
        mNickname.setText(mUser.nickname);
        mSignatrue.setText(mUser.signature);
        mUid.setText("ID:" + mUser.uid);

        // The area is set only when both names are present. The suffixes 省 and 市 are removed, and
        // equal names are shown once. For example, 北京市 with 北京市 gives 北京, and 广东省 with 深圳市 gives
        // 广东 深圳.
        if (!TextUtils.isEmpty(mUser.province) && !TextUtils.isEmpty(mUser.city)) {
            String province = mUser.province.replace("省", "");
            String city = mUser.city.replace("市", "");
            if (province.equals(city)) {
                mArea.setText(city);
            } else {
                mArea.setText(province + " " + city);
            }
        }
        // A null or empty list hides the album section; otherwise the grid gets an adapter over
        // the same list.
        if (mUser.pictures == null || mUser.pictures.size() == 0) {
            mPicturesLay.setVisibility(View.GONE);
        } else {
            mProfilePictureAdapter = new ProfilePictureAdapter(this, mUser.pictures, false);
            mAlbumGridView.setAdapter(mProfilePictureAdapter);
        }

        if (mUser.sex == 0) {
            mNickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.contact_female, 0);
        } else {
            mNickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.contact_male, 0);
        }

        // The add button shows only for users not yet in the contact table.
        boolean isExist = ContactSqlManager.queryContactIsExistByUId(mUser.uid);
        if (isExist) {
            mAddFriends.setVisibility(View.GONE);
        } else {
            mAddFriends.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 跳转到相册
        try {
            // Paths are turned into full URLs in list order, so the grid position picks out the
            // same picture in the viewer.
            ArrayList<String> pictureUrls = new ArrayList<>();
            if (mUser.pictures != null && mUser.pictures.size() > 0) {
                for (Picture pic : mUser.pictures) {
                    pictureUrls.add(OSSImageConfig.getPictureUrl(pic.path));
                }
            }

            // Nothing opens when the user has no pictures.
            if (pictureUrls.size() > 0) {
                Intent intent = new Intent();
                intent.setClass(this, PhotoViewPagerActivity.class);
                // 当前图片索引
                intent.putExtra("position", position);
                // 图片列表
                intent.putStringArrayListExtra("picture_urls", pictureUrls);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.send_message:
                intent.setClass(this, ChatActivity.class);
                intent.putExtra("user_id", mUser.uid);
                intent.putExtra("nickname", mUser.nickname);
                intent.putExtra("face_url", mUser.avatarUrl);
                startActivity(intent);
                break;
            case R.id.add_friends:
                // The contact is built from mUser. The button is hidden right after the insert, so
                // a second tap cannot add the same user again.
                Contact contact = new Contact();
                contact.uid = mUser.uid;
                contact.nickname = mUser.nickname;
                contact.sex = mUser.sex;
                contact.birthday = mUser.birthday;
                contact.faceUrl = mUser.avatarUrl;
                contact.type = Contact.ContactType.GENERAL;
                ContactSqlManager.insertContact(contact);
                mAddFriends.setVisibility(View.GONE);
                ToastUtil.showMessage("已添加到通讯录");
                // Notifying here makes contact lists reload with the new row.
                ContactsListener.getInstance().notifyChanged();
                break;
        }
    }

    /**
     * An inner class, so its callbacks can update this activity's views and mUser.
     */
    class UserInfoTask extends UserInfoRequest {
        @Override
        public void onPostExecute(User result) {
            // A null result changes nothing: the spinner stays and no error toast is shown.
            if (result != null) {
                mDataLay.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mUser = result;
                setUserInfo();
            }
        }

        @Override
        public void onErrorExecute(String error) {
            // Errors only show a toast; the data panel stays hidden.
            ToastUtil.showMessage(error);
        }
    }
}
