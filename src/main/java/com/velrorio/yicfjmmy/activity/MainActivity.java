/*
 * Runs the app's main screen: a four-tab host, startup data loading, push registration with three
 * push services, a market update check, and a one-shot location that feeds a chain of network
 * tasks. onCreate builds the tabs, registers this activity with the unread-message and
 * push-registration singletons, and starts network requests whose inner task subclasses write
 * results into local tables or into shared lists on AppManager. Location results flow
 * onLocationChanged, then UpdateLocateTask, then one AMapAroundSearchDatingTask per returned
 * entry, each ending in a PresetDatingRequest. The three push services report back through
 * onPushRegisterNotify, which binds the user id and a sex tag and uploads any token that differs
 * from the stored one.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.db.manager.ChatWhiteListSqlManager;
import com.velrorio.yicfjmmy.db.manager.ContactSqlManager;
import com.velrorio.yicfjmmy.db.manager.ConversationSqlManager;
import com.velrorio.yicfjmmy.db.manager.IMessageSqlManager;
import com.velrorio.yicfjmmy.db.manager.StickerPacksSqlManager;
import com.velrorio.yicfjmmy.fragment.ConversationFragment;
import com.velrorio.yicfjmmy.fragment.DiscoverFragment;
import com.velrorio.yicfjmmy.fragment.EncountersFragment;
import com.velrorio.yicfjmmy.fragment.PersonalFragment;
import com.velrorio.yicfjmmy.im.model.Contact;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.listener.MessageUnReadListener;
import com.velrorio.yicfjmmy.listener.PushRegisterListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.AMapIPLocation;
import com.velrorio.yicfjmmy.model.AMapPoi;
import com.velrorio.yicfjmmy.model.BeansCoinPrice;
import com.velrorio.yicfjmmy.model.Flower;
import com.velrorio.yicfjmmy.model.LocateDatingResult;
import com.velrorio.yicfjmmy.model.MemberPrice;
import com.velrorio.yicfjmmy.model.StickerPacks;
import com.velrorio.yicfjmmy.net.AMapAroundSearchDatingRequest;
import com.velrorio.yicfjmmy.net.AMapIpLocationRequest;
import com.velrorio.yicfjmmy.net.AllFlowerRequest;
import com.velrorio.yicfjmmy.net.BeansCoinPriceListRequest;
import com.velrorio.yicfjmmy.net.ContactListRequest;
import com.velrorio.yicfjmmy.net.GetMsgQueueRequest;
import com.velrorio.yicfjmmy.net.MemberPriceListRequest;
import com.velrorio.yicfjmmy.net.PresetDatingRequest;
import com.velrorio.yicfjmmy.net.StickerPacksRequest;
import com.velrorio.yicfjmmy.net.UpdateLocateRequest;
import com.velrorio.yicfjmmy.net.UploadPushTokenRequest;
import com.velrorio.yicfjmmy.service.GetuiIntentService;
import com.velrorio.yicfjmmy.service.GetuiPushService;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.velrorio.yicfjmmy.utils.IMFileDownloadUtil;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.market.sdk.UpdateResponse;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.market.sdk.XiaomiUpdateListener;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Des: 应用主页
 */
public class MainActivity extends BaseActivity implements MessageUnReadListener.OnMessageUnReadListener, AMapLocationListener, PushRegisterListener.OnPushRegisterListener {

    /**
     * 主页页面配置
     */
    private static final TableConfig tableConfig[] =
            {
                    new TableConfig(R.string.tab_encounters, EncountersFragment.class, R.drawable.main_tab_encounters_selector),
                    new TableConfig(R.string.tab_discover, DiscoverFragment.class, R.drawable.main_tab_discover_selector),
                    new TableConfig(R.string.tab_message, ConversationFragment.class, R.drawable.main_tab_message_selector),
                    new TableConfig(R.string.tab_persona, PersonalFragment.class, R.drawable.main_tab_personal_selector)
            };
    /**
     * Set up in setupViews; notifyUnReadChanged, onNewIntent and onKeyDown all read it, so they
     * must not run before setupViews.
     */
    private FragmentTabHost mTabHost;
    private int mCurrentTab;//当前选中页索引
    boolean isFromRegister = false;//判断是否是新注册跳转
    /**
     * Created in initLocation and released and nulled in onDestroy; locationOption follows the
     * same lifecycle.
     */
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;

