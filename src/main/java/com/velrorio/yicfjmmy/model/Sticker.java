/*
 * One sticker within a pack, able to turn itself into a ContentValues row.
 */
package com.velrorio.yicfjmmy.model;

import android.content.ContentValues;

public class Sticker {
    public int id;
    public int packId;
    public String uri;
    public String animatedUri;
    public String previewUri;

    /**
     * Maps each field to a snake_case column, so packId becomes pack_id; a null uri is stored as a
     * SQL null.
     */
    public ContentValues buildContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("pack_id", packId);
        values.put("uri", uri);
        values.put("animated_uri", animatedUri);
        values.put("preview_uri", previewUri);
        return values;
    }
}
