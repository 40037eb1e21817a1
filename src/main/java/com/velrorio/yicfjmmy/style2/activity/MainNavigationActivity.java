/*
 * Runs the style-2 home screen. A drawer NavigationView maps six menu items, by index, to six
 * fragment classes, and switchPage detaches the other pages and attaches or adds the chosen one,
 * tagged with its class name. onCreate opens the page named by the "current_tab" extra and
 * registers for unread-count changes. It also requests sticker packs and the chat whitelist,
 * starts a single location fix and saves the client user as JSON in preferences. A location fix
 * with city and province updates the client user's coordinates and uploads them; otherwise an IP
 * lookup supplies city and province. The unread listener and the location client are released in
 * onDestroy.
 */
package com.velrorio.yicfjmmy.style2.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.SettingPersonalInfoActivity;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.db.manager.ChatWhiteListSqlManager;
import com.velrorio.yicfjmmy.db.manager.ConversationSqlManager;
import com.velrorio.yicfjmmy.db.manager.StickerPacksSqlManager;
import com.velrorio.yicfjmmy.fragment.ConversationFragment;
import com.velrorio.yicfjmmy.fragment.DiscoverNearbyFragment;
import com.velrorio.yicfjmmy.fragment.PersonalFragment;
import com.velrorio.yicfjmmy.listener.MessageUnReadListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.AMapIPLocation;
import com.velrorio.yicfjmmy.model.StickerPacks;
import com.velrorio.yicfjmmy.net.AMapIpLocationRequest;
import com.velrorio.yicfjmmy.net.ContactListRequest;
import com.velrorio.yicfjmmy.net.StickerPacksRequest;
import com.velrorio.yicfjmmy.net.UpdateLocateRequest;
import com.velrorio.yicfjmmy.style2.fragment.FollowFragment;
import com.velrorio.yicfjmmy.style2.fragment.SlideCardFragment;
import com.velrorio.yicfjmmy.style2.fragment.VisitorFragment;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 样式2主页：侧滑导航切换 邂逅、附近、消息、关注、访客、我。
 * 启动时只做这些页面用得到的工作：默认表情、聊天白名单、定位上报、消息未读数。
 */
public class MainNavigationActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        MessageUnReadListener.OnMessageUnReadListener, AMapLocationListener {

