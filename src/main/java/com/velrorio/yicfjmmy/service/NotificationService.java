/*
 * Turns a pushed JSON message into a stored chat message. It parses the custom_push_msg extra into
 * an IMessage, adds the sender as a contact if unknown, and inserts the message once per msgId.
 * Depending on the message type, it then posts a notification, starts an image or voice file
 * download, or opens the incoming-call screen. All of this runs in onStartCommand on the main
 * thread. Any exception is printed and swallowed, so a bad payload is dropped.
 */
package com.velrorio.yicfjmmy.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.Gson;
import com.velrorio.yicfjmmy.activity.VoipVoiceCallActivity;
import com.velrorio.yicfjmmy.db.manager.ContactSqlManager;
import com.velrorio.yicfjmmy.db.manager.IMessageSqlManager;
import com.velrorio.yicfjmmy.im.model.Contact;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.manager.AppNotificationManager;
import com.velrorio.yicfjmmy.utils.IMFileDownloadUtil;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;

/**
 * <p><b>包路径：</b>com.velrorio.yicfjmmy.service.NotificationService</p>
 * <p><b>类名称：</b>NotificationService</p>
 * <p><b>类描述：</b>自定义消息服务，用于处理第三方推送过来的数据</p>
 */
public class NotificationService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                Gson gson = new Gson();
                String customMsg = intent.getStringExtra("custom_push_msg");
                // Defaults to true when the extra is missing.
                boolean isShowNotification = intent.getBooleanExtra("is_show_notification", true);
                // Gson returns null for a null or empty string, and the check below then skips all
                // processing.
                IMessage msg = gson.fromJson(customMsg, IMessage.class);

                if (msg != null && msg.sendUser != null) {
                    // 当前版本屏蔽城市信息，因此直接返回
                    if (PreferencesUtils.getIsAvoidCity(this)) {
                        // Returns before any database access, so while this preference is set no
                        // pushed message is stored or shown.
                        return super.onStartCommand(intent, flags, startId);
                    }

                    // A contact is created from the sender fields only when no row has this uid,
                    // so repeated pushes from one sender add a single contact.
                    boolean isExistContact = ContactSqlManager.queryContactIsExistByUId(msg.sendUser.uid);
                    if (!isExistContact) {
                        Contact c = new Contact();
                        c.uid = msg.sendUser.uid;
                        c.sex = msg.sendUser.sex;
                        c.nickname = msg.sendUser.nickname;
                        c.faceUrl = msg.sendUser.avatarUrl;
                        c.birthday = msg.sendUser.birthday;
                        c.type = Contact.ContactType.GENERAL;
                        ContactSqlManager.insertContact(c);
                    }

                    // The msgId check makes redelivered pushes no-ops: a duplicate is neither
                    // stored nor notified again.
                    boolean isExist = IMessageSqlManager.queryMessageIsExistByMsgId(msg.msgId);
                    if (!isExist) {
                        // These local fields overwrite whatever the JSON carried: the message is
                        // marked received and unread, its session is keyed by sender, and status
                        // is set to 2.
                        msg.createTime = System.currentTimeMillis();
                        msg.isRead = false;
                        msg.isSend = false;
                        msg.sessionId = msg.sender;
                        msg.status = 2;

                        if (msg.msgType == IMessage.MessageType.IMG
                                || msg.msgType == IMessage.MessageType.VOICE) {
                            // The local path is computed before the insert, so the stored row
                            // already carries it.
                            msg.localPath = IMFileDownloadUtil.getInstance().getFileLocalPath(msg);
                        }

                        IMessageSqlManager.insertIMessage(msg, true);

                        if (msg.msgType != IMessage.MessageType.VOICE_CALL
                                && isShowNotification
                                && PreferencesUtils.getNewMessageNotice(AppManager.getContext())) {
                            // Only messages whose serverTime is within 30 seconds of now trigger a
                            // notice. For example, a message delivered 45 seconds late is stored
                            // silently.
                            if (System.currentTimeMillis() - msg.serverTime < 30 * 1000L) {
                                showNotification(msg);
                            }
                        }

                        if (msg.msgType == IMessage.MessageType.IMG
                                || msg.msgType == IMessage.MessageType.VOICE) {
                            IMFileDownloadUtil utils = new IMFileDownloadUtil();
                            utils.downloadIMFile(msg);
                        }

                        // 如果是视频通话或者语音通话，则弹出通话窗口
                        if (msg.msgType == IMessage.MessageType.VOICE_CALL) {
                            // 当前正在视频或者音频通话时，不用在跳转通话界面
                            // 如果需要在其它地方后台接收通话，请自行处理
                            if (!AppManager.isInCall) {
                                // 启动页面初始化，弹出接电话窗口
                                Intent videoIntent = new Intent(this, VoipVoiceCallActivity.class);
                                // NEW_TASK is required when a Service starts an activity. While
                                // AppManager.isInCall is set, the call message is still stored but
                                // no screen opens.
                                videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                videoIntent.putExtra("nickname", msg.sendUser.nickname);
                                videoIntent.putExtra("user_id", msg.sendUser.uid);
                                videoIntent.putExtra("face_url", msg.sendUser.avatarUrl);
                                videoIntent.putExtra("extra_outgoing_call", false);
                                videoIntent.putExtra("voip_call_user_type", 1);
                                videoIntent.putExtra("msg_id", msg.msgId);
                                startActivity(videoIntent);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The service never calls stopSelf, so it stays started after each message.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 显示消息通知
     *
     * @param msg
     */
    private void showNotification(IMessage msg) {
        // 如果当前没有进入消息窗口，或者当前所在的窗口不是消息的来源窗口，显示提示信息。
        if (AppManager.currentChatUid == -1 || !msg.sender.equals(String.valueOf(AppManager.currentChatUid))) {
            // A currentChatUid of -1 means no chat is open. Otherwise the notice is suppressed
            // only when the open chat's uid equals the sender, for example sender "42" with
            // currentChatUid 42.
            AppNotificationManager.getInstance().showMessageNotification(msg);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }
}
