/*
 * Plain record for one flower-sending event, joining the flower's name, image and story with a
 * user's nickname and avatar.
 */
package com.velrorio.yicfjmmy.model;

public class FlowerRecord {
    public int id;
    public int uid;
    public String nickname;
    public String flowerName;
    public String flowerImg;
    public String flowerStory;
    public String avatarUrl;
    public long createTime;
}
