/*
 * One place from an AMap around search's pois array, filled field by field by Gson; distance and
 * location stay strings.
 */
package com.velrorio.yicfjmmy.model;

public class AMapPoi {
    public String distance;
    public String name;
    public String type;
    public String location;
    public String pname;
    public String cityname;
    public String typecode;
    public String adname;
    public String address;
    public String id;
}
