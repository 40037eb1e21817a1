/*
 * Stores conversation summaries in the "conversation" table, keyed by session id, through a lazily
 * created singleton over sqliteDB(). The listing joins each conversation with a contact by parsing
 * its session id as a uid and asking ContactSqlManager. When no contact exists, a UserInfoTask
 * fetches the user, saves it with ContactSqlManager.insertContact and notifies
 * MessageChangedListener with the session id. The static mRequestNum map persists across calls and
 * caps how many fetches each session gets. Unread totals come from aggregate SQL over the same
 * table.
 */
package com.velrorio.yicfjmmy.db.manager;

import android.database.Cursor;
import android.text.TextUtils;

import com.velrorio.yicfjmmy.db.AbstractSQLManager;
import com.velrorio.yicfjmmy.im.model.Contact;
import com.velrorio.yicfjmmy.im.model.Conversation;
import com.velrorio.yicfjmmy.listener.MessageChangedListener;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.UserInfoRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地数据库列表
 */

public class ConversationSqlManager extends AbstractSQLManager {

  /**
   * 记录请求用户信息次数
   */
  private static Map<String, Integer> mRequestNum = new HashMap<>();

  private static ConversationSqlManager sInstance;

  private static ConversationSqlManager getInstance() {
    if (sInstance == null) {
      sInstance = new ConversationSqlManager();
    }
    return sInstance;
  }


