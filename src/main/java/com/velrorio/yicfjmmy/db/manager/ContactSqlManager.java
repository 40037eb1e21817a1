/*
 * Keeps user profiles in the local "contact" table, keyed by uid, through a lazily created
 * singleton over AbstractSQLManager's sqliteDB() connection. Inserts use replace, so a row that
 * conflicts on a unique key is overwritten. Reads copy each row's columns onto Contact fields. A
 * lookup by uid returns null when nothing matches, and the full listing returns an empty list.
 * Deleting by uid first deletes the conversation whose session id is that uid. reset() releases
 * the current manager and clears the singleton, so the next call builds a new one.
 */
package com.velrorio.yicfjmmy.db.manager;

import android.database.Cursor;

import com.velrorio.yicfjmmy.db.AbstractSQLManager;
import com.velrorio.yicfjmmy.im.model.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人管理
 */

public class ContactSqlManager extends AbstractSQLManager {

    private static ContactSqlManager sInstance;

    private static ContactSqlManager getInstance() {
        if (sInstance == null) {
            sInstance = new ContactSqlManager();
        }
        return sInstance;
    }

    /**
     * 添加联系人
     */
    public static long insertContact(Contact contact) {
        long rowId = -1;
        if (contact != null) {
            try {
                // Returns the new row id, or -1 for a null contact or when the write throws.
                rowId = getInstance().sqliteDB().replace("contact", null, contact.buildContentValues());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rowId;
    }

    /**
     * 根据用户id查询联系人
     * return null if no record exist
     */
    public static Contact queryContactByUserId(int userId) {
        Contact contact = null;
        Cursor cursor = null;
        try {
            // A null column list selects every column; only the first matching row is read, even
            // if several rows share the uid.
            cursor = getInstance().sqliteDB().query("contact", null, "uid=?",
                    new String[]{String.valueOf(userId)}, null, null, null);
            if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
                contact = new Contact();
                contact.id = cursor.getInt(cursor.getColumnIndex("id"));
                contact.uid = cursor.getInt(cursor.getColumnIndex("uid"));
                contact.sex = cursor.getInt(cursor.getColumnIndex("sex"));
                contact.rename = cursor.getString(cursor.getColumnIndex("rename"));
                contact.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                contact.faceUrl = cursor.getString(cursor.getColumnIndex("face_url"));
                contact.birthday = cursor.getLong(cursor.getColumnIndex("birthday"));
                contact.type = cursor.getInt(cursor.getColumnIndex("type"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor)
                cursor.close();
        }
        return contact;
    }

    /**
     * 查询全部联系人
     */
    public static List<Contact> queryAllContact() {
        List<Contact> contactList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Every column read by getColumnIndex in the loop must be listed here. An unlisted one
            // gives index -1, the getter throws, and the catch returns only the contacts built so
            // far.
            cursor = getInstance().sqliteDB().query("contact",
                    new String[]{"id", "uid", "sex", "rename", "nickname"
                            , "face_url", "birthday", "type"},
                    null, null, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Contact contact = new Contact();
                    contact.id = cursor.getInt(cursor.getColumnIndex("id"));
                    contact.uid = cursor.getInt(cursor.getColumnIndex("uid"));
                    contact.sex = cursor.getInt(cursor.getColumnIndex("sex"));
                    contact.rename = cursor.getString(cursor.getColumnIndex("rename"));
                    contact.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    contact.faceUrl = cursor.getString(cursor.getColumnIndex("face_url"));
                    contact.birthday = cursor.getLong(cursor.getColumnIndex("birthday"));
                    contact.type = cursor.getInt(cursor.getColumnIndex("type"));
                    contactList.add(contact);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor)
                cursor.close();
        }
        return contactList;
    }


    /**
     * 查询是否存在
     *
     * @param uid uid
     * @return boolean
     */
    public static boolean queryContactIsExistByUId(int uid) {
        boolean isHave = false;
        int count = 0;
        Cursor cursor = null;
        try {
            StringBuffer sql = new StringBuffer();
            // count(*) always returns one row, so the loop reads only the first value and stops.
            sql.append("SELECT count(*) FROM contact where uid = ?");
            String[] param = new String[]{String.valueOf(uid)};
            cursor = getInstance().sqliteDB().rawQuery(sql.toString(), param);
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                    break;
                }
            }
            // Any positive count, for example 2 from duplicate rows, is reported as existing.
            if (count > 0) isHave = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return isHave;
    }

    /**
     * 根据uid删除联系人
     */
    public static long deleteContactByUid(int uid) {
        long row = -1;
        try {
            // Removes the conversation whose session id is the uid as text, e.g. uid 1024 clears
            // session "1024". The two deletes do not share a transaction, so this one has already
            // happened if the contact delete below throws.
            ConversationSqlManager.deleteConversationBySessionId(String.valueOf(uid));
            // delete returns the number of rows removed, 0 when the uid is absent; -1 is returned
            // only when an exception was caught.
            row = getInstance().sqliteDB().delete("contact", "uid=?", new String[]{String.valueOf(uid)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }


    /**
     * getInstance() creates an instance if none exists, so release always has a target. Nulling
     * the reference makes the next static call construct a fresh manager.
     */
    public static void reset() {
        getInstance().release();
        sInstance = null;
    }
}