    /**
     * 页面，顺序与菜单项一致；"current_tab" 为 2 时打开消息页，与默认主页相同
     */
    private static final Class<?>[] PAGES = {SlideCardFragment.class, DiscoverNearbyFragment.class,
            ConversationFragment.class, FollowFragment.class, VisitorFragment.class, PersonalFragment.class};
    /**
     * PAGE_ITEM_IDS[i] is the menu item for PAGES[i]. switchPage indexes both arrays with the same
     * value, so their order and length must match.
     */
    private static final int[] PAGE_ITEM_IDS = {R.id.nav_slide_card, R.id.nav_nearby, R.id.nav_conversation,
            R.id.nav_follow, R.id.nav_visitor, R.id.nav_personal};

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    /**
     * Starting at -1 means the first switchPage call never matches the early return, so it always
     * commits.
     */
    private int mCurrentTab = -1;
    private AMapLocationClient locationClient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_navigation);
        Toolbar toolbar = getActionBarToolbar();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState();
        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // A missing extra gives 0, the first page. Values out of range are clamped to 0 in
        // switchPage.
        switchPage(getIntent().getIntExtra("current_tab", 0));
        MessageUnReadListener.getInstance().setMessageUnReadListener(this);
        // Called once directly so the message item shows the count before any change notice
        // arrives.
        notifyUnReadChanged();
        setupData();
        initLocation();
        // Stores a JSON copy of the client user in preferences each time this activity is created.
        PreferencesUtils.setUserInfo(this, new Gson().toJson(AppManager.getClientUser()));
    }

    private void setupData() {
        if (getIntent().getBooleanExtra("is_from_new_register", false)) {
            showSettingUserInfo();
        }
        // The packs this returns are written to the database by DefaultStickerPackTask.
        new DefaultStickerPackTask().request(0, 0, 2);
        new ContactListTask().request();
    }

    /**
     * Shows page index the way FragmentTabHost does: the other pages are detached, so each
     * fragment's onCreateView runs again and sets its action bar title.
     */
    private void switchPage(int index) {
        // Clamping example: a "current_tab" of 9 or -1 opens page 0.
        if (index < 0 || index >= PAGES.length) {
            index = 0;
        }
        // The checked item is set before the early return, so the drawer highlight stays right
        // even when the page does not change.
        mNavigationView.setCheckedItem(PAGE_ITEM_IDS[index]);
        if (index == mCurrentTab) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < PAGES.length; i++) {
            // Fragments are found by their class-name tag, so this method adds at most one
            // instance of each page.
            Fragment f = fm.findFragmentByTag(PAGES[i].getName());
            // Fragments that are already detached are skipped, so the transaction holds only real
            // changes.
            if (i != index && f != null && !f.isDetached()) {
                ft.detach(f);
            }
        }
        Fragment target = fm.findFragmentByTag(PAGES[index].getName());
        if (target == null) {
            // The new fragment gets its class name as its tag, so later calls find and reattach it
            // instead of creating another.
            ft.add(R.id.content_frame, Fragment.instantiate(this, PAGES[index].getName()), PAGES[index].getName());
        } else {
            ft.attach(target);
        }
        // commit only schedules the transaction, which the main thread runs later.
        ft.commit();
        mCurrentTab = index;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The menu id is matched against the table. An item not in it switches no page but still
        // closes the drawer.
        for (int i = 0; i < PAGE_ITEM_IDS.length; i++) {
            if (PAGE_ITEM_IDS[i] == item.getItemId()) {
                switchPage(i);
            }
        }
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When this activity receives a new intent, the "current_tab" extra chooses the page
        // again, and page 0 is the default.
        switchPage(intent.getIntExtra("current_tab", 0));
    }

    @Override
    public void notifyUnReadChanged() {
        MenuItem item = mNavigationView.getMenu().findItem(R.id.nav_conversation);
        // The unread total is read from the local conversation table each time the count changes.
        int unReadNum = ConversationSqlManager.getConversationUnReadMsgNum();
        if (unReadNum > 0) {
            // The count is capped for display, e.g. 150 shows "99+" and 7 shows "7". Both values
            // fill the two slots of nav_unread_format.
            item.setTitle(String.format(getString(R.string.nav_unread_format), getString(R.string.tab_message),
                    unReadNum > 99 ? "99+" : String.valueOf(unReadNum)));
        } else {
            item.setTitle(R.string.tab_message);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                // With the drawer closed, Back sends the task to the background and does not
                // finish the activity. With false, this only takes effect when this activity is
                // the task's root. Page 0 is then shown for the next return.
                moveTaskToBack(false);
                switchPage(0);
            }
            // Returning true consumes Back, so super does not finish the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 新注册用户提示完善资料
     */
    private void showSettingUserInfo() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.tips)
                .setMessage(R.string.setting_user_info_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK opens the personal info editor, and Cancel only dismisses the dialog.
                        startActivity(new Intent(MainNavigationActivity.this, SettingPersonalInfoActivity.class));
                    }
                }).show();
    }

    /**
     * 定位后上报位置，附近的人依赖它
     */
    private void initLocation() {
        locationClient = new AMapLocationClient(getApplicationContext());
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        // This asks for a single battery-saving fix that includes the address, so city, province
        // and street are filled when the fix succeeds.
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        locationOption.setOnceLocation(true);
        locationOption.setNeedAddress(true);
        locationClient.setLocationListener(this);
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location == null) {
            return;
        }
        // City and province are both required. If either is empty, the IP lookup runs instead.
        if (!TextUtils.isEmpty(location.getCity()) && !TextUtils.isEmpty(location.getProvince())) {
            AppManager.setAvoidCity(location.getCity());
            AppManager.setAvoidData();
            // The coordinates are written to the shared client user before they are uploaded, so
            // other screens see them at once.
            AppManager.getClientUser().longitude = location.getLongitude();
            AppManager.getClientUser().latitude = location.getLatitude();
            AppManager.getClientUser().locationAddress = location.getAddress();
            new UpdateLocateRequest().request(location.getCity(), location.getProvince(), location.getCountry(),
                    location.getDistrict(), location.getStreet(), location.getLongitude(), location.getLatitude());
        } else {
            new AMapIpLocationTask().request();
        }
    }

    class AMapIpLocationTask extends AMapIpLocationRequest {
        @Override
        public void onPostExecute(AMapIPLocation aMapIPLocation) {
            // Only a reply with status "1" and a non-empty city and province is used. Any other
            // reply is dropped without notice.
            if (aMapIPLocation != null && "1".equals(aMapIPLocation.status)
                    && !TextUtils.isEmpty(aMapIPLocation.city) && !TextUtils.isEmpty(aMapIPLocation.province)) {
                AppManager.setAvoidCity(aMapIPLocation.city);
                AppManager.setAvoidData();
                // The IP lookup gives no coordinates or street detail, so empty strings and 0.0
                // are sent for them.
                new UpdateLocateRequest().request(aMapIPLocation.city, aMapIPLocation.province, "", "", "", 0.0, 0.0);
            }
        }
    }

    /**
     * 默认表情，聊天页的表情面板从数据库读取
     */
    class DefaultStickerPackTask extends StickerPacksRequest {
        @Override
        public void onPostExecute(List<StickerPacks> result) {
            // A null or empty result leaves the stored sticker packs unchanged.
            if (result != null && !result.isEmpty()) {
                StickerPacksSqlManager.insertStickerPacks(result);
            }
        }
    }

    /**
     * 聊天白名单列表
     */
    class ContactListTask extends ContactListRequest {
        @Override
        public void onPostExecute(List<Integer> result) {
            // A null or empty whitelist writes nothing to the database.
            if (result != null && result.size() > 0) {
                ChatWhiteListSqlManager.insertChatWhiteLists(result);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener stops the singleton from keeping this activity after it is
        // destroyed.
        MessageUnReadListener.getInstance().setMessageUnReadListener(null);
        if (locationClient != null) {
            // Destroying the location client stops any fix still in progress and releases its
            // resources.
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the Umeng session for this activity, and onPause ends it.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