    /**
     * Order matters: setupViews must run before notifyUnReadChanged, which reads the message tab's
     * badge from mTabHost. setupEvent registers the listeners before the push services are
     * started, so registration callbacks reach onPushRegisterNotify.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getActionBarToolbar();
        setupViews();
        setupEvent();
        setupData();
        notifyUnReadChanged();
        initGeTuiPush();//初始化个推推送
        initMIPush();//初始化小米推送
        initXGPush();//初始化信鸽推送
        initXiaomiUpdate();//初始化小米市场应用升级
        if (AppManager.getClientUser().avatarStatus == 2 && AppManager.getShowFaceTips()) {//头像审核未通过
            showSettingFaceDialog();
            AppManager.setShowFaceTips(false);//每次打开应用仅展示一次头像审核未通过提示
        }
        initLocation();//初始化定位
        saveUserInfo();
    }

    /**
     * 初始化小米市场应用升级
     */
    private void initXiaomiUpdate() {
        // Auto popup is turned off so the update result is shown only through the listener below,
        // using this activity's own dialog.
        try {
            XiaomiUpdateAgent.setUpdateAutoPopup(false);//不自动弹窗更新提示
            XiaomiUpdateAgent.setUpdateListener(new XiaomiUpdateListener() {
                @Override
                public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                    // Only status 0 shows the dialog; every other status is ignored silently.
                    switch (updateStatus) {
                        case 0://判断有新版本，展示升级提示
                            showUpdateDialog(updateInfo);
                            break;
                        default:
                            break;
                    }
                }
            });
            XiaomiUpdateAgent.update(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 版本更新提示
     */
    private void showUpdateDialog(UpdateResponse updateResponse) {
        // The dialog cannot be cancelled by back or an outside tap, so the user must pick one of
        // the two buttons; any exception while building it is printed and no dialog appears.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.discover_new_version));
            // The update log is wrapped in a span so the whole message text is drawn in the gray
            // text color.
            SpannableString message = new SpannableString(updateResponse.updateLog);
            message.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_text)), 0, message.length(), 0);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The positive button hands the update over to the update SDK; this activity
                    // does nothing more with it.
                    XiaomiUpdateAgent.arrange();
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the current client user with Gson and stores it in preferences; it runs at the
     * end of onCreate, so it does not include location or push token changes that arrive later.
     */
    private void saveUserInfo() {
        Gson gson = new Gson();
        PreferencesUtils.setUserInfo(MainActivity.this, gson.toJson(AppManager.getClientUser()));
    }

