/*
 * Creates and opens a per-user SQLite database holding chat messages, conversations, contacts,
 * sticker packs, stickers, nearby locations and a chat white list. The short constructor builds
 * the file name from the logged-in user's id plus a package-based name, so each user opens a
 * separate file. On first creation onCreate runs createTables, which makes every table before any
 * trigger because the triggers name those tables. The triggers keep each conversation's
 * latest-message summary and its unread and message counts in step with the message table, and
 * cascade deletes from conversations to messages and from sticker packs to stickers.
 */
package com.velrorio.yicfjmmy.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrorio.yicfjmmy.db.column.ConversationColumn;
import com.velrorio.yicfjmmy.db.column.IMessageColumn;
import com.velrorio.yicfjmmy.db.column.StickerPacksColumn;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Base file name, set once when the class loads: the app package name followed by ".db".
     */
    public final static String DATABASE_NAME;

    static {
        DATABASE_NAME = AppManager.getPackageName() + ".db";
    }

    /**
     * im message
     */
    public static final String TABLES_NAME_IM_MESSAGE = "message";

    /**
     * conversation
     */
    public static final String TABLES_NAME_CONVERSATION = "conversation";

    /**
     * contact
     */
    public static final String TABLE_NAME_CONTACT = "contact";

    /**
     * StickerPacks
     */
    public static final String TABLE_NAME_STICKER_PACKS = "sticker_packs";

    /**
     * Sticker
     */
    public static final String TABLE_NAME_STICKER = "sticker";
    /**
     * NearbyLocation Personnel Location Info
     */
    public static final String TABLE_NEARBY_LOCATION = "nearby_location";

    /**
     * Chat white list
     */
    public static final String TABLE_CHAT_WHITE_LIST = "chat_white_list";

    /**
     * Prefixes the login user id to DATABASE_NAME, so user id 42 opens "42" followed by the
     * package name and ".db". It passes a null factory, so the default cursor is used.
     */
    public DatabaseHelper(Context context, AbstractSQLManager dbManager, int version) {
        this(context, dbManager, (PreferencesUtils.getLoginUserId(AppManager.getContext()) + DATABASE_NAME), null, version);
    }

    public DatabaseHelper(Context context, AbstractSQLManager dbManager, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // Only context, name, factory and version reach the platform helper, which opens or
        // creates the file on first access and calls onCreate or onUpgrade as the stored version
        // requires.
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is new; the whole schema comes from createTables.
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // step through each version from old to new; no migrations yet
        for (int version = oldVersion + 1; version <= newVersion; version++) {
        }
    }

    /**
     * create tables
     *
     * @param db sqlite db resource
     */
    private void createTables(SQLiteDatabase db) {
        // Tables come first because the trigger statements run last and refer to the message,
        // conversation, sticker_packs and sticker tables; no foreign keys are declared, so the
        // order among the tables does not matter.
        createTableForIMessage(db);
        createTableForConversation(db);
        createTableForContact(db);
        createTableForStickerPacks(db);
        createTableForSticker(db);
        createNearbyLocation(db);
        createChatWhiteList(db);
        createTriggerForIMessage(db);
    }

    /**
     * create NearbyLocation
     *
     * @param db sqlite db resource
     */
    private void createNearbyLocation(SQLiteDatabase db) {
        // uid is INTEGER PRIMARY KEY, so it aliases the rowid and each user id has at most one
        // row.
        String createNearbyLocationSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NEARBY_LOCATION + " "
                + "(uid INTEGER PRIMARY KEY,"
                + "latitude DOUBLE,"
                + "longitude DOUBLE,"
                + "address TEXT,"
                + "create_time INTEGER,"
                + "province TEXT,"
                + "city TEXT"
                + ")";
        db.execSQL(createNearbyLocationSQL);
    }

    /**
     * create ChatWhiteList
     *
     * @param db sqlite db resource
     */
    private void createChatWhiteList(SQLiteDatabase db) {
        // Same key rule as nearby_location: one row per uid.
        String createChatWhiteListSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_CHAT_WHITE_LIST + " "
                + "(uid INTEGER PRIMARY KEY,"
                + "create_time INTEGER"
                + ")";
        db.execSQL(createChatWhiteListSQL);
    }

    /**
     * create im_message's trigger
     *
     * @param db sqlite db resource
     */
    private void createTriggerForIMessage(SQLiteDatabase db) {

        // The four statements run in order inside one try; if any fails, the exception is only
        // printed and the triggers after it are not created, while the tables already made remain.
        try {
            //When deleting conversations, delete chat records
            String deleteReocordInConversation = "CREATE  TRIGGER " + "conversation_delete_trigger"
                    + " AFTER DELETE ON " + TABLES_NAME_CONVERSATION
                    + " BEGIN " + "DELETE FROM " + TABLES_NAME_IM_MESSAGE
                    + " WHERE conversation_id = old.id; END;";
            // Deleting a conversation row removes every message with that conversation_id. The
            // message table has no delete trigger, so removing messages directly never recounts a
            // conversation.
            db.execSQL(deleteReocordInConversation);

            // Update session information after receiving new messages
            String insertConversationOnUpdate = "CREATE TRIGGER IF NOT EXISTS "
                    + "im_insert_conversation_on_update_trigger"
                    + " AFTER INSERT ON "
                    + TABLES_NAME_IM_MESSAGE
                    + " BEGIN "
                    + "UPDATE "
                    + TABLES_NAME_CONVERSATION
                    + " SET content=new."
                    + IMessageColumn.CONTENT
                    + ","
                    + ConversationColumn.CREATE_TIME
                    + "=new."
                    + IMessageColumn.SERVER_TIME
                    + ","
                    + ConversationColumn.MESSAGE_TYPE
                    + "=new."
                    + IMessageColumn.MSG_TYPE
                    + ","
                    + ConversationColumn.CONTACT_ID
                    + "=new."
                    + IMessageColumn.SENDER
                    + ","
                    + ConversationColumn.MSG_STATUS
                    + "=new."
                    + IMessageColumn.STATUS
                    + ","
                    + IMessageColumn.IS_LOCKING
                    + "=new."
                    + IMessageColumn.IS_LOCKING
                    + " WHERE "
                    + "conversation.id=new."
                    + IMessageColumn.CONVERSATION_ID
                    + ";"
                    + " UPDATE "
                    + TABLES_NAME_CONVERSATION
                    + " SET "
                    + ConversationColumn.UNREAD_COUNT
                    + "=(SELECT COUNT(*) FROM "
                    + TABLES_NAME_IM_MESSAGE
                    + " WHERE "
                    + IMessageColumn.IS_READ
                    + "=0 "
                    + "AND "
                    + IMessageColumn.CONVERSATION_ID
                    + "=new."
                    + IMessageColumn.CONVERSATION_ID
                    + ") WHERE conversation.id=new."
                    + IMessageColumn.CONVERSATION_ID
                    + ";"
                    + "UPDATE "
                    + TABLES_NAME_CONVERSATION
                    + " SET "
                    + ConversationColumn.MSG_COUNT
                    + "=(SELECT COUNT(*) FROM "
                    + TABLES_NAME_IM_MESSAGE
                    + " WHERE " + IMessageColumn.CONVERSATION_ID
                    + "=new." + IMessageColumn.CONVERSATION_ID
                    + " ) WHERE conversation.id=new."
                    + IMessageColumn.CONVERSATION_ID
                    + ";" + " END;";
            // After each message insert, the conversation whose id equals the message's
            // conversation_id takes that message's content, server time, type, sender, status and
            // locking flag as its summary. Both counts are then recomputed from the message table
            // rather than incremented. For example, a conversation with 4 messages, 1 of them
            // unread, gets unread_count 2 and msg_count 5 after an unread message is inserted. If
            // no conversation has that id, the updates change nothing.
            db.execSQL(insertConversationOnUpdate);

            //After the read flag of a message changes, update the unread count of its conversation
            String unreadMsgUpdate = "CREATE TRIGGER IF NOT EXISTS "
                    + "unread_msg_update_trigger" + " AFTER UPDATE OF "
                    + IMessageColumn.IS_READ + " ON "
                    + TABLES_NAME_IM_MESSAGE + " BEGIN "
                    + " UPDATE "
                    + TABLES_NAME_CONVERSATION
                    + " SET "
                    + ConversationColumn.UNREAD_COUNT
                    + "=(SELECT COUNT(*) FROM "
                    + TABLES_NAME_IM_MESSAGE
                    + " WHERE "
                    + IMessageColumn.IS_READ
                    + "=0 "
                    + "AND "
                    + IMessageColumn.CONVERSATION_ID
                    + "=old."
                    + IMessageColumn.CONVERSATION_ID
                    + ") WHERE conversation.id=old."
                    + IMessageColumn.CONVERSATION_ID + ";"
                    + " END;";
            // Fires on any update whose SET list names is_read and recounts the rows with
            // is_read=0 for the message's old conversation_id, so marking messages read lowers
            // unread_count to match.
            db.execSQL(unreadMsgUpdate);

            //When deleting sticker packs, delete the stickers belonging to them
            String deleteReocordInStickerPacks = "CREATE  TRIGGER " + "sticker_packs_delete_trigger"
                    + " AFTER DELETE ON " + TABLE_NAME_STICKER_PACKS
                    + " BEGIN " + "DELETE FROM " + TABLE_NAME_STICKER
                    + " WHERE pack_id = old." + StickerPacksColumn.ID + "; END;";
            // Deleting a sticker pack removes every sticker whose pack_id equals the pack's id.
            db.execSQL(deleteReocordInStickerPacks);

        } catch (Exception e) {
            // The error is swallowed here, so onCreate still returns normally and the helper
            // records the new version even when a trigger is missing.
            e.printStackTrace();
        }
    }

    /**
     * create sql im_message's table
     *
     * @param db sqlite db resource
     */
    private void createTableForIMessage(SQLiteDatabase db) {
        // msgid is unique with ON CONFLICT ABORT, so an insert that repeats a msgid fails and the
        // insert trigger does not run for it. These column names must match IMessageColumn, which
        // the triggers use.
        String createMessageTabelSQL = "CREATE TABLE IF NOT EXISTS "
                + TABLES_NAME_IM_MESSAGE + " "
                + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "msgid TEXT UNIQUE ON CONFLICT ABORT,"
                + "conversation_id INTEGER, "
                + "msg_type INTEGER DEFAULT 0,"
                + "create_time INTEGER,"
                + "server_time INTEGER,"
                + "content TEXT,"
                + "status INTEGER DEFAULT 0,"
                + "is_send BLOB,"
                + "sender TEXT,"
                + "is_read BLOB,"
                + "file_url TEXT,"
                + "local_path TEXT,"
                + "duration INTEGER DEFAULT 0,"
                + "box_type INTEGER DEFAULT 0,"
                + "latitude DOUBLE,"
                + "address TEXT,"
                + "longitude DOUBLE,"
                + "img_w INTEGER,"
                + "img_h INTEGER,"
                + "file_size INTEGER,"
                + "file_name TEXT,"
                + "is_gif BLOB,"
                + "voice_read BLOB,"
                + "sticker_id INTEGER,"
                + "sticker_pack_id INTEGER,"
                + "sticker_uri TEXT,"
                + "sticker_animated_uri TEXT,"
                + "sticker_preview_uri TEXT,"
                + "voice_call_status INTEGER,"
                + "voice_call_duration TEXT,"
                + "is_locking BLOB DEFAULT FALSE,"
                + "dating_project TEXT,"
                + "dating_time INTEGER,"
                + "dating_id INTEGER" + ")";
        db.execSQL(createMessageTabelSQL);
    }

    /**
     * create conversation sql  table
     *
     * @param db sqlite db resource
     */
    private void createTableForConversation(SQLiteDatabase db) {
        // unread_count has no default, so it stays NULL until the first message insert for that
        // conversation runs the trigger; msg_count starts at 0.
        String createConversationTabelSQL = "CREATE TABLE IF NOT EXISTS "
                + TABLES_NAME_CONVERSATION + " (" + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "session_id TEXT,"
                + "content TEXT,"
                + "contact_id INTEGER,"
                + "unread_count INTEGER,"
                + "msg_status INTEGER DEFAULT 0,"
                + "create_time INTEGER,"
                + "msg_type INTEGER DEFAULT 0,"
                + "msg_count INTEGER DEFAULT 0,"
                + "box_type INTEGER DEFAULT 0,"
                + "is_locking BLOB DEFAULT FALSE" + ")";
        db.execSQL(createConversationTabelSQL);
    }

    /**
     * create contact table
     *
     * @param db sqlite db resource
     */
    private void createTableForContact(SQLiteDatabase db) {
        // uid is unique with ON CONFLICT ABORT, so a second contact with the same uid is rejected,
        // while id is generated.
        String createTabelSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_CONTACT + " " + "(id INTEGER PRIMARY KEY AUTOINCREMENT," + "uid TEXT UNIQUE ON CONFLICT ABORT," + "sex INTEGER," + "rename TEXT," + "nickname TEXT," + "face_url TEXT," + "birthday INTEGER," + "type INTEGER" + ")";
        db.execSQL(createTabelSQL);
    }

    /**
     * create sticker packs  table
     *
     * @param db sqlite db resource
     */
    private void createTableForStickerPacks(SQLiteDatabase db) {
        // id is unique but not a primary key, so SQLite still keeps a separate rowid. The delete
        // trigger matches stickers against this id.
        String createTableSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_STICKER_PACKS + " "
                + "(id INTEGER UNIQUE ON CONFLICT ABORT,"
                + "name TEXT,"
                + "artist TEXT,"
                + "description TEXT,"
                + "thumbnail TEXT,"
                + "preview_uri TEXT,"
                + "tab_icon_uri TEXT,"
                + "price INTEGER,"
                + "is_featured BLOB,"
                + "copyrights TEXT,"
                + "is_default BLOB,"
                + "is_member BLOB,"
                + "updated_time INTEGER,"
                + "sticker_id_list TEXT"
                + ")";
        db.execSQL(createTableSQL);
    }

    /**
     * create sticker  table
     *
     * @param db sqlite db resource
     */
    private void createTableForSticker(SQLiteDatabase db) {
        // pack_id ties each sticker to a pack for the cascade delete, and each sticker id is
        // unique.
        String createTableSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_STICKER + "(" + "id INTEGER UNIQUE ON CONFLICT ABORT," + "pack_id INTEGER," + "uri TEXT," + "animated_uri TEXT," + "preview_uri TEXT" + ")";
        db.execSQL(createTableSQL);
    }
}
