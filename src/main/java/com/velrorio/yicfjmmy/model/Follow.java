/*
 * Plain record for one followed user; followTime is a string, while lastLoginTime and birthday are
 * longs.
 */
package com.velrorio.yicfjmmy.model;

public class Follow {
    public int id;
    public int uid;
    public String avatarUrl;
    public String nickname;
    public int sex;
    public long birthday;
    public String signature;
    public long lastLoginTime;
    public String followTime;
}
