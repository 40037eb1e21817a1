/*
 * Plain record for an order's state: order number, two membership flags, member id and deadline.
 */
package com.velrorio.yicfjmmy.model;

public class MemberPayStatus {
    public String orderSn;
    public boolean isMember;
    public boolean isMakeMoneyMember;
    public int memberId;
    public long deadline;
    public int orderStatus;
}
