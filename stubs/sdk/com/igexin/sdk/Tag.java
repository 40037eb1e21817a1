// Stand-in for the Getui push SDK (not served by any registry): a push tag.
package com.igexin.sdk;

public class Tag {
    public void setName(String name) {
    }
}
