/*
 * Bridges the app's own IMessage records and the EC chat SDK in both directions. The static send
 * methods build an ECMessage of the matching type, attach a JSON user-data payload describing the
 * sender, may swap the SDK recipient for a relay uid, then either hand the message to the chat
 * manager or mark it failed, and finally store the local copy. Live and offline incoming messages
 * go through postReceiveMessage, which converts them, records unknown senders as contacts and
 * starts image or voice downloads. Each download is tracked in the static mSyncMsgEntry map by
 * message id so onDownloadMessageComplete can retry it. Send results come back to
 * onSendMessageComplete, which updates the stored status by message id.
 */
package com.velrorio.yicfjmmy.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velrorio.yicfjmmy.db.manager.ContactSqlManager;
import com.velrorio.yicfjmmy.db.manager.IMessageSqlManager;
import com.velrorio.yicfjmmy.db.manager.NearbyLocationSqlManager;
import com.velrorio.yicfjmmy.im.model.Contact;
import com.velrorio.yicfjmmy.im.model.IMUserData;
import com.velrorio.yicfjmmy.im.model.IMUserInfo;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.im.model.NearbyLocation;
import com.velrorio.yicfjmmy.listener.MessageCallbackListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.manager.AppNotificationManager;
import com.velrorio.yicfjmmy.utils.FileAccessorUtils;
import com.velrorio.yicfjmmy.utils.FileUtils;
import com.velrorio.yicfjmmy.utils.Md5Util;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.OnChatReceiveListener;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves as receive, send-result and download listener; every sendMessage and
 * download call passes getInstance() or this as the callback, so all results arrive back here.
 */
public class IMessageHelper implements OnChatReceiveListener, ECChatManager.OnSendMessageListener, ECChatManager.OnDownloadMessageListener {

	// 业务层实例对象
	private static IMessageHelper sInstance;
	
	/**
	 * Fetched from IMCoreHelper at construction; only the text sendMessage refreshes it through
	 * checkChatManager, while the other send methods and the download calls use the stored value,
	 * and downloads are skipped when it is null.
	 */
	private ECChatManager mChatManager;

	// 消息下载失败自动重传机制
	private static final Map<String, SyncMsgEntry> mSyncMsgEntry = new HashMap<>();

	/**
	 * Counts download attempts for one received media message.
	 */
	public class SyncMsgEntry {
		ECMessage msg;
		/**
		 * Starts at 1 for the first attempt, so with the limit of 3 a message gets at most two
		 * retries: failure at count 1 retries at 2, failure at 2 retries at 3, and a failure at 3
		 * stops.
		 */
		private int retryCount = 1;

		public SyncMsgEntry(ECMessage msg) {
			this.msg = msg;
		}

		public void increase() {
			retryCount++;
		}

		public boolean isRetryLimit() {
			return retryCount >= 3;
		}
	}

	/**
	 * Reads the chat manager once; if IMCoreHelper has none yet, the field stays null.
	 */
	public IMessageHelper() {
		mChatManager = IMCoreHelper.getECChatManager();
	}

	/**
	 * Lazy singleton without synchronization; after destory nulls sInstance, the next call builds
	 * a new instance with a freshly fetched chat manager.
	 */
	public static IMessageHelper getInstance() {
		if (null == sInstance) {
			sInstance = new IMessageHelper();
		}
		return sInstance;
	}

	/**
	 * Snapshot of the current user's profile sent with every outgoing message, which checkContact
	 * on the receiving side turns into a contact row.
	 */
	private static IMUserInfo getUserInfo() {
		IMUserInfo u = new IMUserInfo();
		u.uid = AppManager.getClientUser().uid;
		u.sex = AppManager.getClientUser().sex;
		u.birthday = AppManager.getClientUser().birthday;
		u.faceUrl = AppManager.getClientUser().avatarUrl;
		u.signature = AppManager.getClientUser().signature;
		u.nickname = AppManager.getClientUser().nickname;
		return u;
	}

