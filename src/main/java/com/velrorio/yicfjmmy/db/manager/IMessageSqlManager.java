/*
 * Stores and reads chat messages in the "message" table through a lazily created singleton that
 * gets its database from AbstractSQLManager. Inserting a message first finds or creates the
 * conversation for its sessionId and starts a UserInfoTask profile fetch when the peer has no
 * contact row. It then writes the row, pushes incoming messages to MessageCallbackListener and, on
 * request, notifies the change and unread listeners. Queries left-join contact on sender to fill
 * nickname and avatar, using the client user's own profile for sent messages. Most methods catch
 * exceptions, print them and return a default such as 0, -1, null or false.
 */
package com.velrorio.yicfjmmy.db.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.velrorio.yicfjmmy.db.AbstractSQLManager;
import com.velrorio.yicfjmmy.im.model.Contact;
import com.velrorio.yicfjmmy.im.model.Conversation;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.listener.MessageCallbackListener;
import com.velrorio.yicfjmmy.listener.MessageChangedListener;
import com.velrorio.yicfjmmy.listener.MessageUnReadListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.UserInfoRequest;

import java.util.ArrayList;
import java.util.List;

public class IMessageSqlManager extends AbstractSQLManager {

	/**
	 * Shared by every static method below; reset sets it back to null so the next call builds a
	 * fresh instance.
	 */
	private static IMessageSqlManager sInstance;

	/**
	 * Creates the instance on first use, and again after reset.
	 */
	private static IMessageSqlManager getInstance() {
		if (sInstance == null) {
			sInstance = new IMessageSqlManager();
		}
		return sInstance;
	}

	/**
	 * Inserts all messages in one transaction and returns the row ids of the inserts that did not
	 * report -1. A message skipped for an empty sessionId returns 0 from insertIMessage, and that
	 * 0 is kept in the list. An empty list begins and commits an empty transaction and returns an
	 * empty list.
	 */
	public static List<Long> insertIMessages(List<IMessage> msgs) {
		List<Long> rows = new ArrayList<Long>();
		try {
			// An exception thrown inside the loop skips setTransactionSuccessful, so
			// endTransaction in the finally block rolls back every row inserted in this batch.
			getInstance().sqliteDB().beginTransaction();
			for (int i = 0; i < msgs.size(); i++) {
				IMessage msg = msgs.get(i);
				// Only the last message passes true, so the change and unread listeners fire once
				// per batch. For three messages the flags are false, false, true.
				long row = insertIMessage(msg, i == msgs.size() - 1);
				// SQLiteDatabase.insert returns -1 when the row could not be written.
				if (row != -1) {
					rows.add(row);
				}
			}
			getInstance().sqliteDB().setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			getInstance().sqliteDB().endTransaction();
		}
		return rows;
	}

