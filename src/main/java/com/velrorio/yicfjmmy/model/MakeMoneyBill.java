/*
 * Plain record for one bill line: its type, money as a double, a title and a creation time.
 */
package com.velrorio.yicfjmmy.model;

public class MakeMoneyBill {
    public int billType;
    public double money;
    public String title;
    public long createTime;
    public int id;
}
