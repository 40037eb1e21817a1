/*
 * Profile fields a user submits: personality and interest tags are string lists, birthday is a
 * long, and every other field is a string.
 */
package com.velrorio.yicfjmmy.model;

import java.util.List;

public class SubmitUserInfoModel {
    public String nickname;
    public String avatarUrl;
    public String emotionStatus;
    public String eduLevel;
    public List<String> personalityTags;
    public List<String> interestTags;
    public String email;
    public String qq;
    public String wechat;
    public String jobs;
    public long birthday;
    public String signature;
    public String province;
    public String city;
}
