package com.velrorio.yicfjmmy.model;

import java.io.Serializable;

/**
 * Serializable record for one dating application: the fields AddDatingApplyRequest posts (message,
 * project, time, length, address, coordinates), plus a status, a creation time and the poster's
 * profile summary.
 */
public class DatingApply implements Serializable {
    public int id;
    public int uid;
    public String leaveMessage;
    public String project;
    public long datingTime;
    public String address;
    public double longitude;
    public double latitude;
    public int datingStatus;
    public long createTime;
    public String avatarUrl;
    public String nickname;
    public int sex;
    public int timeLength;
}
