// Stand-in for the Getui push SDK (not served by any registry): a push tag.
package com.igexin.sdk;

public class Tag {
    private String mName;

    public Tag() {
    }

    public void setName(String name) {
        mName = name;
    }
}
