/*
 * Plain record for one visitor: a profile summary, visitorsTime and city.
 */
package com.velrorio.yicfjmmy.model;

public class Visitors {
    public int id;
    public int uid;
    public String avatarUrl;
    public String nickname;
    public int sex;
    public long birthday;
    public String signature;
    public long visitorsTime;
    public String city;
}
