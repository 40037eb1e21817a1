/*
 * Plain data holder for a chat user's profile: ID, nickname, sex, avatar URL, birthday and
 * signature, with no behaviour.
 */
package com.velrorio.yicfjmmy.im.model;

/** 
 * 功    能：IM用户信息Model
 */
public class IMUserInfo {
	
	public int uid;
	
	public String nickname;
	
	public int sex;
	
	public String faceUrl;
	
	public long birthday;
	
	public String signature;

}
