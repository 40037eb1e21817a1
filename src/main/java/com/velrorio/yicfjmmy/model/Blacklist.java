/*
 * Plain record for one blacklist entry, holding the other user's profile summary and blackTime.
 */
package com.velrorio.yicfjmmy.model;

public class Blacklist {
    public int id;
    public int uid;
    public int sex;
    public long birthday;
    public String nickname;
    public String avatarUrl;
    public long blackTime;
}