	/**
	 * 插入单条信息
	 *
	 * @param message
	 * @param isNotifyChanged
	 *            是否通知更新
	 * @return
	 */
	public static long insertIMessage(IMessage message, boolean isNotifyChanged) {
		// Stays 0 when sessionId is empty or when an exception occurs before the insert. Otherwise
		// it holds the insert result, which is -1 on failure.
		long row = 0;
		try {
			if (!TextUtils.isEmpty(message.sessionId)) {
				// 获取sessionId对应的会话ID
				long conversationId = ConversationSqlManager.queryConversationIdForBySessionId(message.sessionId);
				// A conversation id of 0 means no conversation exists yet for this session, so one
				// is created here.
				if (conversationId == 0l) {
					// The peer is the recipient for a sent message and the sender for a received
					// one. The id must parse as an int; otherwise NumberFormatException ends the
					// method through the catch, and it returns 0.
					String recipients = message.isSend ? message.recipients : message.sender;
					// 通过message更新用户资料
					Contact contact = ContactSqlManager.queryContactByUserId(Integer.parseInt(recipients));
					// The fetch runs asynchronously. The conversation is created right away
					// without waiting for it, and UserInfoTask saves the contact later.
					if (contact == null) {
						// 获取新用户信息
						new UserInfoTask(message.sessionId).request(Integer.parseInt(recipients));
					}
					// 创建会话
					Conversation temp = new Conversation();
					temp.sessionId = message.sessionId;
					temp.isLocking = message.isLocking;
					// The new conversation carries only sessionId and isLocking from the message.
					conversationId = ConversationSqlManager.insertConversation(temp);
				}
				// Set before buildContentValues so that the stored row links to the resolved
				// conversation.
				message.conversationId = conversationId;
				row = getInstance().sqliteDB().insert("message", null, message.buildContentValues());
				// For a sent message, uid is the logged-in client user. For a received one it is
				// the parsed sender id.
				message.uid = message.isSend ? AppManager.getClientUser().uid : Integer.parseInt(message.sender);
				if (!message.isSend) {
					// For incoming messages, id, nickname and faceUrl are filled only when a
					// contact row exists. The push notification is sent in either case.
					Contact c = ContactSqlManager.queryContactByUserId(Integer.parseInt(message.sender));
					if (c != null) {
						message.id = (int) row;
						message.nickname = c.nickname;
						message.faceUrl = c.faceUrl;
					}
					MessageCallbackListener.getInstance().notifyPushMessage(message);
				}
				// insertIMessages passes true only for its last element, so a batch triggers a
				// single refresh.
				if (isNotifyChanged) {
					MessageChangedListener.getInstance().notifyMessageChanged(message.sessionId);
					MessageUnReadListener.getInstance().notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return row;
	}

	/**
	 * 通过会话ID与时间戳查询一定条数的聊天记录
	 *
	 * @param conversationId
	 * @param num
	 * @return
	 */
	public static List<IMessage> queryIMessageList(long conversationId, int num, long lastTime) {
		// Returns null rather than an empty list when nothing matches or the query fails.
		List<IMessage> messages = null;
		Cursor cursor = null;
		try {
			StringBuffer selection = new StringBuffer();
			// Paging: a positive lastTime keeps only messages strictly older than it. With
			// lastTime=1000 and num=20, the result is the 20 newest rows whose create_time is
			// below 1000. A lastTime of 0 or less reads from the newest message.
			if (lastTime > 0) {
				selection.append("create_time < ").append(lastTime);
			} else {
				// The always-true condition keeps the following " and ..." clause valid when no
				// time filter is added.
				selection.append("1=1");
			}
			selection.append(" and conversation_id = ").append(conversationId);
			// The left join keeps messages whose sender has no contact row; for those rows,
			// face_url, nickname and uid are null.
			String sql = "select m.id,m.conversation_id,m.msgid,m.msg_type,m.create_time,m.server_time,m.content,m.status,m.is_send,m.is_read,"
							+ "m.sender,m.file_url,m.local_path,m.duration,m.box_type,m.latitude,m.longitude,m.address,"
							+ "m.img_w,m.img_h,m.file_size,m.sticker_id,m.sticker_pack_id,m.sticker_uri,m.sticker_animated_uri,m.sticker_preview_uri,"
							+ "m.voice_call_status,m.voice_call_duration,m.is_locking,"
							+ "m.dating_project,m.dating_time,m.dating_id,"
							+ "c.face_url,c.nickname,c.uid,"
							+ "m.is_gif,m.voice_read "
							+ "from message m left join contact c on m.sender=c.uid where " + selection.toString()
							+ " order by create_time desc  limit " + num;
			// All values are already concatenated into the SQL as numbers, so no selection
			// arguments are passed.
			cursor = getInstance().sqliteDB().rawQuery(sql, null);
			if (cursor != null && cursor.getCount() > 0) {
				messages = new ArrayList<IMessage>();
				// Rows arrive newest first because of "order by create_time desc".
				while (cursor.moveToNext()) {
					IMessage message = new IMessage();
					message.id = cursor.getInt(cursor.getColumnIndex("id"));
					message.conversationId = cursor.getInt(cursor.getColumnIndex("conversation_id"));
					message.msgId = cursor.getString(cursor.getColumnIndex("msgid"));
					message.msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
					message.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
					message.serverTime = cursor.getLong(cursor.getColumnIndex("server_time"));
					message.content = cursor.getString(cursor.getColumnIndex("content"));
					message.status = cursor.getInt(cursor.getColumnIndex("status"));
					message.isSend = cursor.getInt(cursor.getColumnIndex("is_send")) > 0;
					message.isRead = cursor.getInt(cursor.getColumnIndex("is_read")) > 0;
					message.sender = cursor.getString(cursor.getColumnIndex("sender"));
					message.fileUrl = cursor.getString(cursor.getColumnIndex("file_url"));
					message.localPath = cursor.getString(cursor.getColumnIndex("local_path"));
					message.duration = cursor.getInt(cursor.getColumnIndex("duration"));
					message.boxType = cursor.getInt(cursor.getColumnIndex("box_type"));
					message.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
					message.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
					message.address = cursor.getString(cursor.getColumnIndex("address"));
					message.imgW = cursor.getInt(cursor.getColumnIndex("img_w"));
					message.imgH = cursor.getInt(cursor.getColumnIndex("img_h"));
					message.fileSize = cursor.getInt(cursor.getColumnIndex("file_size"));
					message.stickerId = cursor.getInt(cursor.getColumnIndex("sticker_id"));
					message.stickerPackId = cursor.getInt(cursor.getColumnIndex("sticker_pack_id"));
					message.stickerUri = cursor.getString(cursor.getColumnIndex("sticker_uri"));
					message.stickerAnimatedUri = cursor.getString(cursor.getColumnIndex("sticker_animated_uri"));
					message.stickerPreviewUri = cursor.getString(cursor.getColumnIndex("sticker_preview_uri"));
					message.voiceCallStatus = cursor.getInt(cursor.getColumnIndex("voice_call_status"));
					message.voiceCallDuration = cursor.getString(cursor.getColumnIndex("voice_call_duration"));
					message.isLocking = cursor.getInt(cursor.getColumnIndex("is_locking")) > 0;
					message.datingProject = cursor.getString(cursor.getColumnIndex("dating_project"));
					message.datingTime = cursor.getLong(cursor.getColumnIndex("dating_time"));
					message.datingId = cursor.getInt(cursor.getColumnIndex("dating_id"));
					// 设置用户头像资料
					message.faceUrl = message.isSend ? AppManager.getClientUser().avatarUrl : cursor.getString(cursor.getColumnIndex("face_url"));
					message.nickname = message.isSend ? AppManager.getClientUser().nickname : cursor.getString(cursor.getColumnIndex("nickname"));

					message.isGif = cursor.getInt(cursor.getColumnIndex("is_gif")) > 0;
					message.voiceIsRead = cursor.getInt(cursor.getColumnIndex("voice_read")) > 0;
					message.uid = message.isSend ? AppManager.getClientUser().uid : cursor.getInt(cursor.getColumnIndex("uid"));

					// Inserting at index 0 reverses the descending rows, so the list runs oldest
					// to newest. Rows with times 30, 20, 10 become the list 10, 20, 30.
					messages.add(0, message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}

	/**
	 * 通过消息id查询消息
	 *
	 * @param msgId
	 * @return
	 */
	public static IMessage queryIMessageByMsgId(String msgId) {
		// Stays null when no row has this msgid. If several rows share the msgid, only the first
		// row the cursor returns is read.
		IMessage message = null;
		Cursor cursor = null;
		try {
			String sql = "select m.id,m.conversation_id,m.msgid,m.msg_type,m.create_time,m.server_time,m.content,m.status,m.is_send,m.is_read,"
							+ "m.sender,m.file_url,m.local_path,m.duration,m.box_type,m.latitude,m.longitude,m.address,"
							+ "m.img_w,m.img_h,m.file_size,m.sticker_id,m.sticker_pack_id,m.sticker_uri,m.sticker_animated_uri,m.sticker_preview_uri,"
							+ "m.voice_call_status,m.voice_call_duration,m.is_locking,"
							+ "m.dating_project,m.dating_time,m.dating_id,"
							+ "c.face_url,c.nickname,c.uid,"
							+ "m.is_gif,m.voice_read "
							+ "from message m left join contact c on m.sender=c.uid where msgid = ?";
			// msgId is bound as an argument here, unlike the numeric values concatenated in
			// queryIMessageList.
			cursor = getInstance().sqliteDB().rawQuery(sql, new String[] { msgId });
			if (cursor != null && cursor.getCount() > 0) {
				message = new IMessage();
				if (cursor.moveToFirst()) {
					message.id = cursor.getInt(cursor.getColumnIndex("id"));
					message.conversationId = cursor.getInt(cursor.getColumnIndex("conversation_id"));
					message.msgId = cursor.getString(cursor.getColumnIndex("msgid"));
					message.msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
					message.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
					message.serverTime = cursor.getLong(cursor.getColumnIndex("server_time"));
					message.content = cursor.getString(cursor.getColumnIndex("content"));
					message.status = cursor.getInt(cursor.getColumnIndex("status"));
					message.isSend = cursor.getInt(cursor.getColumnIndex("is_send")) > 0;
					message.isRead = cursor.getInt(cursor.getColumnIndex("is_read")) > 0;
					message.sender = cursor.getString(cursor.getColumnIndex("sender"));
					message.fileUrl = cursor.getString(cursor.getColumnIndex("file_url"));
					message.localPath = cursor.getString(cursor.getColumnIndex("local_path"));
					message.duration = cursor.getInt(cursor.getColumnIndex("duration"));
					message.boxType = cursor.getInt(cursor.getColumnIndex("box_type"));
					message.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
					message.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
					message.address = cursor.getString(cursor.getColumnIndex("address"));
					message.imgW = cursor.getInt(cursor.getColumnIndex("img_w"));
					message.imgH = cursor.getInt(cursor.getColumnIndex("img_h"));
					message.fileSize = cursor.getInt(cursor.getColumnIndex("file_size"));
					message.stickerId = cursor.getInt(cursor.getColumnIndex("sticker_id"));
					message.stickerPackId = cursor.getInt(cursor.getColumnIndex("sticker_pack_id"));
					message.stickerUri = cursor.getString(cursor.getColumnIndex("sticker_uri"));
					message.stickerAnimatedUri = cursor.getString(cursor.getColumnIndex("sticker_animated_uri"));
					message.stickerPreviewUri = cursor.getString(cursor.getColumnIndex("sticker_preview_uri"));
					message.voiceCallStatus = cursor.getInt(cursor.getColumnIndex("voice_call_status"));
					message.voiceCallDuration = cursor.getString(cursor.getColumnIndex("voice_call_duration"));
					message.isLocking = cursor.getInt(cursor.getColumnIndex("is_locking")) > 0;
					message.datingProject = cursor.getString(cursor.getColumnIndex("dating_project"));
					message.datingTime = cursor.getLong(cursor.getColumnIndex("dating_time"));
					message.datingId = cursor.getInt(cursor.getColumnIndex("dating_id"));
					// 设置用户头像资料
					message.faceUrl = message.isSend ? AppManager.getClientUser().avatarUrl : cursor.getString(cursor.getColumnIndex("face_url"));
					message.nickname = message.isSend ? AppManager.getClientUser().nickname : cursor.getString(cursor.getColumnIndex("nickname"));

					message.isGif = cursor.getInt(cursor.getColumnIndex("is_gif")) > 0;
					message.voiceIsRead = cursor.getInt(cursor.getColumnIndex("voice_read")) > 0;
					message.uid = message.isSend ? AppManager.getClientUser().uid : cursor.getInt(cursor.getColumnIndex("uid"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return message;
	}

	/**
	 * 设置会话消息为已读
	 *
	 * @param conversationId
	 * @return
	 */
	public static long updateUnReadMsgByConversationId(int conversationId) {
		// Marks every message in the conversation as read, sent or received, and returns the
		// number of rows updated.
		long row = 0;
		ContentValues values = new ContentValues();
		try {
			// A Boolean is stored as the integer 1, which matches the "> 0" checks used when
			// reading is_read.
			values.put("is_read", true);
			String whereClause = "conversation_id=?";
			row = getInstance().sqliteDB().update("message", values, whereClause, new String[] { String.valueOf(conversationId) });
			// 触发未读消息刷新
			MessageUnReadListener.getInstance().notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			values.clear();
		}
		return row;
	}

	public static long updateVoiceRead(int msgId) {
		// The argument is the integer primary key "id", not the string msgid. Values of 0 or below
		// return -1 without touching the database.
		if (msgId <= 0) {
			return -1;
		}
		long row = 0;
		ContentValues values = new ContentValues();
		try {
			values.put("voice_read", true);
			row = getInstance().sqliteDB().update("message", values, "id =? ", new String[] { String.valueOf(msgId) });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			values.clear();
		}
		return row;
	}

	public static long updateMessage(IMessage message) {
		if (message == null || TextUtils.isEmpty(String.valueOf(message.id))) {
			return -1;
		}
		// Rewrites every column that buildContentValues supplies on the row with this primary key.
		// Unlike the other methods, exceptions are not caught here and reach the caller.
		return getInstance().sqliteDB().update("message", message.buildContentValues(), "id=?", new String[] { String.valueOf(message.id) });
	}

	/**
	 * 根据消息msgid更改消息的发送状态，where 子句： msgid=? and status!=sendStatu
	 */
	public static int setIMessageSendStatus(String msgId, int sendStatu) {
		int row = 0;
		ContentValues values = new ContentValues();
		try {
			// The status inequality skips rows that already have the target status. Calling with a
			// status a row already holds returns 0, so a non-zero result means something actually
			// changed.
			String whereClause = "msgid = ? and status!=" + sendStatu;
			values.put("status", sendStatu);
			row = getInstance().sqliteDB().update("message", values, whereClause, new String[] { msgId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			values.clear();
		}
		return row;
	}

	/**
	 * 更改语音通话状态
	 *
	 * @param msgId
	 * @param voiceCallStatus
	 * @return
	 */
	public static int updateIMessageVoiceCallStatus(String msgId, int voiceCallStatus) {
		int row = 0;
		ContentValues values = new ContentValues();
		try {
			// Like setIMessageSendStatus, this returns 0 when the call status is already the
			// requested value.
			String whereClause = "msgid = ? and voice_call_status!=" + voiceCallStatus;
			values.put("voice_call_status", voiceCallStatus);
			row = getInstance().sqliteDB().update("message", values, whereClause, new String[] { msgId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			values.clear();
		}
		return row;
	}

	/**
	 * 更改语音通话时间
	 *
	 * @param msgId
	 * @param voiceDuration
	 * @return
	 */
	public static int updateIMessageCallDuration(String msgId, String voiceDuration) {
		int row = 0;
		ContentValues values = new ContentValues();
		try {
			// No inequality guard here, so every row with this msgid is rewritten each call.
			String whereClause = "msgid = ?";
			values.put("voice_call_duration", voiceDuration);
			row = getInstance().sqliteDB().update("message", values, whereClause, new String[] { msgId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			values.clear();
		}
		return row;
	}

	/**
	 * 通过主键ID删除消息
	 *
	 * @param id
	 * @return
	 */
	public static long deleteMessage(int id) {
		// Returns -1 only when an exception occurs. Otherwise it returns the number of deleted
		// rows, which is 0 when the id does not exist.
		long row = -1;
		try {
			row = getInstance().sqliteDB().delete("message", "id=?", new String[] { String.valueOf(id) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return row;
	}

	/**
	 * 通过消息id查询消息是否存在
	 *
	 * @param msgId
	 * @return
	 */
	public static boolean queryMessageIsExistByMsgId(String msgId) {
		Cursor cursor = null;
		try {
			// count(*) always yields one row, so the result depends on the count value in column
			// 0.
			cursor = getInstance().sqliteDB().rawQuery("SELECT count(*) FROM message where msgid = ?", new String[] { msgId });
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				if (cursor.getInt(0) > 0) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * 查询会话中自己发送的消息条数
	 */
	public static int findSendCount(int conversationId) {
		Cursor cursor = null;
		try {
			// is_send = 1 selects only the messages this user sent in the conversation.
			String sql = "select count(*) from message where conversation_id = ? and is_send = 1";
			cursor = getInstance().sqliteDB().rawQuery(sql, new String[] { String.valueOf(conversationId) });
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					// The return inside try still runs the finally block, so the cursor is closed.
					return cursor.getInt(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * 重置数据库
	 */
	public static void reset() {
		// Releases the current instance first; any later call then recreates the singleton through
		// getInstance.
		getInstance().release();
		sInstance = null;
	}

	/**
	 * 获取对方资料并保存为联系人
	 */
	static class UserInfoTask extends UserInfoRequest {

		/**
		 * Remembered so the change notification after the fetch targets the session that triggered
		 * it.
		 */
		private String sessionId;

		public UserInfoTask(String sessionId) {
			this.sessionId = sessionId;
		}

		/**
		 * A null result is ignored. Otherwise the profile is saved as a contact and a message
		 * change is signalled for the stored session.
		 */
		@Override
		public void onPostExecute(User result) {
			if (result != null) {
				Contact c = new Contact();
				c.uid = result.uid;
				c.sex = result.sex;
				c.nickname = result.nickname;
				c.faceUrl = result.avatarUrl;
				c.birthday = result.birthday;
				ContactSqlManager.insertContact(c);
				// 通知会话消息变更
				MessageChangedListener.getInstance().notifyMessageChanged(sessionId);
			}
		}
	}
}
