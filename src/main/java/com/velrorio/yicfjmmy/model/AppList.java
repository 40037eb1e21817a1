/*
 * Plain record for one listed app, with its download link, package name and points value.
 */
package com.velrorio.yicfjmmy.model;

public class AppList {
    public String iconUrl;
    public String appName;
    public String downloadUrl;
    public double points;
    public String slogan;
    public String packageName;
    public String appSize;
    public Integer id;
}
