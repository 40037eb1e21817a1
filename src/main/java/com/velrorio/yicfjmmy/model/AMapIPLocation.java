/*
 * Gson target for the AMap IP lookup reply; every field, status included, is kept as a string.
 */
package com.velrorio.yicfjmmy.model;

public class AMapIPLocation {

    public String status;
    public String info;
    public String infocode;
    public String province;
    public String city;
    public String adcode;
    public String rectangle;
}
