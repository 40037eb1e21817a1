package com.velrorio.yicfjmmy.model;

import java.io.Serializable;
import java.util.List;

/**
 * 用户信息. Field names are the JSON keys, so Gson fills them directly. The same class holds the
 * logged-in client user and any other user shown in lists and profiles.
 */
public class User implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public int uid;
    public String sessionId;
    public String phone;
    public boolean isCheckPhone;//手机号是否已验证
    public String nickname;
    public int sex;//0 女, 1 男
    public long birthday;//毫秒
    public String avatarUrl;//OSS key
    public int avatarStatus;//2 头像审核未通过
    public String signature;//个性签名
    public String frontCover;//封面 OSS key

    public String province;
    public String city;
    public String email;
    public String qq;
    public String wechat;
    public String jobs;
    public String emotionStatus;//情感状态
    public String eduLevel;//学历
    public List<String> personalityTag;//个性标签
    public List<String> interestTag;//兴趣标签
    public List<Picture> pictures;//相册

    public boolean isFollow;
    public boolean isOnline;
    public boolean isSameCity;
    public double distance;//米
    public int offsetDirection;//0-7
    public boolean isFreeze;
    public boolean isNewRegister;

    public boolean isMember;
    public long deadline;//会员到期时间
    public int beansCoinNum;//豆币数
    public int freeNum;
    public boolean isMakeMoneyMember;
    public double makeMoneyBalance;
    public double makeMoneyDay;//每天最多可赚
    public double thatDayMoney;//当天已赚
    public double no_member_max_make_money_day;
    public List<PayInfo> payInfos;
    public String WX_PAY_APP_ID;
    public boolean closeWXPay;

    public int UType;
    public int appModel;
    public int channelStatus;
    public int latestVCode;
    public int appUIStyle;//1 或 2
    public int idCardStatus;//0-3
    public int datingUnreadNum;
    public int visitorsUnreadNum;

    public String imAppKey;
    public String imSig;
    public String imTimestamp;
    public String imFilterWords;//逗号分隔
    public int memberMsgRUid;
    public int freeMsgRUId;

    public String getui;
    public String mipush;
    public String xgpush;
    public double latitude;
    public double longitude;
    public String locationAddress;

    public User() {
    }

    /**
     * A shallow copy. Lists are shared until the copy is given new ones.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Compares the values the personal info screen edits, so a copy with no edits equals the
     * client user. null and empty count as the same.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof User)) {
            return false;
        }
        User u = (User) o;
        return uid == u.uid
                && birthday == u.birthday
                && same(nickname, u.nickname)
                && same(avatarUrl, u.avatarUrl)
                && same(email, u.email)
                && same(signature, u.signature)
                && same(qq, u.qq)
                && same(wechat, u.wechat)
                && same(province, u.province)
                && same(city, u.city)
                && same(jobs, u.jobs)
                && same(emotionStatus, u.emotionStatus)
                && same(eduLevel, u.eduLevel)
                && same(personalityTag, u.personalityTag)
                && same(interestTag, u.interestTag);
    }

    @Override
    public int hashCode() {
        return uid;
    }

    private static boolean same(String a, String b) {
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    private static boolean same(List<String> a, List<String> b) {
        if (a == null || a.isEmpty()) {
            return b == null || b.isEmpty();
        }
        return a.equals(b);
    }
}
