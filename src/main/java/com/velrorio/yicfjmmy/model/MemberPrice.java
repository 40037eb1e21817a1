/*
 * Plain record for one membership price option; price, months and highestMoney are whole numbers.
 */
package com.velrorio.yicfjmmy.model;

public class MemberPrice {
    public int id;
    public String preferential;//优惠
    public int price;
    public int months;//开通月数
    public int highestMoney;//最高金额
    public String paySuccessTips;//支付成功tips
    public long createTime;
}
