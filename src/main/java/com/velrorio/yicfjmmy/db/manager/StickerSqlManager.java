/*
 * Writes stickers to the sticker table in one transaction and reads a pack's stickers back ordered
 * by id, using a lazily created shared instance and its sqliteDB(). insertStickers is reached from
 * StickerPacksSqlManager.insertStickerPack for each pack's sticker list.
 */
package com.velrorio.yicfjmmy.db.manager;

import android.database.Cursor;

import com.velrorio.yicfjmmy.db.AbstractSQLManager;
import com.velrorio.yicfjmmy.model.Sticker;

import java.util.ArrayList;
import java.util.List;

public class StickerSqlManager extends AbstractSQLManager {
     
    private static StickerSqlManager sInstance;
     
    public StickerSqlManager() {
 
    }
 
    private static StickerSqlManager getInstance() {
        if (null == sInstance) {
            sInstance = new StickerSqlManager();
        }
         
        return sInstance;
    }
     
    /**
     * Returns null for a null or empty list, otherwise the ids of the rows written; failed inserts
     * (-1) are left out, so two failures among ten stickers give eight ids.
     */
    public static List<Long> insertStickers(List<Sticker> stickers) {
        List<Long> rows = null;
         
        if (null != stickers && 0 != stickers.size()) {
            try {
                // The loop runs inside one transaction; an exception before
                // setTransactionSuccessful makes endTransaction roll back every sticker written by
                // this call.
                getInstance().sqliteDB().beginTransaction();
                rows = new ArrayList<Long>();
                long row = -1;
                 
                for (Sticker sticker : stickers) {
                    row = insertSticker(sticker);
                     
                    if (-1 != row) {
                        rows.add(row);
                    }
                }
                 
                getInstance().sqliteDB().setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                getInstance().sqliteDB().endTransaction();
            }
        }
         
        return rows;
    }
     
    /**
     * Upserts one sticker with replace; returns -1 for null input, for a failed replace, or when
     * the write throws.
     */
    private static long insertSticker(Sticker sticker) {
        long row = -1;
         
        if (null != sticker) {
            try {
                row = getInstance().sqliteDB().replace("sticker", null, sticker.buildContentValues());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
         
        return row;
    }
     
    /**
     * Selects the rows whose pack_id equals the argument, sorted by id ascending, and copies each
     * into a Sticker. Returns null when the pack has no stickers or the query fails, so callers
     * must handle null rather than an empty list.
     */
    public static List<Sticker> queryStickersByPackId(int stickerPackId) {
        List<Sticker> stickers = null;
         
        Cursor cursor = null;
        try {
            String[] columns = {
            	"id", "pack_id", "uri", "animated_uri", "preview_uri"
            };
            cursor = getInstance().sqliteDB().query(
            		"sticker", columns, "pack_id=?", new String[] {String.valueOf(stickerPackId)}, null, null, "id asc ");
             
            if (null != cursor && cursor.getCount() > 0) {
                stickers = new ArrayList<Sticker>();
                Sticker sticker = null;
                while (cursor.moveToNext()) {
                    sticker = new Sticker();
                     
                    sticker.id = cursor.getInt(cursor.getColumnIndex("id"));
                    sticker.packId = cursor.getInt(cursor.getColumnIndex("pack_id"));
                    sticker.uri = cursor.getString(cursor.getColumnIndex("uri"));
                    sticker.animatedUri = cursor.getString(cursor.getColumnIndex("animated_uri"));
                    sticker.previewUri = cursor.getString(cursor.getColumnIndex("preview_uri"));
                     
                    stickers.add(sticker);
                }
            }
        } catch (Exception e) {
            stickers = null;
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
         
        return stickers;
    }
     
    /**
     * Releases the shared instance and drops it, so the next static call creates a fresh one.
     */
    public static void reset() {
        getInstance().release();
        sInstance = null;
    }
}
