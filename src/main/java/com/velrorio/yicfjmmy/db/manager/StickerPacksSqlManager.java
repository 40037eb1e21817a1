/*
 * Stores sticker packs in the sticker_packs table and reads them back through static methods that
 * share one lazily created instance and its sqliteDB(). Writing a pack also passes its
 * stickersModels list to StickerSqlManager.insertStickers, so a pack's row and its stickers are
 * written together. Queries return null rather than an empty list when nothing is found, and
 * reset() drops the shared instance so the next call builds a new one.
 */
package com.velrorio.yicfjmmy.db.manager;

import android.database.Cursor;

import com.velrorio.yicfjmmy.db.AbstractSQLManager;
import com.velrorio.yicfjmmy.model.StickerPacks;

import java.util.ArrayList;
import java.util.List;

public class StickerPacksSqlManager extends AbstractSQLManager {
     
    private static StickerPacksSqlManager sInstance;
     
    public StickerPacksSqlManager() {}
 
    /**
     * Builds the instance on the first call and returns that same one until reset() clears it.
     */
    private static StickerPacksSqlManager getInstance() {
        if (null == sInstance) {
            sInstance = new StickerPacksSqlManager();
        }
         
        return sInstance;
    }
     
    /**
     * Returns null for a null or empty list; otherwise it returns the row ids that
     * insertStickerPack reported, without the -1 failures, so three packs where one fails give two
     * ids.
     */
    public static List<Long> insertStickerPacks(List<StickerPacks> packs) {
        List<Long> rows = null;
         
        if (null != packs && 0 != packs.size()) {
            try {
                // All pack writes share one transaction; if anything throws before
                // setTransactionSuccessful, endTransaction rolls the batch back, yet the ids
                // collected so far are still returned.
                getInstance().sqliteDB().beginTransaction();
                rows = new ArrayList<Long>();
                long row = -1;
                
                for (StickerPacks pack : packs) {
                    row = insertStickerPack(pack);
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
     * Upserts one pack with replace, so a row with the same key is replaced rather than
     * duplicated, then writes its stickers; returns the row id, or -1 for a null pack, a failed
     * replace or any exception.
     */
    public static long insertStickerPack(StickerPacks sp) {
        long row = -1;
         
        if (null != sp) {
            try {
                row = getInstance().sqliteDB().replace("sticker_packs", null, sp.buildContentValues());
                // Stickers are written after the pack row, so an exception here turns the result
                // into -1 although the pack row was already written.
                StickerSqlManager.insertStickers(sp.stickersModels);
            } catch (Exception e) {
                e.printStackTrace();
                row = -1;
            }
        }
         
        return row;
    }
     
    /**
     * Reads every pack row and maps the stored integer flags to booleans, where any value above 0
     * is true; returns null when the table is empty or the read fails.
     */
    public static List<StickerPacks> queryStickerPacks() {
        List<StickerPacks> ls = null;
         
        Cursor cursor = null;
        try {
            String[] columns = {
                "id", "name", "artist", "description", "thumbnail",
                "preview_uri", "tab_icon_uri", "price", "is_featured",
                "copyrights", "is_default", "is_member", "updated_time",
                "sticker_id_list"
            };
             
            cursor = getInstance().sqliteDB().query("sticker_packs", columns, null, null, null, null, null);
             
            if (null != cursor && cursor.getCount() > 0) {
                ls = new ArrayList<StickerPacks>();
                StickerPacks sp = null;
                 
                while (cursor.moveToNext()) {
                    sp = new StickerPacks();
                     
                    sp.id = cursor.getInt(cursor.getColumnIndex("id"));
                    sp.name = cursor.getString(cursor.getColumnIndex("name"));
                    sp.artist = cursor.getString(cursor.getColumnIndex("artist"));
                    sp.description = cursor.getString(cursor.getColumnIndex("description"));
                    sp.previewUri = cursor.getString(cursor.getColumnIndex("preview_uri"));
                    sp.thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
                    sp.tabIconUri = cursor.getString(cursor.getColumnIndex("tab_icon_uri"));
                    sp.price = cursor.getDouble(cursor.getColumnIndex("price"));
                    sp.isFeatured = cursor.getInt(cursor.getColumnIndex("is_featured")) > 0 ? true : false;
                    sp.copyrights = cursor.getString(cursor.getColumnIndex("copyrights"));
                    sp.isDefault = cursor.getInt(cursor.getColumnIndex("is_default")) > 0 ? true : false;
                    sp.isMember = cursor.getInt(cursor.getColumnIndex("is_member")) > 0 ? true : false;
                    sp.updatedTime = cursor.getLong(cursor.getColumnIndex("updated_time"));
                    sp.stickerIdList = cursor.getString(cursor.getColumnIndex("sticker_id_list"));
                     
                    ls.add(sp);
                }
            }
        } catch (Exception e) {
            ls = null;
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
         
        return ls;
    }
    
    /**
     * count(*) always yields one row, so the result is true only when that count is above 0; any
     * exception gives false, the same as a missing pack.
     */
    public static boolean findStickerPacksIsExist(int StickerPacksId) {
        boolean flag = false;
		Cursor cursor = null;
		try {
			String sql = "select count(*) from sticker_packs where id = " + StickerPacksId;
			cursor = getInstance().sqliteDB().rawQuery(sql, null);
			if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
				if (cursor.getInt(0) > 0) {
					flag = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
		return flag;
	}

	/**
	 * Returns the number of rows removed, 0 when no pack has that id, or -1 if the delete throws;
	 * only sticker_packs is touched.
	 */
	public static long deleteStickerPackById(int id) {
		long row = -1;
		try {
			row = getInstance().sqliteDB().delete("sticker_packs", "id = ?", new String[] { String.valueOf(id) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return row;
	}
     
    /**
     * Releases the shared instance and clears the field, so the next static call creates a fresh
     * one.
     */
    public static void reset() {
        getInstance().release();
        sInstance = null;
    }
}
