/*
 * Plain record that ties a resource id to an emoji's name and code.
 */
package com.velrorio.yicfjmmy.model;

public class Emoji {
    public int reId;
    public String emojiName;
    public String emojiCode;
}
