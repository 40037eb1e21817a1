/*
 * Holds one chat whitelist entry, a user ID and its creation time, and turns it into ContentValues
 * keyed uid and create_time for a database row.
 */
package com.velrorio.yicfjmmy.im.model;

import android.content.ContentValues;

/** 
 * 功    能：聊天白名单Model
 */
public class ChatWhiteList {
	
	/** 用户ID */
	public int uid;
	    
	/** 创建时间 */
	public long createTime;
	
	public ContentValues buildContentValues(){
		ContentValues values = new ContentValues();
    	values.put("uid", uid);
    	values.put("create_time", createTime);
    	return values;
	}

}
