/*
 * Holds one address-book contact and converts it to ContentValues for a database row; the type
 * field takes one of the ContactType codes and starts as GENERAL.
 */
package com.velrorio.yicfjmmy.im.model;

import android.content.ContentValues;

/**
 * 功 能：通讯录联系人Model
 */
public class Contact {

    /**
     * 自增ID
     */
    public int id;

    /**
     * 用户ID
     */
    public int uid;

    /**
     * 性别
     */
    public int sex;

    /**
     * 昵称
     */
    public String nickname;
    
    /**
     * 备注名称
     */
    public String rename;
    
    /**
     * 头像
     */
    public String faceUrl;

    /**
     * 生日
     */
    public long birthday;
    
    /**
     * 排序首字母
     */
    public String sortingTitle;
    
    /**
     * 类型
     */
    public int type = ContactType.GENERAL;

    /**
     * The constants are compile-time ints, so they are read as Contact.ContactType.GENERAL without
     * any Contact instance, even though this inner class is not static.
     */
    public class ContactType {
        /**
         * 普通好友
         */
        public static final int GENERAL = 0;
        /**
         * 群组
         */
        public static final int TEAM = 1;
    }

    /**
     * Writes seven columns; id and sortingTitle are not put, so the row gets neither value from
     * this object.
     */
    public ContentValues buildContentValues() {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("sex", sex);
        values.put("rename", rename);
        values.put("nickname", nickname);
        values.put("face_url", faceUrl);
        values.put("birthday", birthday);
        values.put("type", type);
        return values;
    }
}
