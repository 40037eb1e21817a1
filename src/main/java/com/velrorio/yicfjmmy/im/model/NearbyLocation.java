/*
 * Holds one saved location of a user, with coordinates, address, province, city and a creation
 * time, and turns it into ContentValues for a database row.
 */
package com.velrorio.yicfjmmy.im.model;

import android.content.ContentValues;

/** 
 * 功    能：附近位置Model
 */
public class NearbyLocation {

	/** 用户ID */
	public int uid;
	
	/** 纬度 */
	public double latitude;
	
	/** 经度 */
	public double longitude;
	
	/** 地址 */
	public String address;
	
	/** 创建时间 */
	public long createTime;

    /**
     * 省
     */
    public String province;

    /**
     * 市
     */
    public String city;
	
	/**
	 * Puts all seven fields under snake_case column names, so createTime lands in create_time;
	 * latitude and longitude are stored as doubles.
	 */
	public ContentValues buildContentValues(){
		ContentValues values = new ContentValues();
    	values.put("uid", uid);
    	values.put("latitude", latitude);
    	values.put("longitude", longitude);
    	values.put("address", address);
    	values.put("create_time", createTime);
        values.put("province", province);
        values.put("city", city);
    	return values;
	}
	
}
