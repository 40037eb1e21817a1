package com.velrorio.yicfjmmy.db;

import android.database.sqlite.SQLiteDatabase;

import com.velrorio.yicfjmmy.manager.AppManager;

/**
 * 数据库管理基类. Every manager shares one open database, because transactions span managers
 * (messages write conversations and contacts, sticker packs write stickers). The file belongs to
 * the logged-in user, so release() closes it and the next sqliteDB() opens the current user's.
 */
public abstract class AbstractSQLManager {

    /**
     * 数据库版本
     */
    public static final int VERSION = 1;

    private static DatabaseHelper sDatabaseHelper;
    private static SQLiteDatabase sSqliteDB;

    public AbstractSQLManager() {
    }

    /**
     * Opens the shared database on first use.
     */
    protected SQLiteDatabase sqliteDB() {
        synchronized (AbstractSQLManager.class) {
            if (sSqliteDB == null || !sSqliteDB.isOpen()) {
                sDatabaseHelper = new DatabaseHelper(AppManager.getContext(), this, VERSION);
                sSqliteDB = sDatabaseHelper.getWritableDatabase();
            }
            return sSqliteDB;
        }
    }

    /**
     * Closes the shared database. Calling it again does nothing.
     */
    public void release() {
        synchronized (AbstractSQLManager.class) {
            if (sDatabaseHelper != null) {
                sDatabaseHelper.close();
            }
            sDatabaseHelper = null;
            sSqliteDB = null;
        }
    }
}
