/*
 * Holds one conversation list entry and converts its stored part to ContentValues. Fields such as
 * nickname, uid and faceUrl stay on the object and are not written by buildContentValues.
 */
package com.velrorio.yicfjmmy.im.model;

import android.content.ContentValues;

/**
 * 功 能：会话Model
 */
public class Conversation {

    /**
     * 自增ID
     */
    public int id;

    /**
     * 会话ID
     */
    public String sessionId;

    /**
     * 内容
     */
    public String content;
    
    /**
     * 昵称
     */
    public String nickname;
    
    /**
     * 用户ID
     */
    public int uid;

    /**
     * 联系人ID
     */
    public int contactId;

    /**
     * 未读数
     */
    public int unreadCount;

    /**
     * 消息发送状态
     */
    public int sendStatus;

    /**
     * 创建时间
     */
    public long createTime;

    /**
     * 消息类型
     */
    public int msg_type;
    
    /**
     * 消息数
     */
    public int msgCount;

    /**
     * 消息箱类型
     */
    public int boxType;
    
    /**
     * 是否锁定对话
     */
    public boolean isLocking;
    
    /**
     * 头像
     */
    public String faceUrl;

    /**
     * Column names differ from field names, so sessionId goes to session_id and contactId to
     * contact_id, and queries on the row must use the column names.
     */
    public ContentValues buildContentValues() {
        ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        values.put("content", content);
        values.put("contact_id", contactId);
        values.put("unread_count", unreadCount);
        // sendStatus is stored under msg_status, not under a column named after the field.
        values.put("msg_status", sendStatus);
        values.put("create_time", createTime);
        values.put("msg_type", msg_type);
        values.put("msg_count", msgCount);
        values.put("box_type", boxType);
        // isLocking is put as a Boolean value into is_locking.
        values.put("is_locking", isLocking);
        return values;
    }
}
