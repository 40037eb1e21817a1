package com.velrorio.yicfjmmy.style1.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.velrorio.yicfjmmy.db.manager.ContactSqlManager;
import com.velrorio.yicfjmmy.db.manager.ConversationSqlManager;
import com.velrorio.yicfjmmy.db.manager.IMessageSqlManager;
import com.velrorio.yicfjmmy.db.manager.StickerPacksSqlManager;
import com.velrorio.yicfjmmy.fragment.ConversationFragment;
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
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.AMapAroundSearchDatingRequest;
import com.velrorio.yicfjmmy.net.AMapIpLocationRequest;
import com.velrorio.yicfjmmy.net.AllFlowerRequest;
import com.velrorio.yicfjmmy.net.BeansCoinPriceListRequest;
import com.velrorio.yicfjmmy.net.EncountersRequest;
import com.velrorio.yicfjmmy.net.GetMsgQueueRequest;
import com.velrorio.yicfjmmy.net.MemberPriceListRequest;
import com.velrorio.yicfjmmy.net.PresetDatingRequest;
import com.velrorio.yicfjmmy.net.StickerPacksRequest;
import com.velrorio.yicfjmmy.net.UpdateLocateRequest;
import com.velrorio.yicfjmmy.net.UploadPushTokenRequest;
import com.velrorio.yicfjmmy.service.GetuiIntentService;
import com.velrorio.yicfjmmy.service.GetuiPushService;
import com.velrorio.yicfjmmy.style1.adapter.AddContactsAdapter;
import com.velrorio.yicfjmmy.style1.fragment.ContactsFragment;
import com.velrorio.yicfjmmy.style1.fragment.EncountersFragment;
import com.velrorio.yicfjmmy.style1.fragment.PersonalFragment;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.velrorio.yicfjmmy.utils.IMFileDownloadUtil;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity extends BaseActivity implements MessageUnReadListener.OnMessageUnReadListener, AMapLocationListener, PushRegisterListener.OnPushRegisterListener {

    private static final TableConfig[] tableConfig = {
            new TableConfig(R.string.tab_message, ConversationFragment.class, R.drawable.main_tab_message_selector),
            new TableConfig(R.string.tab_contacts, ContactsFragment.class, R.drawable.main_tab_encounters_selector),
            new TableConfig(R.string.tab_discover, EncountersFragment.class, R.drawable.main_tab_discover_selector),
            new TableConfig(R.string.tab_persona, PersonalFragment.class, R.drawable.main_tab_personal_selector)
    };

    private FragmentTabHost mTabHost;

    private int mCurrentTab;

    boolean isFromRegister = false;

    private AMapLocationClient locationClient = null;

    private AMapLocationClientOption locationOption = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getActionBarToolbar();
        setupViews();
        setupEvent();
        setupData();

        notifyUnReadChanged();

        initGeTuiPush();
        initMIPush();
        initXGPush();

        initLocation();

        saveUserInfo();

        initAddFriendsData();
    }

    private void initAddFriendsData() {
        boolean isFirst = PreferencesUtils.getFirstAddFriends(this);
        if (isFirst) {
            PreferencesUtils.setFirstAddFriends(this, false);
            new EncountersTask().request(1, 28, "All", true);
        }
    }

    private void showAddFriendsDialog(final List<User> users) {
        findViewById(R.id.root_lay).post(new Runnable() {
            @Override
            public void run() {
                View popupView = getLayoutInflater().inflate(R.layout.popwindow_add_friends,
                        null);
                RecyclerView recyclerview = (RecyclerView) popupView.findViewById(R.id.recyclerview);
                recyclerview.setLayoutManager(new StaggeredGridLayoutManager(4, OrientationHelper.VERTICAL));
                AddContactsAdapter adapter = new AddContactsAdapter(users);
                recyclerview.setAdapter(adapter);
                final TextView button = (TextView) popupView.findViewById(R.id.button_desc);

                final PopupWindow popupWindow = new PopupWindow(
                        popupView,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, true);
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.showAtLocation((View) findViewById(R.id.root_lay), Gravity.CENTER, 0, 0);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int i = 0; i < users.size(); i++) {
                            User user = users.get(i);
                            Contact contact = new Contact();
                            contact.uid = user.uid;
                            contact.nickname = user.nickname;
                            contact.birthday = user.birthday;
                            contact.faceUrl = user.avatarUrl;
                            contact.sex = user.sex;
                            contact.type = Contact.ContactType.GENERAL;
                            ContactSqlManager.insertContact(contact);
                        }
                        popupWindow.dismiss();
                    }
                });
            }
        });
    }

    private void saveUserInfo() {
        Gson gson = new Gson();
        PreferencesUtils.setUserInfo(this, gson.toJson(AppManager.getClientUser()));
    }

    private void initLocation() {
        locationClient = new AMapLocationClient(getApplicationContext());
//设置定位参数
        locationOption = new AMapLocationClientOption();
// 设置定位模式为低功耗模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
// 设置定位监听
        locationClient.setLocationListener(this);
// 设置定位参数
        locationOption.setOnceLocation(true);
//设置是否返回地址信息
        locationOption.setNeedAddress(true);
        locationClient.setLocationOption(locationOption);
// 启动定位
        locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (null != location) {
            try {
                //判断返回的定位信息是否对有效
                if (!TextUtils.isEmpty(location.getCity()) && !TextUtils.isEmpty(location.getProvince())) {
                    AppManager.setAvoidCity(location.getCity());
                    AppManager.setAvoidData();
                    AppManager.getClientUser().longitude = location.getLongitude();
                    AppManager.getClientUser().latitude = location.getLatitude();
                    AppManager.getClientUser().locationAddress = location.getAddress();
                    new UpdateLocateTask().request(location.getCity(), location.getProvince(), location.getCountry(), location.getDistrict(), location.getStreet(),
                            location.getLongitude(), location.getLatitude());
                } else {
                    new AMapIpLocationTask().request();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initGeTuiPush() {
        try {
            PushManager.getInstance().initialize(getApplicationContext(), GetuiPushService.class);
            PushManager.getInstance().registerPushIntentService(getApplicationContext(), GetuiIntentService.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMIPush() {
        try {
            if (AppManager.shouldInit(this)) {
                String regId = MiPushClient.getRegId(this);
                if (!TextUtils.isEmpty(regId)) {
                    onPushRegisterNotify(2, regId);
                } else {
                    MiPushClient.registerPush(getApplicationContext(), "YOUR_MI_PUSH_APP_ID", "YOUR_MI_PUSH_APP_KEY");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initXGPush() {
        try {
            Context context = getApplicationContext();
            XGPushManager.registerPush(context, String.valueOf(AppManager.getClientUser().uid),
                    new XGIOperateCallback() {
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

    private void setupEvent() {
        MessageUnReadListener.getInstance().setMessageUnReadListener(this);
        PushRegisterListener.getInstance().setOnPushRegisterListener(this);
    }

    private void setupData() {
        isFromRegister = getIntent().getBooleanExtra("is_from_new_register", false);

        new DefaultStickerPackTask().request(0, 0, 2);
        new MemberPriceListTask().request(0);
        new BeansCoinPriceListTask().request();
        new AllFlowerVarietyTask().request();
        new GetMsgQueueTask().request();
    }

    private void setupViews() {
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        for (int i = 0; i < tableConfig.length; i++) {
            mTabHost.addTab(mTabHost.newTabSpec(getString(tableConfig[i].titleId)).setIndicator(getIndicator(i)),
                    tableConfig[i].targetClass, null);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }

        mCurrentTab = getIntent().getIntExtra("current_tab", 0);
        mTabHost.setCurrentTab(mCurrentTab);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mCurrentTab = intent.getIntExtra("current_tab", 0);
        mTabHost.setCurrentTab(mCurrentTab);
    }

    private View getIndicator(int index) {
        View view = View.inflate(this, R.layout.tab_indicator_view, null);
        TextView tv = (TextView) view.findViewById(R.id.tab_item);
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
        try {
            if (!TextUtils.isEmpty(regToken)) {
                if (pushPlatform == 1) {
                    if (AppManager.getClientUser() != null && AppManager.getClientUser().uid > 0) {
                        PushManager.getInstance().bindAlias(this, String.valueOf(AppManager.getClientUser().uid));
                        String[] tags = new String[1];
                        tags[0] = AppManager.getClientUser().sex == 1 ? "Male" : "Female";
                        Tag[] tagParam = new Tag[tags.length];
                        for (int i = 0; i < tags.length; i++) {
                            Tag t = new Tag();
                            t.setName(tags[i]);
                            tagParam[i] = t;
                        }
                        PushManager.getInstance().setTag(this, tagParam, "" + System.currentTimeMillis());
                    }

                    if (TextUtils.isEmpty(AppManager.getClientUser().getui) || !AppManager.getClientUser().getui.equals(regToken)) {
                        new UploadPushTokenRequest().request("getui", regToken);
                        AppManager.getClientUser().getui = regToken;
                    }

                } else if (pushPlatform == 2) {
                    if (AppManager.getClientUser() != null && AppManager.getClientUser().uid > 0) {
                        MiPushClient.setAlias(this, String.valueOf(AppManager.getClientUser().uid), null);
                        MiPushClient.subscribe(this, AppManager.getClientUser().sex == 1 ? "Male" : "Female", null);
                        if (TextUtils.isEmpty(AppManager.getClientUser().mipush) || !AppManager.getClientUser().mipush.equals(regToken)) {
                            new UploadPushTokenRequest().request("mipush", regToken);
                            AppManager.getClientUser().mipush = regToken;
                        }
                    }

                } else if (pushPlatform == 3) {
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    moveTaskToBack(false);
                    mTabHost.setCurrentTab(0);
                    handled = true;
                }
                break;
        }

        return handled ? handled : super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            MessageUnReadListener.getInstance().setMessageUnReadListener(null);
            PushRegisterListener.getInstance().setOnPushRegisterListener(null);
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
        TextView unread_message_num = (TextView) mTabHost.getTabWidget().getChildTabViewAt(0).findViewById(R.id.unread_message_num);
        int unReadNum = ConversationSqlManager.getConversationUnReadMsgNum();
        if (unReadNum > 0) {
            unread_message_num.setBackgroundResource(R.mipmap.tips_newmessage);
            unread_message_num.setVisibility(View.VISIBLE);
            unread_message_num.setText(String.valueOf(unReadNum));
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) unread_message_num.getLayoutParams();
            lp.setMargins(-DensityUtil.dip2px(this, 8), DensityUtil.px2dip(this, 3), 0, 0);
            unread_message_num.setLayoutParams(lp);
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

    class GetMsgQueueTask extends GetMsgQueueRequest {
        @Override
        public void onPostExecute(List<IMessage> iMessages) {
            try {
                if (iMessages != null && iMessages.size() > 0) {
                    List<IMessage> msgs = new ArrayList<IMessage>();
                    for (IMessage m : iMessages) {
                        if (m != null && m.sendUser != null) {
                            boolean isExistContact = ContactSqlManager.queryContactIsExistByUId(m.sendUser.uid);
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

                            boolean isExistMessage = IMessageSqlManager.queryMessageIsExistByMsgId(m.msgId);
                            if (!isExistMessage) {
                                String localPath = IMFileDownloadUtil.getInstance().getFileLocalPath(m);
                                if (!TextUtils.isEmpty(localPath))
                                    m.localPath = localPath;
                                m.createTime = System.currentTimeMillis();
                                m.isRead = false;
                                m.isSend = false;
                                m.sessionId = m.sender;
                                m.status = 2;
                                msgs.add(m);
                                if (m.msgType == IMessage.MessageType.IMG || m.msgType == IMessage.MessageType.VOICE) {
                                    new IMFileDownloadUtil().downloadIMFile(m);
                                }
                            } else if (m.msgType == IMessage.MessageType.IMG || m.msgType == IMessage.MessageType.VOICE) {
                                IMessage ims = IMessageSqlManager.queryIMessageByMsgId(m.msgId);
                                if (!TextUtils.isEmpty(ims.localPath)) {
                                    File file = new File(ims.localPath);
                                    if (!file.exists()) {
                                        new IMFileDownloadUtil().downloadIMFile(ims);
                                    }
                                }
                            }
                        }
                    }
                    IMessageSqlManager.insertIMessages(msgs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class DefaultStickerPackTask extends StickerPacksRequest {
        @Override
        public void onPostExecute(List<StickerPacks> result) {
            if (result != null && !result.isEmpty()) {
                StickerPacksSqlManager.insertStickerPacks(result);
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ToastUtil.showMessage(error);
        }
    }

    class MemberPriceListTask extends MemberPriceListRequest {
        @Override
        public void onPostExecute(List<MemberPrice> result) {
            try {
                if (result != null && result.size() > 0) {
                    AppManager.getMemberPrices().clear();
                    AppManager.getMemberPrices().addAll(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class BeansCoinPriceListTask extends BeansCoinPriceListRequest {
        @Override
        public void onPostExecute(List<BeansCoinPrice> result) {
            try {
                if (result != null && result.size() > 0) {
                    AppManager.getBeansCoinPrice().clear();
                    AppManager.getBeansCoinPrice().addAll(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class AllFlowerVarietyTask extends AllFlowerRequest {
        @Override
        public void onPostExecute(List<Flower> flowers) {
            if (flowers != null && flowers.size() > 0) {
                AppManager.getFlower().clear();
                AppManager.getFlower().addAll(flowers);
            }
        }
    }

    class UpdateLocateTask extends UpdateLocateRequest {
        @Override
        public void onPostExecute(List<LocateDatingResult> results) {
            if (results != null && !results.isEmpty()) {
                for (int i = 0; i < results.size(); i++) {
                    LocateDatingResult dating = results.get(i);
                    new AMapAroundSearchDatingTask(dating).request(AppManager.getClientUser().longitude, AppManager.getClientUser().latitude, dating.type);
                }
            }
        }
    }

    class AMapIpLocationTask extends AMapIpLocationRequest {
        @Override
        public void onPostExecute(AMapIPLocation aMapIPLocation) {
            try {
                //判断返回的定位信息是否对有效
                if (aMapIPLocation.status.equals("1") && !TextUtils.isEmpty(aMapIPLocation.city)
                        && !TextUtils.isEmpty(aMapIPLocation.province)) {
                    AppManager.setAvoidCity(aMapIPLocation.city);
                    AppManager.setAvoidData();
                    new UpdateLocateTask().request(aMapIPLocation.city, aMapIPLocation.province, "", "", "", 0.0, 0.0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class AMapAroundSearchDatingTask extends AMapAroundSearchDatingRequest {
        private LocateDatingResult dating;

        AMapAroundSearchDatingTask(LocateDatingResult dating) {
            this.dating = dating;
        }

        @Override
        public void onPostExecute(List<AMapPoi> aMapPois) {
            try {
                if (aMapPois != null && !aMapPois.isEmpty()) {
                    int min = 0;
                    int max = aMapPois.size();
                    Random random = new Random();
                    int index = (random.nextInt(max) % (max - min + 1) + min);
                    AMapPoi poi = aMapPois.get(index);
                    String[] location = poi.location.split(",");
                    double longitude = Double.parseDouble(location[0]);
                    double latitude = Double.parseDouble(location[1]);
                    new PresetDatingRequest().request(dating.leaveMessage, dating.project, dating.datingTime,
                            dating.createTime, poi.name, longitude, latitude);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class EncountersTask extends EncountersRequest {
        @Override
        public void onPostExecute(List<User> result) {
            if (result != null && result.size() > 0) {
                showAddFriendsDialog(result);
            }
        }

    }

    /**
     * 表格配置
     */
    private static class TableConfig {
        final int titleId;
        final Class<?> targetClass;
        final int tabImage;

        TableConfig(int titleId, Class<?> targetClass, int tabImage) {
            this.titleId = titleId;
            this.targetClass = targetClass;
            this.tabImage = tabImage;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
