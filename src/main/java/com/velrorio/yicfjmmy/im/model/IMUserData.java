package com.velrorio.yicfjmmy.im.model;

import java.util.Map;

/** 
 * 功    能：IM用户数据Model
 */
public class IMUserData {
	
	/** 应用Code */
	public String appCode;
	
	/** 版本号 */
	public int vcode;
	
	/** 接收人ID */
	public int toUid;
	
	/** 消息类型 */
	public String msgType;
	
	/** 用户数据 */
	public IMUserInfo userInfo;
	
	/** 图片消息信息 */
	public Map<String, String> imageInfo;
	
	/** 语音消息信息 */
	public Map<String, String> voiceIndo;
	
	/** 经度 */
	public double longitude;
	
	/** 纬度 */
	public double latitude;
	
}
