/*
 * Stores and reads whitelisted user ids in the "chat_white_list" table. It goes through a lazily
 * created singleton whose sqliteDB() connection comes from AbstractSQLManager. The batch insert
 * runs repeated single-row inserts inside one transaction, so their rows commit together. The
 * public methods catch and print exceptions, returning an empty list, -1 or false instead of
 * throwing.
 */
package com.velrorio.yicfjmmy.db.manager;

import android.database.Cursor;

import com.velrorio.yicfjmmy.db.AbstractSQLManager;
import com.velrorio.yicfjmmy.im.model.ChatWhiteList;

import java.util.ArrayList;
import java.util.List;

/**
 * 白名单
 */

public class ChatWhiteListSqlManager extends AbstractSQLManager {

    /**
     * Built on first use by getInstance and shared by every static method here, which are the only
     * way this class is used.
     */
    private static ChatWhiteListSqlManager sInstance;

    private static ChatWhiteListSqlManager getInstance() {
        if (sInstance == null) {
            sInstance = new ChatWhiteListSqlManager();
        }
        return sInstance;
    }


    /**
     * 批量添加
     */
    public static List<Long> insertChatWhiteLists(List<Integer> uids) {
        ArrayList<Long> rowIds = new ArrayList<>();
        try {
            getInstance().sqliteDB().beginTransaction();
            for (int i = 0; i < uids.size(); i++) {
                ChatWhiteList chatWhiteList = new ChatWhiteList();
                chatWhiteList.uid = uids.get(i);
                // Each row takes its own timestamp, so rows in one batch can differ by a few
                // milliseconds.
                chatWhiteList.createTime = System.currentTimeMillis();
                long rowId = insertChatWhiteList(chatWhiteList);
                // insertChatWhiteList catches its own errors and returns -1, so a row that fails
                // is left out of the returned ids while the loop continues.
                if(rowId !=-1){
                    rowIds.add(rowId);
                }


            }
            // Without this call, endTransaction in the finally block rolls back every row inserted
            // by the loop; an exception escaping the loop (for example a null uids list) skips it.
            getInstance().sqliteDB().setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getInstance().sqliteDB().endTransaction();
        }
        return rowIds;

    }

    /**
     * 添加
     */
    public static long insertChatWhiteList(ChatWhiteList chatWhiteList) {
        long rowId = -1;
        if (chatWhiteList != null) {
            try {
                // replace uses SQLite's INSERT OR REPLACE, so a row conflicting on a unique
                // constraint is overwritten rather than rejected.
                rowId = getInstance().sqliteDB().replace("chat_white_list", null, chatWhiteList.buildContentValues());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rowId;
    }

    /**
     * 获取全部uid
     */
    public static List<Integer> queryAll() {
        List<Integer> chatWhiteList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getInstance().sqliteDB().query("chat_white_list", new String[]{"uid"},
                    null, null, null, null, null);
            // An empty table or a failed query gives an empty list, never null.
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int uid = cursor.getInt(cursor.getColumnIndex("uid"));
                    chatWhiteList.add(uid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor)
                cursor.close();
        }
        return chatWhiteList;
    }


    /**
     * 查询是否存在
     *
     * @param uid uid
     * @return boolean
     */
    public static boolean queryIsExistByUId(int uid) {
        boolean isHave = false;
        int count = 0;
        Cursor cursor = null;
        try {
            StringBuffer sql = new StringBuffer();
            // count(*) always yields exactly one row, so the loop below reads only that row and
            // breaks; any count above zero means the uid is present.
            sql.append("SELECT count(*) FROM chat_white_list where uid = ?");
            String[] param = new String[]{String.valueOf(uid)};
            cursor = getInstance().sqliteDB().rawQuery(sql.toString(), param);
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                    break;
                }
            }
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
}