  /**
   * 添加conversation
   */
  public static long insertConversation(Conversation conversation) {
    long rowId = -1;
    // Conversations with a null or empty session id are never written. insertOrThrow raises on a
    // constraint conflict, which is caught and yields -1, so an existing row is not overwritten
    // here.
    if (conversation != null && !TextUtils.isEmpty(conversation.sessionId)) {
      try {
        rowId = getInstance().sqliteDB().insertOrThrow("conversation", null, conversation.buildContentValues());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return rowId;
  }



  /**
   * 根据sessionId查找Conversation的id
   * return 0 if no record exist
   */
  public static long queryConversationIdForBySessionId(String sessionId) {
    // The id is read as int and widened on return; 0 means an empty sessionId, no match or a
    // caught error.
    int conversationId = 0;
    Cursor cursor = null;
    try {
      if (!TextUtils.isEmpty(sessionId)) {
        cursor = getInstance().sqliteDB().query("conversation", new String[]{"id"},
            "session_id=?", new String[]{sessionId}, null, null, null);
        if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
          conversationId = cursor.getInt(cursor.getColumnIndex("id"));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (null != cursor)
        cursor.close();
    }
    return conversationId;
  }

  /**
   * 创建时间降序查询全部会话内容
   */
  public static List<Conversation> getAllConversation() {
    // Stays null when the table is empty or the query fails, so callers must check for null rather
    // than an empty list.
    List<Conversation> conversationList = null;
    Cursor cursor = null;
    try {
      cursor = getInstance().sqliteDB().query("conversation",
          new String[]{"id", "content", "contact_id", "unread_count",
              "msg_status", "create_time", "msg_type", "msg_count",
              "box_type", "is_locking", "session_id"}, null, null,
          null, null, "create_time desc");
      if (null != cursor && cursor.getCount() > 0) {
        conversationList = new ArrayList<>();
        while (cursor.moveToNext()) {
          Conversation conversation = new Conversation();
          conversation.id = cursor.getInt(cursor.getColumnIndex("id"));
          conversation.content = cursor.getString(cursor.getColumnIndex("content"));
          conversation.contactId = cursor.getInt(cursor.getColumnIndex("contact_id"));
          conversation.unreadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
          conversation.sendStatus = cursor.getInt(cursor.getColumnIndex("msg_status"));
          conversation.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
          conversation.msg_type = cursor.getInt(cursor.getColumnIndex("msg_type"));
          conversation.msgCount = cursor.getInt(cursor.getColumnIndex("msg_count"));
          conversation.boxType = cursor.getInt(cursor.getColumnIndex("box_type"));
          conversation.sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
          // The flag is stored as an integer; any positive value reads as true, 0 or NULL as
          // false.
          conversation.isLocking = (cursor.getInt(cursor.getColumnIndex("is_locking")) > 0) ? true : false;


          // Session ids are taken to be numeric uids. A non-numeric one makes parseInt throw, and
          // the outer catch ends the loop, returning only the conversations added before it.
          Contact contact = ContactSqlManager.queryContactByUserId(Integer.parseInt(conversation.sessionId));


          // The conversation row has no avatar or name columns, so these display fields come only
          // from the contact table.
          if (contact != null) {
            conversation.faceUrl = contact.faceUrl;
            conversation.nickname = contact.nickname;
            conversation.uid = contact.uid;

          } else {


            // Trace for a missing contact "42": with no entry, a request is sent and 0 stored;
            // later calls see 0, 1 and 2, each below 3, sending requests and storing 1, 2 and 3.
            // On the fifth call, 3 stops further requests, so four fetches at most per session.
            if (mRequestNum.size() == 0 || mRequestNum.get(conversation.sessionId) == null || mRequestNum.get(conversation.sessionId) < 3) {
              // The task keeps the session id so that the notification sent after the contact is
              // saved names this conversation.
              new UserInfoTask(String.valueOf(conversation.sessionId)).request(Integer.parseInt(conversation.sessionId));
              int num = 0;
              if (mRequestNum.get(conversation.sessionId) != null) {
                num = mRequestNum.get(conversation.sessionId) + 1;
              }
              mRequestNum.put(conversation.sessionId, num);
            }

          }


          conversationList.add(conversation);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (null != cursor)
        cursor.close();
    }

    return conversationList;
  }


  /**
   * 根据id删除
   */
  public static long deleteConversationById(int id) {
    long row = -1;
    try {
      row = getInstance().sqliteDB().delete("conversation", "id=?", new String[]{String.valueOf(id)});
    } catch (Exception e) {
      e.printStackTrace();
    }

    return row;
  }

  /**
   * 根据sessionId删除
   */
  public static long deleteConversationBySessionId(String sessionId) {
    long row = -1;
    try {
      // ContactSqlManager.deleteContactByUid calls this with the uid as text; the return is the
      // number of rows removed, or -1 after a caught error.
      row = getInstance().sqliteDB().delete("conversation", "session_id=?", new String[]{sessionId});
    } catch (Exception e) {
      e.printStackTrace();
    }

    return row;
  }


  /**
   * 获取未读的联系人（有未读消息的看做联系人，由于消息联系人变化设置所以统称联系人）
   */
  public static int getConversationUnReadContactNum() {
    int unreadContactNum = 0;
    Cursor cursor = null;
    try {
      // Counts conversations, not messages: sessions with 3 and 5 unread give 2.
      String sql = "select count(*) from conversation where unread_count > 0";
      cursor = getInstance().sqliteDB().rawQuery(sql, null);
      if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
        unreadContactNum = cursor.getInt(0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (null != cursor)
        cursor.close();
    }

    return unreadContactNum;
  }

  /**
   * 获取全部会话的未读消息总数
   */
  public static int getConversationUnReadMsgNum() {
    int unreadMsgNum = 0;
    Cursor cursor = null;
    try {
      // With the same sessions this gives 8. On an empty table the sum is NULL, which getInt reads
      // as 0.
      String sql = "select sum(unread_count) from conversation";
      cursor = getInstance().sqliteDB().rawQuery(sql, null);
      if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
        unreadMsgNum = cursor.getInt(0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (null != cursor)
        cursor.close();
    }

    return unreadMsgNum;
  }


  /**
   * Same pattern as ContactSqlManager.reset: the current instance is released and the next call
   * builds a new one; mRequestNum is not cleared.
   */
  public static void reset() {
    getInstance().release();
    sInstance = null;
  }

  static class UserInfoTask extends UserInfoRequest {

    private String sessionId;

    public UserInfoTask(String sessionId) {
      this.sessionId = sessionId;
    }

    @Override
    public void onPostExecute(User result) {
      // A null result saves nothing and sends no notification; the attempt still counted in
      // mRequestNum, so later listings retry only until the cap is reached.
      if (result != null) {
        Contact c = new Contact();
        c.uid = result.uid;
        c.sex = result.sex;
        c.nickname = result.nickname;
        c.faceUrl = result.avatarUrl;
        c.birthday = result.birthday;
        // Only uid, sex, nickname, face URL and birthday are set. Once saved, the next
        // getAllConversation finds this contact and stops requesting it.
        ContactSqlManager.insertContact(c);

        //通知
        MessageChangedListener.getInstance().notifyMessageChanged(sessionId);
      }

    }
  }
}
