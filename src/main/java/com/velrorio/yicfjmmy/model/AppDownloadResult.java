/*
 * Plain result holder with a status code and two money amounts kept as doubles.
 */
package com.velrorio.yicfjmmy.model;

public class AppDownloadResult {
    public double thatDayMoney;
    public double makeMoneyBalance;
    public int code;
}
