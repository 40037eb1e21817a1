/*
 * Caches one location record per user in the "nearby_location" table through a lazily created
 * singleton. Writes use replace, which inserts the row or overwrites one that conflicts on a
 * unique key. Reads return the first row for a uid, or null.
 */
package com.velrorio.yicfjmmy.db.manager;

import android.database.Cursor;

import com.velrorio.yicfjmmy.db.AbstractSQLManager;
import com.velrorio.yicfjmmy.im.model.NearbyLocation;

/**
 * 附近位置缓存
 */
public class NearbyLocationSqlManager extends AbstractSQLManager {

	private static NearbyLocationSqlManager sInstance;

	private static NearbyLocationSqlManager getInstance() {
		if (sInstance == null) {
			sInstance = new NearbyLocationSqlManager();
		}
		return sInstance;

	}

	/**
	 * Returns -1 for a null location or on an exception; otherwise it returns the row id that
	 * replace reports.
	 */
	public static long insertNearbyLocation(NearbyLocation location) {
		long id = -1;
		try {
			if (location != null) {
				id = getInstance().sqliteDB().replace("nearby_location", null, location.buildContentValues());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Returns null when no row matches the uid or the query fails. Only the first matching row is
	 * read.
	 */
	public static NearbyLocation queryByUid(int uid) {
		NearbyLocation location = null;
		Cursor cursor = null;
		try {
			String whereClause = "uid=?";
			cursor = getInstance().sqliteDB().query("nearby_location", null, whereClause,
					new String[] { String.valueOf(uid) }, null, null, null);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				location = new NearbyLocation();
				location.uid = cursor.getInt(cursor.getColumnIndex("uid"));
				location.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
				location.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
				location.address = cursor.getString(cursor.getColumnIndex("address"));
				location.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
				location.province = cursor.getString(cursor.getColumnIndex("province"));
				location.city = cursor.getString(cursor.getColumnIndex("city"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return location;
	}
}
