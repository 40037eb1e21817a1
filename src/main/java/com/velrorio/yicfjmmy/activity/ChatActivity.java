/*
 * Runs a one-to-one chat screen with the user whose id arrives in the "user_id" extra. It pages
 * stored messages into a RecyclerView and sends text, voice, image, location and sticker messages;
 * each one is built as an IMessage, passed to IMessageHelper, appended to mMessage and reported to
 * the server through ChatMsgRequest. The bottom of the screen switches between four states: soft
 * keyboard, voice panel, emoji/sticker panel, or none. All panels are sized to a keyboard height
 * that is measured once and kept in preferences. Voice notes come from a MediaRecorder driven by a
 * hold-to-talk button, a one-second Timer and a main-thread Handler. Images are prepared on
 * AppManager's executor and come back through the same Handler, while incoming messages, delivery
 * reports and sticker pack changes arrive through listener singletons registered in setupEvent and
 * released in onDestroy.
 */
package com.velrorio.yicfjmmy.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.adapter.EmojiAdapter;
import com.velrorio.yicfjmmy.adapter.EmojiconPagerAdapter;
import com.velrorio.yicfjmmy.adapter.EmojiconTabAdapter;
import com.velrorio.yicfjmmy.adapter.IMessageAdapter;
import com.velrorio.yicfjmmy.adapter.StickerAdapter;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.db.manager.ChatWhiteListSqlManager;
import com.velrorio.yicfjmmy.db.manager.ConversationSqlManager;
import com.velrorio.yicfjmmy.db.manager.IMessageSqlManager;
import com.velrorio.yicfjmmy.db.manager.StickerPacksSqlManager;
import com.velrorio.yicfjmmy.im.IMessageHelper;
import com.velrorio.yicfjmmy.im.model.ChatWhiteList;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.listener.MessageCallbackListener;
import com.velrorio.yicfjmmy.listener.UserStickerPackListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.manager.AppNotificationManager;
import com.velrorio.yicfjmmy.model.AddContactResult;
import com.velrorio.yicfjmmy.model.Emoji;
import com.velrorio.yicfjmmy.model.Sticker;
import com.velrorio.yicfjmmy.model.StickerPacks;
import com.velrorio.yicfjmmy.net.AddContactRequest;
import com.velrorio.yicfjmmy.net.ChatMsgRequest;
import com.velrorio.yicfjmmy.style1.activity.ContactsDetailsActivity;
import com.velrorio.yicfjmmy.ui.widget.VoiceLinearLayout;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.velrorio.yicfjmmy.utils.EmojiUtil;
import com.velrorio.yicfjmmy.utils.FileAccessorUtils;
import com.velrorio.yicfjmmy.utils.ImageUtil;
import com.velrorio.yicfjmmy.utils.ImgInfo;
import com.velrorio.yicfjmmy.utils.Md5Util;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.nshmura.recyclertablayout.RecyclerTabLayout;
import com.umeng.analytics.MobclickAgent;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Acts as its own click, text, refresh, message-report, emoji, sticker and sticker-pack listener,
 * so every callback works on the same mMessage list and mAdapter. History pages are inserted at
 * index 0 and newly sent or received messages are appended at the end, so index 0 holds the oldest
 * loaded item and the last index the newest.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, TextWatcher, SwipeRefreshLayout.OnRefreshListener, MessageCallbackListener.OnMessageReportCallback, EmojiAdapter.OnEmojiItemClickListener, StickerAdapter.OnStickerItemClickListener, UserStickerPackListener.OnUserStickerPackListener {

    /**
     * 每页消息条数
     */
    private static final int PAGE_SIZE = 20;
    /**
     * 相册
     */

    public static final int ALBUMS_RESULT = 101;
    /**
     * 定位
     */
    public static final int LOCATION_RESULT = 102;

    /**
     * 拍照
     */
    public static final int CAMERA_RESULT = 103;
    /**
     * Request codes 101 to 105 are distinct so onActivityResult can tell which started screen
     * returned; 104 comes back from SendPhotoPreviewActivity and 105 from VoipVoiceCallActivity.
     */
    public static final int SEND_PHOTO_PREVIEW_RESULT = 104;
    public static final int VOIP_NO_BEANS_COIN_RESULT = 105;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Backing list of mAdapter. Every change here is followed by the matching notifyItem call, as
     * in getMessage and notifyInsertedIMessage, so that adapter positions keep matching list
     * indexes.
     */
    private List<IMessage> mMessage;
    private IMessageAdapter mAdapter;
    private ImageButton mSendMessage;
    private EditText mMessageContent;
    private ImageButton mSendImage;
    private ImageButton mSendLocation;
    private ImageButton mSendCameraImg;
    private ImageButton mSendVoice;
    private VoiceLinearLayout mVoiceRecorLay;
    private Button mHoldSpeak;
    private View mKeyboardHeightView;
    /**
     * Peer id from the "user_id" extra, -1 when the extra is absent. It is used as sessionId and
     * recipients of every outgoing message and is compared with 8000 to decide on the menu and on
     * word filtering.
     */
    private int mUserId;
    private String mNickname;
    private String mFaceUrl;
    /**
     * Conversation row id for this peer, looked up by session id. getSendCount and onPushMessage
     * query it again while it is still 0 or less.
     */
    private int mConversationId;
    private ImageButton mSendEmojicon;
    private LinearLayout mEmojiconLay;
    private RecyclerTabLayout mEmojiconTabLayout;
    private ViewPager mEmojiconViewPager;
    private ImageButton mAddStickers;
    /**
     * File Uri handed to the camera as EXTRA_OUTPUT. onActivityResult reads the photo back through
     * this field, not through the returned Intent.
     */
    private Uri mCameraPhotoOnSDCardUri;
    private TextView mRecordingTime;
    private Timer mTimer;
    private TimerTask mIncrementTimerTask;
    /**
     * Whole seconds of the current recording. It is incremented on the Timer's thread and read on
     * the main thread by the handler, stopVoiceRecording and sendVoiceMessage, and it is set back
     * to 0 at the end of stopVoiceRecording.
     */
    private int mElapsedSeconds;
    /**
     * Gate for the amplitude animation loop posted in startVoiceRecording. Clearing it in
     * stopVoiceRecording makes the loop stop reposting itself.
     */
    private boolean mIsVoiceRecord;
    private MediaRecorder mRecorder;
    private Handler mHandler;
    private String mVoiceFilePath;
    /**
     * Pixels above the top edge of the hold-to-talk button that a finger may slide before the clip
     * is marked as cancelled. It is compared with raw MotionEvent coordinates, so it is not scaled
     * by screen density.
     */
    private static final int CANCEL_DISTANCE = 60;
    /**
     * Set by the finger position during ACTION_MOVE and read by stopVoiceRecording: true sends the
     * recording, false shows the cancelled toast instead.
     */
    private boolean isSendVoice = true;
    /**
     * Message what codes for mHandler. One carries a finished ImgInfo from CreateImage; the other
     * is sent by the recording Timer once a second.
     */
    public static final int HANDLER_CREATE_IMAGE_SUCCESS_FLAG = 0XCB;
    public static final int HANDLER_VOICE_TIME_FLAG = 0XCC;
    /**
     * Main-looper handler used only to repost the amplitude animation every 50 ms.
     */
    private Handler mVoiceHandler;
    /**
     * Last measured soft keyboard height in pixels, loaded from preferences in setupData. Values
     * of 150 or less count as unknown and leave the panel heights unchanged.
     */
    private int mKeyboardHeight;
    private RelativeLayout mRootView;

    private EmojiconPagerAdapter mEmojiconPagerAdapter;
    private EmojiconTabAdapter mEmojiconTabAdapter;
    private List<StickerPacks> mStickerPacks;
    /**
     * Kept in a field because the dialog's own cancel and buy buttons dismiss it, and the dialog
     * object exists only after builder.create().
     */
    private AlertDialog mNoBeansCoinAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }


        // Order matters here. setupViews finds the views that setupEvent attaches listeners to,
        // including the keyboard layout listener; setupData then fills the adapter and removes
        // that listener again if a stored height already exists.
        setupViews();
        setupEvent();
        setupData();

        // Created on the main thread, so it runs on the main looper. Both the Timer thread and
        // CreateImage tasks post here to get their work onto the UI thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case HANDLER_CREATE_IMAGE_SUCCESS_FLAG:

                        Object o = msg.obj;
                        // The instanceof test also rejects a null obj, so a CreateImage run that
                        // produced no ImgInfo sends nothing.
                        if (o != null && o instanceof ImgInfo) {

                            sendImgMsg((ImgInfo) o);
                        }
                        break;

                    case HANDLER_VOICE_TIME_FLAG:
                        // Splits elapsed seconds into minutes and seconds. Example: 45 gives m 0,
                        // s 45 and the label " 0:45", because %2d pads the minute with a space. At
                        // 60 seconds m becomes 1, the label reads " 1:00" and recording stops, so
                        // a voice note ends at one minute.
                        int m = mElapsedSeconds / 60;
                        int s = mElapsedSeconds % 60;
                        m = m % 60;
                        mRecordingTime.setText(String.format("%2d:%02d",
                                m, s));
                        if (m == 1) {
                            stopVoiceRecording();
                        }
                        break;
                }
            }
        };

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only when neither the peer nor the signed-in user has uid 8000.
        // Otherwise the method still returns true, with an empty menu.
        if (mUserId != 8000) {
            if (AppManager.getClientUser().uid != 8000) {
                getMenuInflater().inflate(R.menu.chat_menu, menu);
                // Hides the first entry of chat_menu when channelStatus is non-zero and
                // latestVCode equals the installed version code.
                if(AppManager.getClientUser().channelStatus != 0 && AppManager.getClientUser().latestVCode == AppManager.getVersionCode()){
                    menu.getItem(0).setVisible(false);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.voip_voice_call:
                voipVoiceCall();
                break;
            case R.id.open_user_info:

                // An appUIStyle of 1 opens the style1 contact details screen; any other value
                // opens the default profile screen. Both receive only the peer's user_id.
                if (AppManager.getClientUser().appUIStyle == 1) {
                    intent.setClass(this, ContactsDetailsActivity.class);
                    intent.putExtra("user_id", mUserId);
                    startActivity(intent);

                } else {
                    intent.setClass(this, ProfileActivity.class);
                    intent.putExtra("user_id", mUserId);
                    startActivity(intent);
                }
                break;
        }

        // Handled items still fall through to the superclass call, and its return value is what
        // the framework receives.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Logs the call as a VOICE_CALL message before the call screen starts, and passes that
     * message's msgId as msg_id. The call screen's result returns under VOIP_NO_BEANS_COIN_RESULT.
     */
    private void voipVoiceCall() {
        String msgId = insertVoiceCallMessage();
        Intent intent = new Intent();
        intent.setClass(this, VoipVoiceCallActivity.class);
        intent.putExtra("nickname", mNickname);
        intent.putExtra("user_id", mUserId);
        intent.putExtra("face_url", mFaceUrl);
        intent.putExtra("extra_outgoing_call", true);
        intent.putExtra("msg_id", msgId);
        startActivityForResult(intent,VOIP_NO_BEANS_COIN_RESULT);
    }

    /**
     * 插入语音通话信息
     */
    private String insertVoiceCallMessage() {
        // The record starts as NOT_ANSWER, already marked read and sent, with serverTime copied
        // from createTime.
        IMessage message = new IMessage();
        message.msgType = IMessage.MessageType.VOICE_CALL;
        message.createTime = System.currentTimeMillis();
        message.serverTime = message.createTime;
        message.sender = String.valueOf(AppManager.getClientUser().uid);
        message.recipients = String.valueOf(mUserId);
        message.sessionId = String.valueOf(mUserId);
        message.isRead = true;
        message.isSend = true;
        message.voiceCallStatus = IMessage.VoiceCallStatus.NOT_ANSWER;
        message.msgId = AppManager.getUUID();
        IMessageSqlManager.insertIMessage(message, true);
        // faceUrl, nickname and uid are filled only after the database insert, right before the
        // message enters the list, so the adapter can show the sender's avatar and name.
        message.faceUrl = AppManager.getClientUser().avatarUrl;
        message.nickname = AppManager.getClientUser().nickname;
        message.uid = AppManager.getClientUser().uid;
        notifyInsertedIMessage(message);
        return message.msgId;
    }

    /**
     * 视图初始化
     */
    private void setupViews() {
        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // 设置下拉刷新时的颜色值
        mSwipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mSendMessage = (ImageButton) findViewById(R.id.send_message);
        // Send starts disabled; afterTextChanged enables it once the box holds non-blank text.
        mSendMessage.setEnabled(false);
        mMessageContent = (EditText) findViewById(R.id.message_content);
        mSendImage = (ImageButton) findViewById(R.id.send_image);
        mSendLocation = (ImageButton) findViewById(R.id.send_location);
        mRootView = (RelativeLayout) findViewById(R.id.root_view);
        mSendCameraImg = (ImageButton) findViewById(R.id.send_camera_img);
        mSendVoice = (ImageButton) findViewById(R.id.send_voice);
        mVoiceRecorLay = (VoiceLinearLayout) findViewById(R.id.voice_recor_lay);
        mHoldSpeak = (Button) findViewById(R.id.hold_speak);
        mKeyboardHeightView = findViewById(R.id.keyboard_height);
        mRecordingTime = (TextView) findViewById(R.id.recording_time);

        mEmojiconViewPager = (ViewPager) findViewById(R.id.viewpager);
        mEmojiconLay = (LinearLayout) findViewById(R.id.emojicon_lay);
        mSendEmojicon = (ImageButton) findViewById(R.id.send_emojicon);
        mEmojiconTabLayout = (RecyclerTabLayout) findViewById(R.id.emojicon_tab_layout);
        mAddStickers = (ImageButton) findViewById(R.id.add_stickers);
    }

    private void setupEvent() {

        mSendMessage.setOnClickListener(this);
        mMessageContent.addTextChangedListener(this);
        mSwipeRefresh.setOnRefreshListener(this);
        // The report callback is set through a setter, so the singleton holds one callback at a
        // time; onDestroy clears it by setting null.
        MessageCallbackListener.getInstance().setOnMessageReportCallback(this);
        mSendImage.setOnClickListener(this);
        mSendLocation.setOnClickListener(this);
        mSendCameraImg.setOnClickListener(this);
        mSendVoice.setOnClickListener(this);
        mHoldSpeak.setOnTouchListener(mHoldSpeakListener);
        mSendEmojicon.setOnClickListener(this);
        mAddStickers.setOnClickListener(this);
        // Sticker pack listeners are added and removed rather than set, so onDestroy must remove
        // this instance to balance this call.
        UserStickerPackListener.getInstance().addOnUserStickerPackListener(this);
        // Any drag over the message list collapses whichever bottom panel is open and hides the
        // keyboard. Returning false lets the RecyclerView still scroll.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_MOVE:
                        if (mVoiceRecorLay.getVisibility() == View.VISIBLE || mKeyboardHeightView.getVisibility() == View.VISIBLE || mEmojiconLay.getVisibility() == View.VISIBLE) {

                            setDefaultMode();
                        }
                        hideSoftKeyboard();

                        break;

                }
                return false;
            }
        });
        mMessageContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        // Touching the input box switches back to keyboard mode. The scroll is
                        // delayed by 200 ms so it runs after the keyboard has resized the list.
                        setInputMode();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                scrollToBottom();
                            }
                        }, 200);

                        break;

                }

                return false;
            }
        });

        // The layout listener measures the keyboard the first time it opens. It removes itself
        // once it sees a height over 150, and setViewHeight removes it at once when preferences
        // already hold such a height.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardHeightListener);
    }

    private void setupData() {
        try {
            // Every step sits in one try block, so an exception in any step skips all the steps
            // after it, including the adapter setup.
            mUserId = getIntent().getIntExtra("user_id", -1);
            mNickname = getIntent().getStringExtra("nickname");
            mFaceUrl = getIntent().getStringExtra("face_url");
            // The query returns a long, which is cast to int for the field.
            mConversationId = (int) ConversationSqlManager.queryConversationIdForBySessionId(String.valueOf(mUserId));

            mKeyboardHeight = PreferencesUtils.getKeyboardHeight(this);

            setViewHeight();

            mVoiceHandler = new Handler(getMainLooper());

            // Runs once when the screen opens; onPushMessage runs it again for each incoming
            // message from this peer.
            IMessageSqlManager.updateUnReadMsgByConversationId(mConversationId);

            getSupportActionBar().setTitle(mNickname);
            initEmoji();
            mMessage = new ArrayList<>();
            // The anonymous subclass routes the adapter's voiceCall hook to voipVoiceCall, so a
            // call started from a message item takes the same path as the menu entry.
            mAdapter = new IMessageAdapter(mMessage, mRecyclerView, mUserId) {
                @Override
                public void voiceCall() {

                    voipVoiceCall();
                }
            };
            mRecyclerView.setAdapter(mAdapter);

            // mAdapter is still empty here, so getMessageAdapterLastMessageTime returns 0 and the
            // first page is loaded with lastTime 0.
            getMessage(getMessageAdapterLastMessageTime());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initEmoji() {
        try {

            EmojiUtil.getInstace().initEmoji();
            // Starts from the stored sticker packs, or an empty list if the query returns null.
            // onAddStickerPack and onDeleteStickerPack later edit this list and then notify both
            // adapters.
            mStickerPacks = new ArrayList<>();

            List<StickerPacks> sps = StickerPacksSqlManager.queryStickerPacks();
            if (sps != null) {

                mStickerPacks.addAll(sps);
            }

            mEmojiconPagerAdapter = new EmojiconPagerAdapter(mStickerPacks);
            mEmojiconViewPager.setAdapter(mEmojiconPagerAdapter);
            mEmojiconTabAdapter = new EmojiconTabAdapter(mEmojiconViewPager);
            mEmojiconTabLayout.setUpWithAdapter(mEmojiconTabAdapter);

            mEmojiconPagerAdapter.setOnEmojiItemClickListener(this);
            mEmojiconPagerAdapter.setOnStickerItemClickListener(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 全局的布局事件,用来计算键盘高度
     */
    ViewTreeObserver.OnGlobalLayoutListener keyboardHeightListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            try {

                // With the window resizing, the root view shrinks by the keyboard's height, so the
                // display height minus the root height minus the status bar gives the keyboard
                // height. Example: a 1920 px display, a 1100 px root and a 72 px status bar give
                // 748, which is above 150 and is saved. At 150 or below, the listener stays
                // registered for the next layout pass.
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);

                int keyboardHeight = size.y - mRootView.getHeight();
                keyboardHeight -= getStatusBarHeight();
                if (keyboardHeight > 150) {
                    mKeyboardHeight = keyboardHeight;
                    PreferencesUtils.setKeyboardHeight(ChatActivity.this, mKeyboardHeight);

                    // removeOnGlobalLayoutListener exists from API 16; older releases only have
                    // the deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    setViewHeight();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 获取状态栏高度
     */
    public int getStatusBarHeight() {
        int result = 0;
        try {

            // Looks up the platform's status_bar_height dimension by name. If it is absent, the id
            // is 0, the method returns 0, and nothing is subtracted from the measured keyboard
            // height.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 防多次点击
     */
    long currentTimeMillis = 0;
    /**
     * 按住说话的触摸事件
     */
    private View.OnTouchListener mHoldSpeakListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {

                // Refuses to record when getAvailaleSize reports less than 10, and returns before
                // any recorder is touched.
                if (FileAccessorUtils.getAvailaleSize() < 10) {

                    ToastUtil.showMessage(R.string.memory_lack_of_space);
                    return false;
                }

                // Events that come within 300 ms of currentTimeMillis are rejected with a toast,
                // and each rejection moves that mark forward. The mark is set nowhere else.
                if (System.currentTimeMillis() - currentTimeMillis > 300) {

                    if (FileAccessorUtils.isExistExternalStore()) {
                        switch (event.getAction()) {
                            // DOWN starts recording and sets isSendVoice back to true, so a
                            // previously cancelled gesture does not carry over.
                            case MotionEvent.ACTION_DOWN:
                                startVoiceRecording();
                                isSendVoice = true;
                                mRecordingTime.setTextColor(Color.RED);
                                break;
                            // UP falls through to CANCEL, so a lifted finger and an aborted
                            // gesture both stop the recorder and restore the idle label. Whether
                            // the clip is sent depends on isSendVoice.
                            case MotionEvent.ACTION_UP:

                            case MotionEvent.ACTION_CANCEL:
                                stopVoiceRecording();
                                mRecordingTime.setTextColor(getResources().getColor(R.color.gray_text));
                                mRecordingTime.setText(R.string.voice_init_time);

                                break;
                            // Coordinates are relative to the button. Sliding past its left or
                            // right edge, or more than CANCEL_DISTANCE pixels above its top, marks
                            // the clip as cancelled, and moving back inside marks it for sending
                            // again. Sliding below the button does not cancel.
                            case MotionEvent.ACTION_MOVE:
                                // 手指移出控件范围
                                if (event.getX() <= 0 || event.getY() <= -(CANCEL_DISTANCE) || event.getX() >= mHoldSpeak.getWidth()) {

                                    // 不发送语音信息
                                    isSendVoice = false;
                                } else { // 在控件范围内

                                    isSendVoice = true;
                                }
                                break;
                        }
                    } else {
                        ToastUtil.showMessage(R.string.media_ejected);
                    }
                } else
                {
                    ToastUtil.showMessage(R.string.click_invalid);
                    currentTimeMillis = System.currentTimeMillis();
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
            return false;
        }
    };

    /**
     * 开始录音
     */
    private void startVoiceRecording() {
        try {

            // 录音时保持屏幕常亮
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // A new MediaRecorder is made for each clip. The calls run in the order MediaRecorder
            // requires: source, output format, encoder and output file, then prepare and start.
            mRecorder = new MediaRecorder();
            mIsVoiceRecord = true;
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Each clip gets its own AMR file from getVoiceFilePath, and the path is kept in
            // mVoiceFilePath for sendVoiceMessage.
            mVoiceFilePath = getVoiceFilePath();
            mRecorder.setOutputFile(mVoiceFilePath);
            try {
                mRecorder.prepare();
                mRecorder.start();
                // 开始计数
                startVoiceTimer();

                mVoiceRecorLay.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsVoiceRecord) {

                            // Maps the microphone level to a ripple radius: subtract 500, clamp to
                            // at least 1, take log10 and multiply by 50 dp. Example: an amplitude
                            // of 10500 gives log10(10000) = 4, so the radius is four times 50 dp;
                            // an amplitude of 501 or less gives radius 0.
                            float db = mRecorder.getMaxAmplitude() - 500;

                            float radius = DensityUtil.dip2px(ChatActivity.this, 50) * (float) Math.log10(Math.max(1, db));
                            mVoiceRecorLay.animateRadius(radius);

                            // Repeats every 50 ms on the main looper until mIsVoiceRecord turns
                            // false.
                            mVoiceHandler.postDelayed(this, 50);
                        } else {
                            mVoiceRecorLay.removeCallbacks(this);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * 停止录音
     */
    private void stopVoiceRecording() {
        try {


            // 录音结束，取消屏幕常亮
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Clearing the flag first ends the amplitude loop before the recorder is stopped and
            // set to null.
            mIsVoiceRecord = false;
            mRecorder.stop();
            mRecorder.release();
            // 停止录音计时
            stopVoiceTimer();
            mRecorder = null;

            // Only clips with more than one elapsed second are sent, which means at least two
            // Timer ticks; a shorter press is dropped with no message and no toast. The send runs
            // before mElapsedSeconds is reset, because sendVoiceMessage reads it as the duration.
            if (isSendVoice) {
                if (mElapsedSeconds > 1) {
                    sendVoiceMessage();
                }
            } else {

                ToastUtil.showMessage(R.string.cancelled);
            }
            mElapsedSeconds = 0;
        } catch (Exception e) {
            e.printStackTrace();
            // MediaRecorder.stop() can throw, for example when nothing was recorded. The timer
            // still has to be cancelled, or it keeps ticking and updating the label, and the
            // recorder released, or it keeps the microphone.
            stopVoiceTimer();
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    /**
     * 开始
     */
    private void startVoiceTimer() {

        // Fixed-rate task with a one-second initial delay, so the first increment and the first
        // label update through mHandler happen one second after recording starts.
        mTimer = new Timer();
        mIncrementTimerTask = new TimerTask() {
            @Override
            public void run() {

                mElapsedSeconds++;
                mHandler.sendEmptyMessage(HANDLER_VOICE_TIME_FLAG);
            }
        };
        mTimer.scheduleAtFixedRate(mIncrementTimerTask, 1000L, 1000L);
    }

    /**
     * 结束
     */
    private void stopVoiceTimer() {
        // Both objects are cancelled, and startVoiceTimer builds a new Timer each time, because a
        // cancelled java.util.Timer cannot be scheduled again.
        if (mIncrementTimerTask != null) {
            mIncrementTimerTask.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * 获取录音文件路径
     */
    public String getVoiceFilePath() {
        // The file name is the MD5 of the current time in milliseconds plus .amr, placed in the
        // voice directory. The loop exits when that name is free or names a directory; if the
        // directory lookup throws, only the bare file name is returned.
        String fileName = Md5Util.md5(String.valueOf(System.currentTimeMillis())) + ".amr";
        String path;
        try {
            while (true) {
                String filePath = FileAccessorUtils.getVoicePathName().getAbsolutePath();
                File file = new File(filePath, fileName);
                path = file.getPath();
                if (!file.exists() || file.isDirectory()) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            path = fileName;
        }
        return path;
    }

    private void setViewHeight() {

        try {

            // Sizes the voice panel, the keyboard placeholder and the emoji panel to the keyboard
            // height so they can replace the keyboard one for another. It also drops the measuring
            // listener once a usable height is known.
            if (mKeyboardHeight > 150) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardHeightListener);
                } else {
                    mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardHeightListener);
                }

                LinearLayout.LayoutParams lpVoice = (LinearLayout.LayoutParams) mVoiceRecorLay.getLayoutParams();
                lpVoice.height = mKeyboardHeight;
                mVoiceRecorLay.setLayoutParams(lpVoice);


                LinearLayout.LayoutParams lpKeyboardHeightView = (LinearLayout.LayoutParams) mKeyboardHeightView.getLayoutParams();
                lpKeyboardHeightView.height = mKeyboardHeight;
                mKeyboardHeightView.setLayoutParams(lpKeyboardHeightView);

                LinearLayout.LayoutParams lpEmojiconLay = (LinearLayout.LayoutParams) mEmojiconLay.getLayoutParams();
                lpEmojiconLay.height = mKeyboardHeight;
                mEmojiconLay.setLayoutParams(lpEmojiconLay);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取adater底部最后一条消息时间
     */
    public long getMessageAdapterLastMessageTime() {
        // Returns the createTime of the last list item, which is the newest, or 0 when the adapter
        // is missing or empty.
        long lastTime = 0L;
        if (mAdapter != null) {
            if (mAdapter.getItemCount() > 0) {
                IMessage message = mMessage.get(mAdapter.getItemCount() - 1);
                if (message != null) {
                    lastTime = message.createTime;
                }
            }
        }
        return lastTime;

    }

    /**
     * 获取消息对象
     */
    private void getMessage(long lastTime) {

        // Loads up to PAGE_SIZE stored messages for the conversation by lastTime and prepends
        // them. The refresh spinner is stopped whether or not any rows come back.
        List<IMessage> messages = IMessageSqlManager.queryIMessageList(mConversationId, PAGE_SIZE, lastTime);
        mSwipeRefresh.setRefreshing(false);
        boolean isFirstLoad = false;
        // Only the first page scrolls to the bottom; later pages from pull-to-refresh are inserted
        // above the current view without scrolling.
        if (mMessage.size() <= 0) {
            isFirstLoad = true;
        }

        if (messages != null) {
            if (messages.size() > 0) {

                mMessage.addAll(0, messages);
                mAdapter.notifyItemRangeInserted(0, messages.size());
                if (isFirstLoad) {
                    scrollToBottom();
                }
            }
        }
    }

    /**
     * 设置为底部
     */
    private void scrollToBottom() {

        mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    @Override
    public void onClick(View v) {

        Intent intent = new Intent();
        // Album, location and camera are started for a result that onActivityResult handles; the
        // sticker store is started without a request code.
        switch (v.getId()) {
            case R.id.send_message:
                sendMessage();
                break;
            case R.id.send_camera_img:
                openCamera();
                break;
            case R.id.send_image:

                intent.setClass(this, PhotoChoserActivity.class);
                startActivityForResult(intent, ALBUMS_RESULT);
                break;
            case R.id.send_emojicon:
                setEmojiconMode();
                break;
            case R.id.send_voice:

                setVoiceMode();
                break;
            case R.id.send_location:

                intent.setClass(this, ShareLocationActivity.class);
                startActivityForResult(intent, LOCATION_RESULT);
                break;
            case R.id.add_stickers:
                intent.setClass(this, StickerStoreActivity.class);
                startActivity(intent);
                break;
        }

    }

    private void setVoiceMode() {
        // Does nothing if the voice panel is already showing. After an 80 ms delay it hides the
        // keyboard with ADJUST_NOTHING set, so the window is not resized while the voice panel of
        // the same height takes the keyboard's place, and it swaps both toolbar icons.
        if (mVoiceRecorLay.getVisibility() == View.GONE) {
            mVoiceRecorLay.postDelayed(new Runnable() {
                @Override
                public void run() {

                    hideSoftKeyboard();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    mKeyboardHeightView.setVisibility(View.GONE);
                    mEmojiconLay.setVisibility(View.GONE);
                    mVoiceRecorLay.setVisibility(View.VISIBLE);
                    mSendVoice.setImageResource(R.mipmap.ic_voice_bule);
                    mSendEmojicon.setImageResource(R.drawable.stickers_selector);

                    scrollToBottom();
                }
            }, 80);

        }
    }

    private void setEmojiconMode() {

        // Same sequence as setVoiceMode, for the emoji panel: it acts only when the panel is
        // hidden, waits 80 ms, hides the keyboard under ADJUST_NOTHING, hides the other panels and
        // swaps the icons.
        if (mEmojiconLay.getVisibility() == View.GONE) {
            mEmojiconLay.postDelayed(new Runnable() {
                @Override
                public void run() {

                    hideSoftKeyboard();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    if (mVoiceRecorLay.getVisibility() == View.VISIBLE) {

                        mVoiceRecorLay.setVisibility(View.GONE);
                    }
                    if (mKeyboardHeightView.getVisibility() == View.VISIBLE) {

                        mKeyboardHeightView.setVisibility(View.GONE);
                    }
                    mEmojiconLay.setVisibility(View.VISIBLE);
                    mSendEmojicon.setImageResource(R.mipmap.ic_stickers_blue);
                    mSendVoice.setImageResource(R.drawable.voice_selector);
                    scrollToBottom();
                }
            }, 80);

        }
    }

    private void setInputMode() {

        // Acts only when a panel is open. The keyboard placeholder holds the space while the
        // keyboard opens; 80 ms later the placeholder is removed and ADJUST_RESIZE is restored, so
        // the open keyboard resizes the window itself.
        if (mVoiceRecorLay.getVisibility() == View.VISIBLE || mEmojiconLay.getVisibility() == View.VISIBLE) {

            mVoiceRecorLay.setVisibility(View.GONE);
            mEmojiconLay.setVisibility(View.GONE);
            mKeyboardHeightView.setVisibility(View.VISIBLE);
            showSoftKeyboard(mMessageContent);
            mMessageContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mKeyboardHeightView.setVisibility(View.GONE);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    mSendEmojicon.setImageResource(R.drawable.stickers_selector);
                    mSendVoice.setImageResource(R.drawable.voice_selector);

                }
            }, 80);

        }
    }

    /**
     * Closes every panel and the keyboard, and moves focus to the message list, away from the
     * input box. It is called from onResume, on back press, on list drags and before either dialog
     * appears.
     */
    private void setDefaultMode() {

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mKeyboardHeightView.setVisibility(View.GONE);
        mVoiceRecorLay.setVisibility(View.GONE);
        mEmojiconLay.setVisibility(View.GONE);
        hideSoftKeyboard();
        mSendEmojicon.setImageResource(R.drawable.stickers_selector);
        mSendVoice.setImageResource(R.drawable.voice_selector);
        mRecyclerView.setFocusable(true);
        mRecyclerView.setFocusableInTouchMode(true);
        mRecyclerView.requestFocus();
    }

    /**
     * 打开照相机
     */
    private void openCamera() {
        try {
            // Creates an empty file with a UUID .jpg name in the image directory and passes its
            // file Uri to the camera as EXTRA_OUTPUT. onActivityResult then finds the photo
            // through mCameraPhotoOnSDCardUri.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String cameraPhotoPath = FileAccessorUtils.getImagePathName() + "/" + getPhotoFileName();
            File photoFile = new File(cameraPhotoPath);

            if (!photoFile.exists()) {

                try {
                    photoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            mCameraPhotoOnSDCardUri = Uri.fromFile(photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoOnSDCardUri);

            startActivityForResult(intent, CAMERA_RESULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取照片文件名称
     */
    private String getPhotoFileName() {
        return AppManager.getUUID() + ".jpg";
    }

    /**
     * 发送会员提醒消息
     */
    private void sendMemberTipsMsg() {
        // Appends a MEMBER_RECHARGE tag item to the list only, with no database write and no
        // sender fields. It does so when the user is not a member and the peer is not whitelisted.
        if (!AppManager.getClientUser().isMember && !AppManager.isWhiteList(mUserId)) {
            IMessage tagMessage = new IMessage();
            tagMessage.msgType = IMessage.MessageType.TAG;
            tagMessage.tagType = IMessage.MessageTagType.MEMBER_RECHARGE;
            tagMessage.createTime = System.currentTimeMillis();
            notifyInsertedIMessage(tagMessage);
        }
    }

    /**
     * 加入白名单请求
     */
    public void addContactWhiteList() {

        try {

            // Asks the server to whitelist the peer only when the peer is not yet whitelisted and
            // the user is either a member with at least 20 beansCoinNum or has freeNum above 0.
            // Every send path calls it after sending.
            if (!AppManager.isWhiteList(mUserId)) {

                if ((AppManager.getClientUser().isMember && AppManager.getClientUser().beansCoinNum >= 20) || AppManager.getClientUser().freeNum > 0) {

                    new AddContactTask().request(mUserId);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();

        }
    }


    /**
     * On a non-null result, copies the server's freeNum and balance into the client user and
     * stores a ChatWhiteList row holding the result's uid and the current time.
     */
    class AddContactTask extends AddContactRequest {
        @Override
        public void onPostExecute(AddContactResult addContactResult) {

            if (addContactResult != null) {

                try {

                    AppManager.getClientUser().freeNum = addContactResult.freeNum;
                    AppManager.getClientUser().beansCoinNum = addContactResult.balance;

                    ChatWhiteList cwl = new ChatWhiteList();
                    cwl.uid = addContactResult.uid;
                    cwl.createTime = System.currentTimeMillis();

                    ChatWhiteListSqlManager.insertChatWhiteList(cwl);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

        }
    }

    private void sendMessage() {
        IMessage message = new IMessage();
        message.msgType = IMessage.MessageType.TEXT;
        message.content = mMessageContent.getText().toString();
        message.createTime = System.currentTimeMillis();
        message.sender = String.valueOf(AppManager.getClientUser().uid);
        message.recipients = String.valueOf(mUserId);
        message.sessionId = String.valueOf(mUserId);
        message.isRead = true;
        message.isSend = true;
        // The box is cleared only after its text has been copied into the message; clearing also
        // disables the send button through afterTextChanged.
        mMessageContent.setText("");

        // isSend turns false only when appModel is 1, channelStatus is 0, the user's own uid is
        // not 8000, UType is 0 and freeNum is at most 0. Then a member sending to a
        // non-whitelisted peer with beansCoinNum under 20 gets the no-beans dialog, and a
        // non-member with a non-whitelisted peer gets the member dialog. Example: freeNum 0,
        // member, balance 15, peer not whitelisted gives false. The message is still passed on
        // with the flag and shown.
        boolean isSend = true;
        if (AppManager.getClientUser().appModel == 1) {
            if (AppManager.getClientUser().channelStatus == 0) {

                if (AppManager.getClientUser().uid != 8000) {

                    if (AppManager.getClientUser().UType == 0) {

                        if (AppManager.getClientUser().freeNum <= 0) {
                            if (AppManager.getClientUser().isMember || AppManager.isWhiteList(mUserId)) {

                                if (!AppManager.isWhiteList(mUserId)) {
                                    if (AppManager.getClientUser().beansCoinNum < 20) {

                                        showNoBeansCoinDialog();
                                        isSend = false;
                                    }
                                }
                            } else {
                                showSendMsgMemberDialog();
                                isSend = false;
                            }
                        }
                    }
                }
            }
        }


        try {

            // Masking applies only when the peer is not 8000, imFilterWords is non-empty, the user
            // is a member and channelStatus is 0. Each comma-separated word found in the text is
            // replaced everywhere by as many asterisks as it has characters. Example: the words
            // "ab,cd" turn "xabcdy" into "x****y".
            if (mUserId != 8000) {
                if (!TextUtils.isEmpty(AppManager.getClientUser().imFilterWords)) {

                    if (AppManager.getClientUser().isMember && AppManager.getClientUser().channelStatus == 0) {

                        String []ws = AppManager.getClientUser().imFilterWords.split(",");
                        String msg = message.content;
                        // An empty entry between two commas matches every text, but replacing an
                        // empty string with an empty string changes nothing.
                        for (int i = 0;i<ws.length;i++){

                            if(msg.contains(ws[i])){

                                StringBuffer sb = new StringBuffer();

                                for (int j = 0;j < ws[i].length();j++){

                                    sb.append("*");
                                }

                                msg = msg.replace(ws[i],sb.toString());
                            }
                        }

                        message.content = msg;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The returned row id becomes message.id, and the display fields are added afterwards. The
        // send count reported through ChatMsgRequest is read after this call.
        long rowId = IMessageHelper.sendMessage(message, isSend);
        message.id = (int) rowId;
        message.faceUrl = AppManager.getClientUser().avatarUrl;
        message.nickname = AppManager.getClientUser().nickname;
        message.uid = AppManager.getClientUser().uid;
        notifyInsertedIMessage(message);
        // Plays the raw msg_sent sound through an android.resource Uri built from the package name
        // and the resource id.
        RingtoneManager.getRingtone(ChatActivity.this, Uri.parse("android.resource://" + AppManager.getPackageName() + "/" + R.raw.msg_sent)).play();

        new ChatMsgRequest().request(mUserId, getSendCount(), message.msgType);

        addContactWhiteList();

    }

    /**
     * Runs from stopVoiceRecording before mElapsedSeconds is reset, so duration is the clip's
     * whole seconds. fileSize comes from File.length, which is 0 if the file does not exist.
     */
    private void sendVoiceMessage() {

        IMessage message = new IMessage();
        message.msgType = IMessage.MessageType.VOICE;
        message.createTime = System.currentTimeMillis();
        message.sender = String.valueOf(AppManager.getClientUser().uid);
        message.recipients = String.valueOf(mUserId);
        message.sessionId = String.valueOf(mUserId);
        message.isRead = true;
        message.isSend = true;
        message.localPath = mVoiceFilePath;
        message.duration = mElapsedSeconds;
        File f = new File(message.localPath);
        message.fileSize = f.length();

        // The same gating as in sendMessage decides isSend. Voice messages do not go through the
        // word filter.
        boolean isSend = true;
        if (AppManager.getClientUser().appModel == 1) {
            if (AppManager.getClientUser().channelStatus == 0) {
                if (AppManager.getClientUser().uid != 8000) {
                    if (AppManager.getClientUser().UType == 0) {

                        if (AppManager.getClientUser().freeNum <= 0) {
                            if (AppManager.getClientUser().isMember || AppManager.isWhiteList(mUserId)) {

                                if (!AppManager.isWhiteList(mUserId)) {
                                    if (AppManager.getClientUser().beansCoinNum < 20) {
                                        showNoBeansCoinDialog();
                                        isSend = false;
                                    }
                                }
                            } else {
                                showSendMsgMemberDialog();
                                isSend = false;
                            }
                        }
                    }
                }
            }
        }

        long rowId = IMessageHelper.sendVoiceMessage(message, isSend);
        message.id = (int) rowId;
        message.faceUrl = AppManager.getClientUser().avatarUrl;
        message.nickname = AppManager.getClientUser().nickname;
        message.uid = AppManager.getClientUser().uid;

        notifyInsertedIMessage(message);
        RingtoneManager.getRingtone(ChatActivity.this, Uri.parse("android.resource://" + AppManager.getPackageName() + "/" + R.raw.voice_msg_sent)).play();

        new ChatMsgRequest().request(mUserId, getSendCount(), message.msgType);

        addContactWhiteList();

    }

    /**
     * Reached through mHandler after CreateImage has prepared the file. Nothing is built when
     * imgPath no longer exists; width and height come from the file's BitmapFactory options.
     */
    private void sendImgMsg(ImgInfo imgInfo) {


        String fileUrl = imgInfo.imgPath;
        if (new File(fileUrl).exists()) {

            IMessage message = new IMessage();
            message.msgType = IMessage.MessageType.IMG;
            message.createTime = System.currentTimeMillis();
            message.sender = String.valueOf(AppManager.getClientUser().uid);
            message.recipients = String.valueOf(mUserId);
            message.sessionId = String.valueOf(mUserId);
            message.isRead = true;
            message.isSend = true;
            message.fileSize = imgInfo.totalLen;
            message.localPath = fileUrl;
            message.fileName = new File(imgInfo.imgPath).getName();
            message.isGif = imgInfo.isGif;

            BitmapFactory.Options options = ImageUtil.getBitmapOptions(new File(fileUrl).getAbsolutePath());
            message.imgW = options.outWidth;
            message.imgH = options.outHeight;

            boolean isSend = true;
            if (AppManager.getClientUser().appModel == 1) {
                if (AppManager.getClientUser().channelStatus == 0) {
                    if (AppManager.getClientUser().uid != 8000) {
                        if (AppManager.getClientUser().UType == 0) {

                            if (AppManager.getClientUser().freeNum <= 0) {
                                if (AppManager.getClientUser().isMember || AppManager.isWhiteList(mUserId)) {

                                    if (!AppManager.isWhiteList(mUserId)) {
                                        if (AppManager.getClientUser().beansCoinNum < 20) {
                                            showNoBeansCoinDialog();
                                            isSend = false;
                                        }
                                    }
                                } else {
                                    showSendMsgMemberDialog();
                                    isSend = false;
                                }
                            }
                        }
                    }
                }
            }

            // Uses sendImageMessage with the gating result computed above.
            long rowId = IMessageHelper.sendImageMessage(message, isSend);
            message.id = (int) rowId;
            message.faceUrl = AppManager.getClientUser().avatarUrl;
            message.nickname = AppManager.getClientUser().nickname;
            message.uid = AppManager.getClientUser().uid;
            notifyInsertedIMessage(message);

            new ChatMsgRequest().request(mUserId, getSendCount(), message.msgType);

        }

        RingtoneManager.getRingtone(ChatActivity.this, Uri.parse("android.resource://" + AppManager.getPackageName() + "/" + R.raw.msg_sent)).play();
        addContactWhiteList();
    }

    /**
     * Coordinates and address come straight from ShareLocationActivity's result; missing extras
     * arrive as 0 and null.
     */
    private void sendLocationMessage(double latitude, double longitude, String address) {
        IMessage message = new IMessage();
        message.msgType = IMessage.MessageType.LOCATION;
        message.createTime = System.currentTimeMillis();
        message.sender = String.valueOf(AppManager.getClientUser().uid);
        message.recipients = String.valueOf(mUserId);
        message.sessionId = String.valueOf(mUserId);
        message.isRead = true;
        message.isSend = true;
        message.longitude = longitude;
        message.latitude = latitude;
        message.address = address;

        boolean isSend = true;
        if (AppManager.getClientUser().appModel == 1) {
            if (AppManager.getClientUser().channelStatus == 0) {
                if (AppManager.getClientUser().uid != 8000) {
                    if (AppManager.getClientUser().UType == 0) {
                        if (AppManager.getClientUser().freeNum <= 0) {

                            if (AppManager.getClientUser().isMember || AppManager.isWhiteList(mUserId)) {
                                if (!AppManager.isWhiteList(mUserId)) {

                                    if (AppManager.getClientUser().beansCoinNum < 20) {

                                        showNoBeansCoinDialog();
                                        isSend = false;
                                    }
                                }
                            } else {

                                showSendMsgMemberDialog();
                                isSend = false;
                            }
                        }
                    }
                }
            }
        }

        long rowId = IMessageHelper.sendLocationMessage(message, isSend);
        message.id = (int) rowId;
        message.faceUrl = AppManager.getClientUser().avatarUrl;
        message.nickname = AppManager.getClientUser().nickname;
        message.uid = AppManager.getClientUser().uid;
        notifyInsertedIMessage(message);

        RingtoneManager.getRingtone(ChatActivity.this, Uri.parse("android.resource://" + AppManager.getPackageName() + "/" + R.raw.msg_sent)).play();

        new ChatMsgRequest().request(mUserId, getSendCount(), message.msgType);

        addContactWhiteList();

    }

    /**
     * Copies the sticker's ids and its three Uris into the message. No file is involved, and it
     * plays its own sticker_msg_sent sound.
     */
    private void sendStickerMessage(Sticker stickers) {
        IMessage message = new IMessage();
        message.msgType = IMessage.MessageType.STICKER;
        message.createTime = System.currentTimeMillis();
        message.sender = String.valueOf(AppManager.getClientUser().uid);
        message.recipients = String.valueOf(mUserId);
        message.sessionId = String.valueOf(mUserId);
        message.isRead = true;
        message.isSend = true;
        message.stickerId = stickers.id;
        message.stickerPackId = stickers.packId;
        message.stickerUri = stickers.uri;
        message.stickerAnimatedUri = stickers.animatedUri;
        message.stickerPreviewUri = stickers.previewUri;

        boolean isSend = true;
        if (AppManager.getClientUser().appModel == 1) {
            if (AppManager.getClientUser().channelStatus == 0) {
                if (AppManager.getClientUser().uid != 8000) {
                    if (AppManager.getClientUser().UType == 0) {
                        if (AppManager.getClientUser().freeNum <= 0) {
                            if (AppManager.getClientUser().isMember || AppManager.isWhiteList(mUserId)) {

                                if (!AppManager.isWhiteList(mUserId)) {
                                    if (AppManager.getClientUser().beansCoinNum < 20) {
                                        showNoBeansCoinDialog();
                                        isSend = false;
                                    }
                                }
                            } else {
                                showSendMsgMemberDialog();
                                isSend = false;
                            }
                        }
                    }
                }
            }
        }

        long rowId = IMessageHelper.sendStickerMessage(message, isSend);
        message.id = (int) rowId;
        message.faceUrl = AppManager.getClientUser().avatarUrl;
        message.nickname = AppManager.getClientUser().nickname;
        message.uid = AppManager.getClientUser().uid;
        notifyInsertedIMessage(message);
        RingtoneManager.getRingtone(ChatActivity.this, Uri.parse("android.resource://" + AppManager.getPackageName() + "/" + R.raw.sticker_msg_sent)).play();

        new ChatMsgRequest().request(mUserId, getSendCount(), message.msgType);

        addContactWhiteList();
    }


    private void showSendMsgMemberDialog() {
        try {

            // Collapses the input area, then offers the member center. The message text depends on
            // whether sex is 0 or any other value.
            setDefaultMode();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.tips);
            builder.setMessage(AppManager.getClientUser().sex == 0 ? R.string.chat_open_member_tips_tp_frmale : R.string.chat_open_member_tips_to_male);
            builder.setNegativeButton(R.string.continue_singles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    dialogInterface.dismiss();
                }
            });
            builder.setPositiveButton(R.string.open_service, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    Intent intent = new Intent(ChatActivity.this, MemberCenterActivity.class);
                    startActivity(intent);
                }
            });
            builder.show();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private int getSendCount() {
        int sendCount = 0;
        try {

            // Queries the conversation id again while it is still 0 or less, then returns
            // IMessageSqlManager's send count, or 0 when anything throws.
            if (mConversationId <= 0) {
                mConversationId = (int) ConversationSqlManager.queryConversationIdForBySessionId(String.valueOf(mUserId));
            }
            sendCount = IMessageSqlManager.findSendCount(mConversationId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sendCount;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back first closes an open voice or emoji panel and consumes the key. A second back, or a
        // back press with only the keyboard open, goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            if (mVoiceRecorLay.getVisibility() == View.VISIBLE || mEmojiconLay.getVisibility() == View.VISIBLE) {

                setDefaultMode();
                handled = true;
            }
        }
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Album picks are handled one path at a time: each becomes a CreateImage task on
        // AppManager's executor, which reports back through mHandler to sendImgMsg.
        if (resultCode == Activity.RESULT_OK && requestCode == ALBUMS_RESULT) {

            if (null != data) {
                List<String> list = data.getStringArrayListExtra("photo_paths");
                for (int i = 0; i < list.size(); i++) {
                    String path = list.get(i);
                    CreateImage task = new CreateImage(path);
                    AppManager.getExecutorService().submit(task);
                }
            }

        } else if (resultCode == Activity.RESULT_OK && requestCode == LOCATION_RESULT) {

            if (null != data) {

                double latitude = data.getDoubleExtra("latitude", 0);
                double longitude = data.getDoubleExtra("longitude", 0);
                String address = data.getStringExtra("address");
                sendLocationMessage(latitude, longitude, address);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == CAMERA_RESULT) {

            // Camera photos go through the media scanner and then to SendPhotoPreviewActivity. Its
            // result under SEND_PHOTO_PREVIEW_RESULT feeds the same CreateImage path, using the
            // returned Uri's path.
            if (null != mCameraPhotoOnSDCardUri) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mCameraPhotoOnSDCardUri);
                sendBroadcast(intent);
                toImagePreview(mCameraPhotoOnSDCardUri);

            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == SEND_PHOTO_PREVIEW_RESULT) {

            if (null != data) {

                Uri uri = data.getData();
                if (uri != null) {
                    CreateImage task = new CreateImage(uri.getPath());
                    AppManager.getExecutorService().submit(task);
                }
            }

        } else if (resultCode == Activity.RESULT_OK && requestCode == VOIP_NO_BEANS_COIN_RESULT) {

            // Any RESULT_OK from VoipVoiceCallActivity opens the no-beans dialog.
            showNoBeansCoinDialog();

        }
    }

    /**
     * 小豆不足提示
     */
    private void showNoBeansCoinDialog() {
        try {
            // Builds the dialog from a custom layout showing the peer's avatar and nickname, and
            // makes the window background transparent so only the layout's own background shows.
            // Both buttons dismiss through the field, which is assigned before show().
            setDefaultMode();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_voip_beans_coin_recharge, null);
            SimpleDraweeView avatar = (SimpleDraweeView) contentView.findViewById(R.id.avatar);
            TextView nickname = (TextView) contentView.findViewById(R.id.nickname);
            FancyButton cancel = (FancyButton) contentView.findViewById(R.id.cancel);
            FancyButton buy = (FancyButton) contentView.findViewById(R.id.buy);
            avatar.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(mFaceUrl)));
            nickname.setText(mNickname);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNoBeansCoinAlertDialog.dismiss();
                }
            });
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChatActivity.this, MyBeansCoinActivity.class);
                    startActivity(intent);
                    mNoBeansCoinAlertDialog.dismiss();
                }
            });
            builder.setView(contentView);
            mNoBeansCoinAlertDialog = builder.create();
            mNoBeansCoinAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mNoBeansCoinAlertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toImagePreview(Uri uri) {
        if (uri != null) {
            Intent intent = new Intent(this, SendPhotoPreviewActivity.class);
            intent.setData(uri);
            startActivityForResult(intent, SEND_PHOTO_PREVIEW_RESULT);
        }
    }

    /**
     * Runs on the executor. It reads the file's MIME type from BitmapFactory options, builds an
     * ImgInfo with the GIF or still-image helper, and posts it to mHandler so that sendImgMsg runs
     * on the main thread.
     */
    class CreateImage implements Runnable {

        private String path;

        public CreateImage(String path) {
            this.path = path;
        }

        @Override
        public void run() {

            ImgInfo imgInfo;

            BitmapFactory.Options options = ImageUtil.getBitmapOptions(new File(path).getAbsolutePath());

            if (options.outMimeType.equals("image/gif")) {
                imgInfo = ImageUtil.createGIFImgInfo(path);
            } else {
                imgInfo = ImageUtil.createImgInfo(path);
            }

            Message msg = Message.obtain();
            msg.what = HANDLER_CREATE_IMAGE_SUCCESS_FLAG;
            msg.obj = imgInfo;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Appends at the end, notifies that single position and scrolls to it; used for both sent and
     * received messages.
     */
    private void notifyInsertedIMessage(IMessage message) {

        mMessage.add(message);
        mAdapter.notifyItemInserted(mMessage.size() - 1);
        scrollToBottom();
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {

            // Stops voice playback and sets currentChatUid to -1. onResume sets it back to the
            // peer id, so AppManager holds this peer's id only between onResume and onPause.
            MobclickAgent.onPageEnd(getClass().getName());
            MobclickAgent.onPause(this);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            mKeyboardHeightView.setVisibility(View.GONE);
            hideSoftKeyboard();
            if (mAdapter != null) {

                mAdapter.stopPlayVoice();
            }
            AppManager.currentChatUid = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returns to default mode so no panel or keyboard state survives a pause, then cancels
        // notifications through AppNotificationManager.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
        setDefaultMode();
        AppManager.currentChatUid = mUserId;
        AppNotificationManager.getInstance().cancelNotification();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters this screen from both listener singletons so they stop calling into a
        // destroyed screen.
        MessageCallbackListener.getInstance().setOnMessageReportCallback(null);
        UserStickerPackListener.getInstance().removeOnUserStickerPackListener(this);
        AppManager.currentChatUid = -1;

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace-only text keeps the send button disabled. The trim is used only for this
        // check; the sent content keeps its spaces.
        if (mMessageContent.getText().toString().trim().length() > 0) {

            mSendMessage.setEnabled(true);
        } else {
            mSendMessage.setEnabled(false);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh loads the page before the first loaded message, using that message's
        // createTime. With an empty list the spinner is simply stopped.
        long lastTime = System.currentTimeMillis();
        if (mAdapter != null) {
            if (mMessage.size() <= 0) {
                mSwipeRefresh.setRefreshing(false);
                return;
            }
            IMessage message = mMessage.get(0);
            if (message != null) {
                lastTime = message.createTime;
            }
        }
        getMessage(lastTime);
    }

    @Override
    public void onMessageReport(ECError error, ECMessage message) {
        // Finds the message by msgId in a linear scan, skipping items without a msgId. It stores
        // the ordinal of the SDK's message status as status and redraws only that row.
        for (int i = 0; i < mMessage.size(); i++) {
            if ((mMessage.get(i).msgId != null) && mMessage.get(i).msgId.equals(message.getMsgId())) {

                mMessage.get(i).status = message.getMsgStatus().ordinal();
                mAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void onPushMessage(IMessage msg) {
        // Only messages whose sender is this peer are shown here; all others are ignored by this
        // screen.
        if (msg.sender.equals(String.valueOf(mUserId))) {

            RingtoneManager.getRingtone(AppManager.getContext(), Uri.parse("android.resource://" + AppManager.getPackageName() + "/" + R.raw.msg_received)).play();
            notifyInsertedIMessage(msg);
            // A first message creates the conversation after this screen opened.
            if (mConversationId <= 0) {
                mConversationId = (int) ConversationSqlManager.queryConversationIdForBySessionId(String.valueOf(mUserId));
            }
            // Runs the conversation update again for each incoming message while the chat is open.
            IMessageSqlManager.updateUnReadMsgByConversationId(mConversationId);
        }
    }

    @Override
    public void onIMessageItemChange(String msgId) {

        // Searches only the rows currently on screen. A changed off-screen item is not notified
        // here; RecyclerView binds it again when it scrolls into view.
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        int first = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        for (int i = first; i <= last; i++) {

            if (mMessage.get(i).msgId.equals(msgId)) {

                mAdapter.notifyItemChanged(i);
                break;
            }
        }

    }

    @Override
    public void onIMessageItemChange(IMessage msg) {
        // Same visible-range search, but it also replaces the list entry with the given object
        // before redrawing that row.
        if (msg != null) {

            RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
            int first = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            for (int i = first; i <= last; i++) {

                if (mMessage.get(i).msgId.equals(msg.msgId)) {

                    mMessage.set(i, msg);
                    mAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }

    }

    @Override
    public void onEmojiItemClick(Emoji emoji) {

        try {

            // Inserts the emoji's text code at the cursor with an ImageSpan over it, so the field
            // shows the picture while getText still returns the code that sendMessage sends. When
            // the cursor is at the end or unknown (negative), the code is appended instead.
            int index = mMessageContent.getSelectionStart();// 取得输入框的光标所在位置
            Editable edit = mMessageContent.getEditableText();

            Drawable drawable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                drawable = getResources().getDrawable(emoji.reId, null);
            } else {
                drawable = getResources().getDrawable(emoji.reId);
            }

            // Sizes the drawable to the edittext_emoji_width_height dimension, aligned to the text
            // baseline.
            int emojiWH = (int) getResources().getDimension(R.dimen.edittext_emoji_width_height);
            drawable.setBounds(0, 0, emojiWH, emojiWH);
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            SpannableString spannableString = new SpannableString(emoji.emojiCode);
            spannableString.setSpan(imageSpan, 0, emoji.emojiCode.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (index < 0 || index >= edit.length()) {

                edit.append(spannableString);
            } else {
                edit.insert(index, spannableString);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStickerItemClick(Sticker sticker) {
        sendStickerMessage(sticker);
    }

    @Override
    public void onAddStickerPack(StickerPacks sp) {

        // Ignores null packs and packs whose id is already listed. Otherwise it appends the pack,
        // refreshes the pager and inserts the new tab at the end.
        if (sp != null) {

            for (int i = 0; i < mStickerPacks.size(); i++) {
                if (mStickerPacks.get(i) != null) {
                    if (mStickerPacks.get(i).id == sp.id) {
                        return;
                    }
                }
            }

            mStickerPacks.add(sp);
            mEmojiconPagerAdapter.notifyDataSetChanged();
            mEmojiconTabAdapter.notifyItemInserted(mStickerPacks.size() - 1);
        }
    }

    @Override
    public void onDeleteStickerPack(int packId) {

        // Removes the first pack with the given id. Setting the pager adapter again makes the
        // ViewPager rebuild its pages, while the tab strip only gets a removal notice for that
        // position.
        for (int i = 0; i < mStickerPacks.size(); i++) {
            if (mStickerPacks.get(i) != null) {
                if (mStickerPacks.get(i).id == packId) {
                    mStickerPacks.remove(i);
                    mEmojiconViewPager.setAdapter(mEmojiconPagerAdapter);
                    mEmojiconTabAdapter.notifyItemRemoved(i);
                    break;
                }
            }
        }
    }
}