    /**
     * 初始化定位
     */
    private void initLocation() {
        // The application context is used, not the activity, so the location client does not hold
        // a reference to this activity; the client is destroyed in onDestroy.
        locationClient = new AMapLocationClient(getApplicationContext());
        locationOption = new AMapLocationClientOption();
        // 设置定位模式为低功耗模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        // 设置定位监听
        locationClient.setLocationListener(this);
        // 设置定位参数
        locationOption.setOnceLocation(true);//单次定位
        locationOption.setNeedAddress(true);//返回地址信息
        // The options are applied only after all of them are set: single-shot, battery-saving
        // mode, address included, so onLocationChanged is expected once per initLocation.
        locationClient.setLocationOption(locationOption);
        // 启动定位
        locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // A null location is ignored, with no IP fallback; only a non-null result with an empty
        // city or province falls back to IP location.
        if (location != null) {
            try {
                // On success the avoid city and data are set first, then the user's coordinates
                // and address are stored, so the around-search started later by UpdateLocateTask
                // reads these fresh coordinates.
                if (!TextUtils.isEmpty(location.getCity()) && !TextUtils.isEmpty(location.getProvince())) {//定位成功
                    //设置避开的城市
                    AppManager.setAvoidCity(location.getCity());
                    AppManager.setAvoidData();
                    //保存当前位置信息
                    AppManager.getClientUser().longitude = location.getLongitude();
                    AppManager.getClientUser().latitude = location.getLatitude();
                    AppManager.getClientUser().locationAddress = location.getAddress();
                    //提交定位信息
                    new UpdateLocateTask().request(location.getCity(), location.getProvince(), location.getCountry(), location.getDistrict(), location.getStreet(), location.getLongitude(), location.getLatitude());
                } else {//定位失败，IP定位
                    // The IP lookup runs through AMapIpLocationTask; on this path the user's
                    // longitude and latitude are not set here.
                    new AMapIpLocationTask().request();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示上传头像未审核通过提示
     */
    private void showSettingFaceDialog() {
        // Shown at most once per launch from onCreate when avatarStatus is 2 and the face-tip flag
        // is set; the positive button opens SettingPersonalInfoActivity without closing this
        // dialog explicitly.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.face_check_tips);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MainActivity.this, SettingPersonalInfoActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });
        builder.show();
    }

    /**
     * 初始化个推推送
     */
    private void initGeTuiPush() {
        try {
            // GeTui is started with the application context and given its service and
            // intent-service classes; its registration id is delivered elsewhere and comes back
            // through onPushRegisterNotify with platform 1.
            PushManager.getInstance().initialize(this.getApplicationContext(), GetuiPushService.class);
            PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), GetuiIntentService.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化小米推送
     */
    private void initMIPush() {
        try {
            // Mi push is set up only when AppManager.shouldInit allows it for this context.
            if (AppManager.shouldInit(MainActivity.this)) {
                String regId = MiPushClient.getRegId(MainActivity.this);
                // If a registration id already exists it is handled at once as platform 2;
                // otherwise registerPush is called and the id comes back later through the
                // push-register listener.
                if (!TextUtils.isEmpty(regId)) {
                    onPushRegisterNotify(2, regId);
                } else {
                    MiPushClient.registerPush(getApplicationContext(), "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化信鸽推送
     */
    private void initXGPush() {
        try {
            Context context = this.getApplicationContext();
            // XG push registers under the user's uid as account; on success the returned data,
            // turned into a string, is handled as platform 3, and failures are ignored.
            XGPushManager.registerPush(context, String.valueOf(AppManager.getClientUser().uid), new XGIOperateCallback() {
                @Override
                public void onSuccess(Object data, int flag) {
                    onPushRegisterNotify(3, String.valueOf(data));
                }

                @Override
                public void onFail(Object data, int errCode, String msg) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置事件监听
     */
    private void setupEvent() {
        MessageUnReadListener.getInstance().setMessageUnReadListener(this);
        PushRegisterListener.getInstance().setOnPushRegisterListener(this);
    }

    /**
     * 获取传递数据
     */
    private void setupData() {
        // Reads the "is_from_new_register" extra, default false; when true, the fill-in-profile
        // dialog is shown before the startup requests below are fired.
        isFromRegister = this.getIntent().getBooleanExtra("is_from_new_register", false);
        if (isFromRegister) {
            showSettingUserInfo();
        }
        // Each request runs on its own and writes its result into local tables or AppManager
        // lists; they are not chained, and their order here does not set the order in which they
        // finish.
        new DefaultStickerPackTask().request(0, 0, 2);
        new MemberPriceListTask().request(0);//会员价格
        new BeansCoinPriceListTask().request();//金币兑换价格
        new AllFlowerVarietyTask().request();//花卉品种
        new ContactListTask().request();//聊天白名单列表
        new GetMsgQueueTask().request();//离线消息
    }

    /**
     * 初始化页面
     */
    private void setupViews() {
        // The host must use android.R.id.tabhost, and fragments are placed into
        // R.id.realtabcontent.
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        // Tabs are added in tableConfig order, so tab index 2 is the message tab that
        // notifyUnReadChanged reads; reordering tableConfig moves the badge lookup.
        for (int i = 0; i < tableConfig.length; i++) {
            mTabHost.addTab(mTabHost.newTabSpec(getString(tableConfig[i].titleId)).setIndicator(getIndicator(i)), tableConfig[i].targetClass, null);
        }
        // set first tab divider = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setShowDividers needs API 11.
            mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }
        // The starting tab comes from the "current_tab" extra, default 0; onNewIntent does the
        // same when the activity is brought back with a new intent.
        mCurrentTab = getIntent().getIntExtra("current_tab", 0);
        mTabHost.setCurrentTab(mCurrentTab);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Uses the new intent's extra, not getIntent(), so a relaunch can switch tabs; a missing
        // extra goes back to tab 0.
        mCurrentTab = intent.getIntExtra("current_tab", 0);
        mTabHost.setCurrentTab(mCurrentTab);
    }

    /**
     * 获取页面指示器
     */
    private View getIndicator(int index) {
        // Builds one tab view: the tab's icon is set as a top compound drawable and its title as
        // the text.
        View view = View.inflate(this, R.layout.tab_indicator_view, null);
        TextView tv = (TextView) view.findViewById(R.id.tab_item);
        // On LOLLIPOP_MR1 and later the theme-aware getDrawable(id, theme) is used, with a null
        // theme; older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(tableConfig[index].tabImage, null), null, null);
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(tableConfig[index].tabImage), null, null);
        }
        tv.setText(tableConfig[index].titleId);
        return view;
    }

    @Override
    public void onPushRegisterNotify(int pushPlatform, String regToken) {
        // Platform codes: 1 is GeTui, 2 is Mi push, 3 is XG push; an empty token does nothing.
        // Each branch uploads the token only if it differs from the one stored on the client user,
        // then stores it, so repeated calls with the same token send nothing.
        try {
            if (!TextUtils.isEmpty(regToken)) {
                // For GeTui, the alias and tag are set only for a logged-in user with uid above 0,
                // but the token check below runs even without that check.
                if (pushPlatform == 1) {
                    if (AppManager.getClientUser() != null && AppManager.getClientUser().uid > 0) {
                        //设置个推别名和标签
                        PushManager.getInstance().bindAlias(this, String.valueOf(AppManager.getClientUser().uid));
                        // Builds a one-element tag array: "Male" when sex is 1, otherwise
                        // "Female". The current time in milliseconds is passed as the serial
                        // number for setTag.
                        String[] tags = new String[1];
                        tags[0] = AppManager.getClientUser().sex == 1 ? "Male" : "Female";
                        Tag[] tagParam = new Tag[tags.length];
                        for (int i = 0; i < tags.length; i++) {
                            Tag t = new Tag();
                            t.setName(tags[i]);
                            tagParam[i] = t;
                        }
                        PushManager.getInstance().setTag(this, tagParam, System.currentTimeMillis() + "");
                    }
                    // Example: stored getui "abc", new token "abd" → upload "getui"/"abd" and
                    // store "abd"; with the same "abd" a second time nothing is sent.
                    if (TextUtils.isEmpty(AppManager.getClientUser().getui) || !AppManager.getClientUser().getui.equals(regToken)) {
                        new UploadPushTokenRequest().request("getui", regToken);
                        AppManager.getClientUser().getui = regToken;
                    }
                } else if (pushPlatform == 2) {
                    // For Mi push, the alias, the topic subscription and the token upload are all
                    // inside the uid check, so no token is sent without a logged-in user.
                    if (AppManager.getClientUser() != null && AppManager.getClientUser().uid > 0) {
                        MiPushClient.setAlias(this, String.valueOf(AppManager.getClientUser().uid), null);
                        MiPushClient.subscribe(this, AppManager.getClientUser().sex == 1 ? "Male" : "Female", null);
                        if (TextUtils.isEmpty(AppManager.getClientUser().mipush) || !AppManager.getClientUser().mipush.equals(regToken)) {
                            new UploadPushTokenRequest().request("mipush", regToken);
                            AppManager.getClientUser().mipush = regToken;
                        }
                    }
                } else if (pushPlatform == 3) {
                    // For XG push only a sex tag is set (the account was given at registration),
                    // then the same compare-and-upload step runs under key "xgpush".
                    if (AppManager.getClientUser() != null && AppManager.getClientUser().uid > 0) {
                        XGPushManager.setTag(this, AppManager.getClientUser().sex == 1 ? "Male" : "Female");
                        if (TextUtils.isEmpty(AppManager.getClientUser().xgpush) || !AppManager.getClientUser().xgpush.equals(regToken)) {
                            new UploadPushTokenRequest().request("xgpush", regToken);
                            AppManager.getClientUser().xgpush = regToken;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back does not finish the activity: the task is moved to the background and the first tab
        // is selected, so the next time it comes to the front it shows tab 0.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // false means the task moves back only if this activity is its root.
            moveTaskToBack(false);
            mTabHost.setCurrentTab(0);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The singletons are cleared so they no longer hold this destroyed activity or call
            // notifyUnReadChanged or onPushRegisterNotify on it.
            MessageUnReadListener.getInstance().setMessageUnReadListener(null);
            PushRegisterListener.getInstance().setOnPushRegisterListener(null);
            // The location client is destroyed and both fields nulled; the null check covers the
            // case where initLocation never ran.
            if (locationClient != null) {
                locationClient.onDestroy();
                locationClient = null;
                locationOption = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyUnReadChanged() {
        //更新消息未读数
        TextView unread_message_num = (TextView) mTabHost.getTabWidget().getChildTabViewAt(2).findViewById(R.id.unread_message_num);
        // The count comes from the conversation table. Zero or less hides the badge with
        // INVISIBLE, which keeps its layout space.
        int unReadNum = ConversationSqlManager.getConversationUnReadMsgNum();
        if (unReadNum > 0) {
            unread_message_num.setBackgroundResource(R.mipmap.tips_newmessage);
            unread_message_num.setVisibility(View.VISIBLE);
            unread_message_num.setText(String.valueOf(unReadNum));
            // The badge is shifted left by 8 dp; the top margin is computed with px2dip of 3.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) unread_message_num.getLayoutParams();
            lp.setMargins(-DensityUtil.dip2px(this, 8), DensityUtil.px2dip(this, 3), 0, 0);
            unread_message_num.setLayoutParams(lp);
            // Above 99 the text is capped: for example 120 unread shows "99+" with a wider
            // background and a 12 dp left shift; exactly 99 still shows "99".
            if (unReadNum > 99) {
                lp.setMargins(DensityUtil.dip2px(this, -12), DensityUtil.px2dip(this, 3), 0, 0);
                unread_message_num.setBackgroundResource(R.mipmap.tips_newmessage_ninetynine);
                unread_message_num.setText("99+");
            }
            unread_message_num.setLayoutParams(lp);
        } else {
            unread_message_num.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 新注册用户提示完善资料
     */
    private void showSettingUserInfo() {
        String content;
        // With free chats left, the message is built from fixed text with the app name and freeNum
        // inserted; otherwise the fixed setting_user_info_message resource is used.
        if (AppManager.getClientUser().freeNum > 0) {
            content = "\u60a8\u5df2\u6210\u529f\u6ce8\u518c" + getResources().getString(R.string.app_name)
                    + "\u8d26\u53f7\uff0c\u521d\u6b21\u4f7f\u7528\u5c06\u8d60\u9001"
                    + AppManager.getClientUser().freeNum
                    + "\u6b21\u514d\u8d39\u804a\u5929\u673a\u4f1a\uff01\u8d76\u5feb\u53bb\u8bbe\u7f6e\u8d44\u6599\u83b7\u5f97\u8ddf\u591a\u63a8\u8350\u5427\uff01";
        } else {
            // Both paths show the same cancel/ok dialog; ok closes it and opens
            // SettingPersonalInfoActivity.
            content = getResources().getString(R.string.setting_user_info_message);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips);
        builder.setMessage(content);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(MainActivity.this, SettingPersonalInfoActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen's resume and pause to the analytics SDK; the two calls are paired in
        // onResume and onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 页面配置
     */
    private static class TableConfig {
        /**
         * A string resource id, used both as the tab spec tag and as the indicator text.
         */
        final int titleId;//标题
        final Class<?> targetClass;//Fragment
        final int tabImage;//标签图

        TableConfig(int titleId, Class<?> targetClass, int tabImage) {
            this.titleId = titleId;
            this.targetClass = targetClass;
            this.tabImage = tabImage;
        }
    }

    /**
     * 获取消息列表
     */
    class GetMsgQueueTask extends GetMsgQueueRequest {
        @Override
        public void onPostExecute(List<IMessage> iMessages) {
            // For each received message, the sender becomes a contact if unknown, new messages are
            // prepared and collected for one batch insert, and image or voice files are
            // downloaded.
            try {
                if (iMessages != null && iMessages.size() > 0) {
                    List<IMessage> msgs = new ArrayList<>();
                    boolean isExistMessage;
                    boolean isExistContact;
                    for (IMessage m : iMessages) {
                        // Messages that are null or have no sendUser are skipped entirely: no
                        // contact, no insert, no download.
                        if (m != null && m.sendUser != null) {
                            isExistContact = ContactSqlManager.queryContactIsExistByUId(m.sendUser.uid);
                            // A contact is created only when the uid is not yet stored, filled
                            // from the sender fields and typed GENERAL; existing contacts are left
                            // unchanged.
                            if (!isExistContact) {
                                Contact contact = new Contact();
                                contact.uid = m.sendUser.uid;
                                contact.sex = m.sendUser.sex;
                                contact.nickname = m.sendUser.nickname;
                                contact.faceUrl = m.sendUser.avatarUrl;
                                contact.birthday = m.sendUser.birthday;
                                contact.type = Contact.ContactType.GENERAL;
                                ContactSqlManager.insertContact(contact);
                            }
                            isExistMessage = IMessageSqlManager.queryMessageIsExistByMsgId(m.msgId);
                            // Duplicate check by msgId: a message already in the table is not
                            // inserted again, so a repeated queue delivery does not duplicate
                            // rows.
                            if (!isExistMessage) {
                                //相应类型下载文件
                                String localPath = IMFileDownloadUtil.getInstance().getFileLocalPath(m);
                                // The expected local path is set before the download starts, so
                                // the stored row points at where the file will be saved.
                                if (!TextUtils.isEmpty(localPath)) {
                                    m.localPath = localPath;
                                }
                                // Received messages are marked as unread, incoming, with status 2,
                                // and put in the sender's session; createTime is the local receive
                                // time, not a server time.
                                m.createTime = System.currentTimeMillis();
                                m.isRead = false;
                                m.isSend = false;
                                m.sessionId = m.sender;
                                m.status = 2;
                                // Only image and voice messages start a file download after being
                                // queued for insert.
                                msgs.add(m);
                                //下载文件，保存在本地
                                if (m.msgType == IMessage.MessageType.IMG || m.msgType == IMessage.MessageType.VOICE) {
                                    new IMFileDownloadUtil().downloadIMFile(m);
                                }
                            } else {
                                //查询消息本地是否存在，不存在则再次下载
                                if (m.msgType == IMessage.MessageType.IMG || m.msgType == IMessage.MessageType.VOICE) {
                                    // For a stored image or voice message, the file is downloaded
                                    // again only when a path is recorded but the file is gone; an
                                    // empty path does not trigger a download.
                                    IMessage ims = IMessageSqlManager.queryIMessageByMsgId(m.msgId);
                                    if (!TextUtils.isEmpty(ims.localPath) && !new File(ims.localPath).exists()) {
                                        new IMFileDownloadUtil().downloadIMFile(ims);
                                    }
                                }
                            }
                        }
                    }
                    // All new messages go in one batch insert after the loop; the list may be
                    // empty when every message already existed.
                    IMessageSqlManager.insertIMessages(msgs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 默认表情下载
     */
    class DefaultStickerPackTask extends StickerPacksRequest {
        @Override
        public void onPostExecute(List<StickerPacks> result) {
            // An empty or null list keeps the existing sticker packs.
            if (result != null && !result.isEmpty()) {
                StickerPacksSqlManager.insertStickerPacks(result);
            }
        }

        @Override
        public void onErrorExecute(String error) {
            // Errors from the sticker request are shown to the user as a toast; the other tasks
            // here only print their exceptions.
            ToastUtil.showMessage(error);
        }
    }

    /**
     * 聊天白名单列表
     */
    class ContactListTask extends ContactListRequest {
        @Override
        public void onPostExecute(List<Integer> result) {
            // The returned ids are stored in the chat whitelist table; an empty or null list
            // inserts nothing.
            if (result != null && result.size() > 0) {
                ChatWhiteListSqlManager.insertChatWhiteLists(result);
            }
        }
    }

    /**
     * 金币兑换价格列表
     */
    class BeansCoinPriceListTask extends BeansCoinPriceListRequest {
        @Override
        public void onPostExecute(List<BeansCoinPrice> result) {
            try {
                // The shared list is replaced only when the result has items, so a failed or empty
                // response keeps the previous prices.
                if (result != null && result.size() > 0) {
                    AppManager.getBeansCoinPrice().clear();
                    AppManager.getBeansCoinPrice().addAll(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * IP定位
     */
    class AMapIpLocationTask extends AMapIpLocationRequest {
        @Override
        public void onPostExecute(AMapIPLocation aMapIPLocation) {
            try {
                // Success requires status "1" and a non-empty city and province; anything else
                // leaves the avoid city and server location unchanged.
                if (aMapIPLocation.status.equals("1") && !TextUtils.isEmpty(aMapIPLocation.city) && !TextUtils.isEmpty(aMapIPLocation.province)) {//定位成功
                    //设置避开的城市
                    AppManager.setAvoidCity(aMapIPLocation.city);
                    // IP location has no street detail or coordinates, so the update request gets
                    // empty strings and 0.0 for both coordinates.
                    AppManager.setAvoidData();
                    //提交定位信息
                    new UpdateLocateTask().request(aMapIPLocation.city, aMapIPLocation.province, "", "", "", 0.0, 0.0);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 定位更新
     */
    class UpdateLocateTask extends UpdateLocateRequest {
        @Override
        public void onPostExecute(List<LocateDatingResult> results) {
            // Each returned entry starts its own around-search, so N results lead to N independent
            // searches and up to N preset requests.
            if (results != null && !results.isEmpty()) {
                LocateDatingResult dating;
                for (int i = 0; i < results.size(); i++) {
                    dating = results.get(i);
                    // The search is centred on the client user's stored coordinates and uses the
                    // entry's type as the place category.
                    new AMapAroundSearchDatingTask(dating).request(AppManager.getClientUser().longitude, AppManager.getClientUser().latitude, dating.type);
                }
            }
        }
    }

    /**
     * 高德地图周围约会场所查询
     */
    class AMapAroundSearchDatingTask extends AMapAroundSearchDatingRequest {

        /**
         * The entry whose message, project and times are sent with the chosen place.
         */
        private LocateDatingResult dating;

        AMapAroundSearchDatingTask(LocateDatingResult dating) {
            this.dating = dating;
        }

        @Override
        public void onPostExecute(List<AMapPoi> aMapPois) {
            try {
                // An empty or null place list sends nothing for this entry.
                if (aMapPois != null && !aMapPois.isEmpty()) {
                    int min = 0;
                    int max = aMapPois.size();
                    Random random = new Random();
                    // nextInt(max) already gives 0..max-1, and with min 0 the modulo by max+1
                    // leaves it unchanged: for max 5 the index is 0..4.
                    int index = random.nextInt(max) % (max - min + 1) + min;
                    AMapPoi poi = aMapPois.get(index);
                    // The place location is a "longitude,latitude" string; a bad format throws and
                    // is caught below, so no request is sent.
                    String[] location = poi.location.split(",");
                    double longitude = Double.parseDouble(location[0]);
                    double latitude = Double.parseDouble(location[1]);
                    // The preset request joins the entry's fields with the chosen place's name and
                    // coordinates.
                    new PresetDatingRequest().request(dating.leaveMessage, dating.project, dating.datingTime, dating.createTime, poi.name, longitude, latitude);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 会员价格列表
     */
    class MemberPriceListTask extends MemberPriceListRequest {
        @Override
        public void onPostExecute(List<MemberPrice> result) {
            try {
                // Same replace-only-when-not-empty rule as the other price lists, here for the
                // shared member price list.
                if (result != null && result.size() > 0) {
                    AppManager.getMemberPrices().clear();
                    AppManager.getMemberPrices().addAll(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 赚钱会员价格列表
     */
    class MakeMoneyMemberPriceListTask extends MemberPriceListRequest {
        @Override
        public void onPostExecute(List<MemberPrice> result) {
            try {
                // Fills the separate make-money member price list; it uses the same request type
                // as MemberPriceListTask but writes to another list.
                if (result != null && result.size() > 0) {
                    AppManager.getMakeMoneyMemberPrices().clear();
                    AppManager.getMakeMoneyMemberPrices().addAll(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取所有花卉品种
     */
    class AllFlowerVarietyTask extends AllFlowerRequest {
        @Override
        public void onPostExecute(List<Flower> flowers) {
            // The shared flower list is replaced only when the response has items; a null or empty
            // list keeps the old varieties.
            if (flowers != null && flowers.size() > 0) {
                AppManager.getFlower().clear();
                AppManager.getFlower().addAll(flowers);
            }
        }
    }

}
