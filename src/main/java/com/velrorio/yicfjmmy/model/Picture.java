/*
 * Serializable record for one picture: uploader, path, width, height, size, city and creation
 * time, with serialVersionUID pinned to 1L.
 */
package com.velrorio.yicfjmmy.model;

import java.io.Serializable;

public class Picture implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int uid;
    public String avatarUrl;
    public String nickname;
    public String path;
    public long createTime;
    public String form;
    public int width;
    public int height;
    public int size;
    public String city;
}