	/**
	 * Builds the JSON user data that postReceiveMessage parses back into the same IMUserData
	 * class, so field names must stay in step on both sides. msgType is null for text, image and
	 * voice, and only the map matching the message type is passed. The coordinates attached are
	 * the stored nearby location of the recipient toUid, not of the sender; with no stored row
	 * they stay at their defaults.
	 */
	private static String getUserData(String msgType, Map<String, String> imageInfo, Map<String, String> voiceIndo, int toUid) {
		Gson gson = new Gson();
		IMUserData data = new IMUserData();
		data.imageInfo = imageInfo;
		data.voiceIndo = voiceIndo;
		data.msgType = msgType;
		data.userInfo = getUserInfo();
		data.toUid = toUid;
		// Fixed code placed in every outgoing payload.
		data.appCode = "fujinmoaijiaoyou";
		data.vcode = AppManager.getVersionCode();
		NearbyLocation nearby = NearbyLocationSqlManager.queryByUid(toUid);
		if (nearby != null) {
			data.latitude = nearby.latitude;
			data.longitude = nearby.longitude;
		}
		return gson.toJson(data);
	}

	/**
	 * 发送文本消息
	 *
	 * @param message
	 *            消息实例
	 * @param isSend
	 *            是否发送消息
	 * @return
	 */
	public static long sendMessage(IMessage message, boolean isSend) {
		// Returns the row id from insertIMessage, or -1 when message is null or any step throws.
		try {
			if (message != null) {
				ECMessage msg = ECMessage.createECMessage(ECMessage.Type.TXT);
				// setForm is the SDK's sender setter; the sender is always the current user's uid.
				msg.setForm(String.valueOf(AppManager.getClientUser().uid));
				msg.setMsgTime(System.currentTimeMillis());
				msg.setTo(message.recipients);
				msg.setSessionId(message.sessionId);
				msg.setDirection(ECMessage.Direction.SEND);
				// recipients must be a numeric uid: a value like "abc" makes parseInt throw, the
				// catch below runs and -1 is returned with nothing stored.
				msg.setUserData(getUserData(null, null, null, Integer.parseInt(message.recipients)));
				// Unless either side is uid 8000, the SDK recipient is replaced by memberMsgRUid
				// for members or freeMsgRUId for non-members when that id is positive. The stored
				// IMessage keeps the original recipients, and toUid in the user data still holds
				// the original uid; e.g. a non-member with freeMsgRUId 5 writing to "123" sends to
				// "5" with toUid 123.
				if (AppManager.getClientUser().uid != 8000 && !message.recipients.equals("8000")) {
					if (AppManager.getClientUser().isMember && AppManager.getClientUser().memberMsgRUid > 0) {
						msg.setTo(String.valueOf(AppManager.getClientUser().memberMsgRUid));
					} else if (!AppManager.getClientUser().isMember && AppManager.getClientUser().freeMsgRUId > 0) {
						msg.setTo(String.valueOf(AppManager.getClientUser().freeMsgRUId));
					}
				}
				ECTextMessageBody msgBody = new ECTextMessageBody(message.content);
				msg.setBody(msgBody);
				// Re-reads the chat manager before sending, so a text send works even if the
				// manager was created after this instance.
				getInstance().checkChatManager();
				ECChatManager manager = getInstance().mChatManager;
				// With isSend false nothing goes to the SDK: the message gets an id if it has none
				// and FAILED status, so it is stored as a failed message.
				if (isSend) {
					manager.sendMessage(msg, getInstance());
				} else {
					if (TextUtils.isEmpty(msg.getMsgId())) {
						msg.setMsgId(AppManager.getUUID());
					}
					msg.setMsgStatus(ECMessage.MessageStatus.FAILED);
				}
				// Covers the case where sendMessage leaves the id empty, so the stored row always
				// has a msgId for onSendMessageComplete to match later.
				if (TextUtils.isEmpty(msg.getMsgId())) {
					msg.setMsgId(AppManager.getUUID());
				}
				message.msgId = msg.getMsgId();
				// Status is stored as the enum ordinal, so the stored numbers depend on the order
				// of MessageStatus.
				message.status = msg.getMsgStatus().ordinal();
				message.serverTime = msg.getMsgTime();
				return IMessageSqlManager.insertIMessage(message, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Same flow as sendMessage but without a try block: a null message or non-numeric recipients
	 * throws to the caller instead of returning -1, and the stored chat manager is used without
	 * re-reading it.
	 */
	public static long sendLocationMessage(IMessage message, boolean isSend) {

		ECMessage msg = ECMessage.createECMessage(ECMessage.Type.TXT);
		msg.setForm(String.valueOf(AppManager.getClientUser().uid));
		msg.setMsgTime(System.currentTimeMillis());
		msg.setTo(message.recipients);
		msg.setSessionId(message.sessionId);
		msg.setDirection(ECMessage.Direction.SEND);
		Map<String, String> locationMap = new HashMap<>();
		locationMap.put("latitude", String.valueOf(message.latitude));
		locationMap.put("longitude", String.valueOf(message.longitude));
		locationMap.put("address", message.address);
		// The body is JSON of three strings, e.g. latitude "31.2", longitude "121.4" and the
		// address; only the msgType marker set next tells the receiver this is not plain text.
		ECTextMessageBody msgBody = new ECTextMessageBody(new Gson().toJson(locationMap));
		msg.setBody(msgBody);
		msg.setUserData(getUserData("msgType://Location", null, null, Integer.parseInt(message.recipients)));
		if (AppManager.getClientUser().uid != 8000 && !message.recipients.equals("8000")) {
			if (AppManager.getClientUser().isMember && AppManager.getClientUser().memberMsgRUid > 0) {
				msg.setTo(String.valueOf(AppManager.getClientUser().memberMsgRUid));
			} else if (!AppManager.getClientUser().isMember && AppManager.getClientUser().freeMsgRUId > 0) {
				msg.setTo(String.valueOf(AppManager.getClientUser().freeMsgRUId));
			}
		}
		ECChatManager manager = getInstance().mChatManager;
		if (isSend) {
			manager.sendMessage(msg, getInstance());
		} else {
			if (TextUtils.isEmpty(msg.getMsgId())) {
				msg.setMsgId(AppManager.getUUID());
			}
			msg.setMsgStatus(ECMessage.MessageStatus.FAILED);
		}
		if (TextUtils.isEmpty(msg.getMsgId())) {
			msg.setMsgId(AppManager.getUUID());
		}
		message.msgId = msg.getMsgId();
		message.status = msg.getMsgStatus().ordinal();
		message.serverTime = msg.getMsgTime();
		return IMessageSqlManager.insertIMessage(message, true);
	}

	/**
	 * Same flow as sendLocationMessage, with the sticker fields as the JSON body; the receiver
	 * parses stickerPackId and stickerId back with parseInt.
	 */
	public static long sendStickerMessage(IMessage message, boolean isSend) {

		ECMessage msg = ECMessage.createECMessage(ECMessage.Type.TXT);
		msg.setForm(String.valueOf(AppManager.getClientUser().uid));
		msg.setMsgTime(System.currentTimeMillis());
		msg.setTo(message.recipients);
		msg.setSessionId(message.sessionId);
		msg.setDirection(ECMessage.Direction.SEND);
		Map<String, String> stickerMap = new HashMap<>();
		stickerMap.put("stickerPackId", String.valueOf(message.stickerPackId));
		stickerMap.put("stickerId", String.valueOf(message.stickerId));
		stickerMap.put("uri", message.stickerUri);
		stickerMap.put("animatedUri", message.stickerAnimatedUri);
		stickerMap.put("previewUri", message.stickerPreviewUri);
		ECTextMessageBody msgBody = new ECTextMessageBody(new Gson().toJson(stickerMap));
		msg.setBody(msgBody);
		msg.setUserData(getUserData("msgType://Sticker", null, null, Integer.parseInt(message.recipients)));
		if (AppManager.getClientUser().uid != 8000 && !message.recipients.equals("8000")) {
			if (AppManager.getClientUser().isMember && AppManager.getClientUser().memberMsgRUid > 0) {
				msg.setTo(String.valueOf(AppManager.getClientUser().memberMsgRUid));
			} else if (!AppManager.getClientUser().isMember && AppManager.getClientUser().freeMsgRUId > 0) {
				msg.setTo(String.valueOf(AppManager.getClientUser().freeMsgRUId));
			}
		}
		ECChatManager manager = getInstance().mChatManager;
		if (isSend) {
			manager.sendMessage(msg, getInstance());
		} else {
			if (TextUtils.isEmpty(msg.getMsgId())) {
				msg.setMsgId(AppManager.getUUID());
			}
			msg.setMsgStatus(ECMessage.MessageStatus.FAILED);
		}
		if (TextUtils.isEmpty(msg.getMsgId())) {
			msg.setMsgId(AppManager.getUUID());
		}
		message.msgId = msg.getMsgId();
		message.status = msg.getMsgStatus().ordinal();
		message.serverTime = msg.getMsgTime();
		return IMessageSqlManager.insertIMessage(message, true);
	}

	/**
	 * 发送音频消息
	 */
	public static long sendVoiceMessage(IMessage message, boolean isSend) {

		// Voice send; exceptions are not caught here, so they reach the caller.
		ECMessage msg = ECMessage.createECMessage(ECMessage.Type.VOICE);
		msg.setForm(String.valueOf(AppManager.getClientUser().uid));
		msg.setMsgTime(System.currentTimeMillis());
		msg.setTo(message.recipients);
		msg.setSessionId(message.sessionId);
		msg.setDirection(ECMessage.Direction.SEND);
		// 创建音频对象
		ECVoiceMessageBody voiceBody = new ECVoiceMessageBody(new File(message.localPath), 0);
		voiceBody.setDuration(message.duration);
		voiceBody.setLength(message.fileSize);
		msg.setBody(voiceBody);
		Map<String, String> msgMap = new HashMap<>();
		// Duration and size also travel in the user data because postReceiveMessage reads them
		// from voiceIndo rather than from the voice body.
		msgMap.put("duration", String.valueOf(message.duration));
		msgMap.put("fileSize", String.valueOf(message.fileSize));
		msg.setUserData(getUserData(null, null, msgMap, Integer.parseInt(message.recipients)));
		if (AppManager.getClientUser().uid != 8000 && !message.recipients.equals("8000")) {
			if (AppManager.getClientUser().isMember && AppManager.getClientUser().memberMsgRUid > 0) {
				msg.setTo(String.valueOf(AppManager.getClientUser().memberMsgRUid));
			} else if (!AppManager.getClientUser().isMember && AppManager.getClientUser().freeMsgRUId > 0) {
				msg.setTo(String.valueOf(AppManager.getClientUser().freeMsgRUId));
			}
		}
		ECChatManager manager = getInstance().mChatManager;
		if (isSend) {
			manager.sendMessage(msg, getInstance());
		} else {
			if (TextUtils.isEmpty(msg.getMsgId())) {
				msg.setMsgId(AppManager.getUUID());
			}
			msg.setMsgStatus(ECMessage.MessageStatus.FAILED);
		}
		if (TextUtils.isEmpty(msg.getMsgId())) {
			msg.setMsgId(AppManager.getUUID());
		}
		message.msgId = msg.getMsgId();
		message.status = msg.getMsgStatus().ordinal();
		message.serverTime = msg.getMsgTime();
		return IMessageSqlManager.insertIMessage(message, true);
	}

	/**
	 * 发送图片信息（带缩略图片）
	 */
	public static long sendImageMessage(IMessage message, boolean isSend) {
		// Image send; the message is built and rerouted outside the try block, so failures there
		// throw, while failures while sending or storing leave the -1 result.
		ECMessage msg = ECMessage.createECMessage(ECMessage.Type.IMAGE);
		msg.setForm(String.valueOf(AppManager.getClientUser().uid));
		msg.setMsgTime(System.currentTimeMillis());
		msg.setTo(message.recipients);
		msg.setSessionId(message.sessionId);
		msg.setDirection(ECMessage.Direction.SEND);
		ECImageMessageBody msgBody = new ECImageMessageBody();
		msgBody.setFileName(message.fileName);
		msgBody.setFileExt(FileUtils.getExtensionName(message.fileName));
		msgBody.setLocalUrl(message.localPath);
		msg.setBody(msgBody);
		Map<String, String> map = new HashMap<>();
		map.put("img_w", String.valueOf(message.imgW));
		map.put("img_h", String.valueOf(message.imgH));
		// Holds whatever id the message has before sending; the receiver does not read this key.
		map.put("thumbnail", msg.getMsgId());
		// Sent as "1" or "0"; the receiver treats any value above 0 as a GIF.
		map.put("is_gif", String.valueOf(message.isGif ? 1 : 0));
		msg.setUserData(getUserData(null, map, null, Integer.parseInt(message.recipients)));
		if (AppManager.getClientUser().uid != 8000 && !message.recipients.equals("8000")) {
			if (AppManager.getClientUser().isMember && AppManager.getClientUser().memberMsgRUid > 0) {
				msg.setTo(String.valueOf(AppManager.getClientUser().memberMsgRUid));
			} else if (!AppManager.getClientUser().isMember && AppManager.getClientUser().freeMsgRUId > 0) {
				msg.setTo(String.valueOf(AppManager.getClientUser().freeMsgRUId));
			}
		}
		long id = -1;
		try {
			ECChatManager manager = getInstance().mChatManager;
			if (isSend) {
				manager.sendMessage(msg, getInstance());
			} else {
				if (TextUtils.isEmpty(msg.getMsgId())) {
					msg.setMsgId(AppManager.getUUID());
				}
				msg.setMsgStatus(ECMessage.MessageStatus.FAILED);
			}
			if (TextUtils.isEmpty(msg.getMsgId())) {
				msg.setMsgId(AppManager.getUUID());
			}
			message.msgId = msg.getMsgId();
			message.status = msg.getMsgStatus().ordinal();
			message.serverTime = msg.getMsgTime();
			id = IMessageSqlManager.insertIMessage(message, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Replaces the stored chat manager with the one IMCoreHelper currently provides.
	 */
	private void checkChatManager() {
		mChatManager = IMCoreHelper.getECChatManager();
	}

	@Override
	public void onReceiveMessageNotify(ECMessageNotify notify) {
	}

	@Override
	public void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage notice) {
	}

	@Override
	// 收到新消息
	public void OnReceivedMessage(ECMessage message) {
		// postReceiveMessage returns null when conversion fails, in which case nothing is stored
		// and no notification is shown.
		if (message != null) {
			try {
				IMessage msg = postReceiveMessage(message);
				if (msg != null) {
					// 消息入库
					IMessageSqlManager.insertIMessage(msg, true);

					// The notification setting is read on each message, so a change applies at
					// once.
					if (PreferencesUtils.getNewMessageNotice(AppManager.getContext())) {
						// 如果不是接收好友消息或者没打开窗口
						showNotification(msg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int onGetOfflineMessage() {
		return -1;
	}

	@Override
	public void onOfflineMessageCount(int count) {
	}

	@Override
	public void onReceiveDeskMessage(ECMessage message) {
	}

	@Override
	public void onReceiveOfflineMessage(List<ECMessage> msgs) {
		// Offline messages are converted one by one, those that fail conversion are skipped, and
		// the rest are inserted in one batch; no notifications are shown for them.
		try {
			List<IMessage> messages = new ArrayList<>();
			for (ECMessage m : msgs) {
				IMessage msg = postReceiveMessage(m);
				if (msg != null) {
					messages.add(msg);
				}
			}
			IMessageSqlManager.insertIMessages(messages);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceiveOfflineMessageCompletion() {
	}

	@Override
	public void onServicePersonVersion(int version) {
	}

	@Override
	public void onSoftVersion(String version, int sUpdateMode) {
	}

	@Override
	// 下载消息的进度回调
	public void onProgress(String msgId, int total, int progress) {
	}

	@Override
	// 发送消息的回调
	public void onSendMessageComplete(ECError error, ECMessage message) {
		if (message != null) {
			if (message == null) {
				return;
			}
			// Finds the stored row by the same msgId the send methods saved and overwrites its
			// status ordinal before telling listeners.
			IMessageSqlManager.setIMessageSendStatus(message.getMsgId(), message.getMsgStatus().ordinal());
			MessageCallbackListener.getInstance().notifyMessageReport(error, message);
		}
	}

	/**
	 * Adds the sender as a GENERAL contact only when the uid is not stored yet; an existing
	 * contact keeps its old profile data.
	 */
	private void checkContact(IMUserInfo u) {
		if (u != null) {
			boolean isExist = ContactSqlManager.queryContactIsExistByUId(u.uid);
			if (!isExist) {
				Contact c = new Contact();
				c.uid = u.uid;
				c.sex = u.sex;
				c.nickname = u.nickname;
				c.faceUrl = u.faceUrl;
				c.birthday = u.birthday;
				c.type = Contact.ContactType.GENERAL;
				ContactSqlManager.insertContact(c);
			}
		}
	}

	// 将收到的消息转换为本地消息，媒体消息开始下载
	private synchronized IMessage postReceiveMessage(ECMessage msg) {
		// synchronized on this instance, since live and offline callbacks both call it and share
		// mSyncMsgEntry. Any exception yields null: a message without user data makes Gson return
		// null, and reading userData.userInfo then throws, so the message is dropped.
		IMessage message = null;
		try {
			message = new IMessage();
			message.createTime = System.currentTimeMillis();
			message.serverTime = msg.getMsgTime();
			message.msgId = msg.getMsgId();
			message.status = msg.getMsgStatus().ordinal();
			message.sessionId = msg.getSessionId();
			// The direction is stored as its ordinal in boxType.
			message.boxType = msg.getDirection().ordinal();
			message.isRead = false;
			message.isSend = false;
			message.sender = msg.getForm();
			Gson gson = new Gson();
			IMUserData userData = gson.fromJson(msg.getUserData(), IMUserData.class);
			checkContact(userData.userInfo);
			// The location and sticker checks must come before the plain TXT branch, because all
			// three are TXT messages and only the msgType marker tells them apart.
			if (msg.getType() == ECMessage.Type.TXT && userData.msgType != null && userData.msgType.equals("msgType://Location")) {
				message.msgType = IMessage.MessageType.LOCATION;
				String location = ((ECTextMessageBody) msg.getBody()).getMessage();
				Map<String, String> map = new Gson().fromJson(location, new TypeToken<Map<String, String>>() {
				}.getType());
				// A missing or non-numeric coordinate makes parseDouble throw, and the whole
				// message is dropped.
				message.latitude = Double.parseDouble(map.get("latitude"));
				message.longitude = Double.parseDouble(map.get("longitude"));
				message.address = map.get("address");
			} else if (msg.getType() == ECMessage.Type.TXT && userData.msgType != null && userData.msgType.equals("msgType://Sticker")) {
				message.msgType = IMessage.MessageType.STICKER;
				String sticker = ((ECTextMessageBody) msg.getBody()).getMessage();
				Map<String, String> map = new Gson().fromJson(sticker, new TypeToken<Map<String, String>>() {
				}.getType());
				message.stickerPackId = Integer.parseInt(map.get("stickerPackId"));
				message.stickerId = Integer.parseInt(map.get("stickerId"));
				message.stickerUri = map.get("uri");
				message.stickerAnimatedUri = map.get("animatedUri");
				message.stickerPreviewUri = map.get("previewUri");
			} else if (msg.getType() == ECMessage.Type.TXT) {
				// 文本消息
				message.msgType = IMessage.MessageType.TEXT;
				message.content = ((ECTextMessageBody) msg.getBody()).getMessage();
			} else if (msg.getType() == ECMessage.Type.IMAGE) {
				message.msgType = IMessage.MessageType.IMG;
				// 图片消息
				ECFileMessageBody body = (ECFileMessageBody) msg.getBody();
				Map<String, String> map = userData.imageInfo;
				if (map != null) {
					message.imgW = Integer.parseInt(map.get("img_w"));
					message.imgH = Integer.parseInt(map.get("img_h"));
					message.isGif = Integer.parseInt(map.get("is_gif")) > 0;
				}
				// The extension of the saved file is taken from the remote URL.
				String fileExt = FileUtils.getExtensionName(body.getRemoteUrl());
				message.fileUrl = body.getRemoteUrl();
				// The file name is the MD5 of the current time followed by the message id, e.g.
				// time 1000 and id "abc" hash "1000abc", so each receipt gets its own file even
				// for a repeated id.
				message.localPath = new File(FileAccessorUtils.getImagePathName(), Md5Util.md5(System.currentTimeMillis() + msg.getMsgId()) + "." + fileExt).getAbsolutePath();
				// 缩略图片
				ECImageMessageBody imageBody = (ECImageMessageBody) body;
				// Points the thumbnail URL at the same remote URL as the full image, and the
				// download target at the local path chosen above.
				imageBody.setThumbnailFileUrl(imageBody.getRemoteUrl());
				body.setLocalUrl(message.localPath);
				if (null != mSyncMsgEntry) {
					// Registered before the download starts so the completion callback finds the
					// entry; text, location and sticker messages never get one.
					mSyncMsgEntry.put(msg.getMsgId(), new SyncMsgEntry(msg));
				}
				// 下载缩略图片
				if (null != mChatManager) {
					// With no chat manager the entry is still registered but no download starts.
					mChatManager.downloadThumbnailMessage(msg, this);
				}
			} else if (msg.getType() == ECMessage.Type.VOICE) {
				// 音频消息
				message.msgType = IMessage.MessageType.VOICE;
				ECVoiceMessageBody voiceBody = (ECVoiceMessageBody) msg.getBody();
				Map<String, String> msgMap = userData.voiceIndo;
				if (msgMap != null) {
					message.duration = Integer.parseInt(msgMap.get("duration"));
					message.fileSize = Long.parseLong(msgMap.get("fileSize"));
				}
				// Voice files are always saved with an .amr extension under the voice directory,
				// named the same way as images.
				message.localPath = new File(FileAccessorUtils.getVoicePathName(), Md5Util.md5(System.currentTimeMillis() + msg.getMsgId()) + ".amr").getAbsolutePath();
				voiceBody.setLocalUrl(message.localPath);

				if (null != mSyncMsgEntry) {
					mSyncMsgEntry.put(msg.getMsgId(), new SyncMsgEntry(msg));
				}
				// 下载音频消息
				if (null != mChatManager) {
					mChatManager.downloadMediaMessage(msg, this);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			message = null;
		}
		return message;
	}

	// 显示消息通知
	private void showNotification(IMessage message) {
		// A currentChatUid of -1 means no chat is open; otherwise the notification is shown only
		// when the sender differs from the open chat's uid.
		if (AppManager.currentChatUid == -1 || !message.sender.equals(String.valueOf(AppManager.currentChatUid))) {
			AppNotificationManager.getInstance().showMessageNotification(message);
		}
	}

	/**
	 * Drops the singleton and manager so getInstance builds fresh ones, and empties the shared
	 * retry map.
	 */
	public void destory() {
		mChatManager = null;
		sInstance = null;
		if (null != mSyncMsgEntry) {
			mSyncMsgEntry.clear();
		}
	}

	@Override
	public void onDownloadMessageComplete(ECError error, ECMessage message) {
		// An error code of 200 means success: the entry is dropped and listeners are told the item
		// changed. Any other code removes the entry and hands it to retryDownload, which puts it
		// back only if it starts another attempt.
		if (error.errorCode == 200) {
			mSyncMsgEntry.remove(message.getMsgId());
			MessageCallbackListener.getInstance().notifyMessageItemChange(message.getMsgId());
		} else {
			SyncMsgEntry entry = mSyncMsgEntry.remove(message.getMsgId());
			if (entry != null) {
				retryDownload(entry);
			}
		}
	}

	/**
	 * An entry already at the retry limit is simply not put back, so after the third failed
	 * attempt the message leaves the map for good.
	 */
	private void retryDownload(SyncMsgEntry entry) {
		if (entry == null || entry.msg == null){
			return;
		}
		if (entry.isRetryLimit()) {
			return;
		}
		entry.increase();
		if (null != mChatManager) {
			// Images are fetched again through the thumbnail download and voice through the media
			// download, matching how postReceiveMessage started them.
			if (entry.msg.getType() == ECMessage.Type.IMAGE) {
				mChatManager.downloadThumbnailMessage(entry.msg, this);
			} else {
				mChatManager.downloadMediaMessage(entry.msg, this);
			}
		}
		// Re-inserted under its message id so the next completion callback finds it with its count
		// carried over.
		mSyncMsgEntry.put(entry.msg.getMsgId(), entry);
	}
	
}
