/*
 * Plain record with a dating's type, message, project and two long time values.
 */
package com.velrorio.yicfjmmy.model;

public class LocateDatingResult {
    public long createTime;
    public String type;
    public String leaveMessage;
    public String project;
    public long datingTime;
}
