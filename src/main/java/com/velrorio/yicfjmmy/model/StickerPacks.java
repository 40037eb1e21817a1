/*
 * Serializable sticker pack record whose buildContentValues turns it into one database row. The
 * pack's stickers live in stickersModels, but only stickerIdList goes into the row, so this method
 * does not store the stickers themselves.
 */
package com.velrorio.yicfjmmy.model;

import android.content.ContentValues;

import java.io.Serializable;
import java.util.List;

public class StickerPacks implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;//表情id
    public String name;
    public String artist;
    public String description;
    public String thumbnail;//缩略图地址
    public String previewUri;
    public String tabIconUri;
    public double price;//价格
    public boolean isFeatured;
    public String copyrights;
    public boolean isDefault;//是否是默认表情
    public boolean isMember;//是否是会员使用
    public long updatedTime;//贴纸更新时间
    public List<Sticker> stickersModels;

    public String stickerIdList;

    /**
     * Column names are the snake_case forms of the field names. The booleans go in through the
     * Boolean overload of ContentValues.put and price goes in as a Double, so the row's column
     * types follow the Java field types.
     */
    public ContentValues buildContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("artist", artist);
        values.put("description", description);
        values.put("thumbnail", thumbnail);
        values.put("preview_uri", previewUri);
        values.put("tab_icon_uri", tabIconUri);
        values.put("price", price);
        values.put("is_featured", isFeatured);
        values.put("copyrights", copyrights);
        values.put("is_default", isDefault);
        values.put("is_member", isMember);
        values.put("updated_time", updatedTime);
        values.put("sticker_id_list", stickerIdList);
        return values;
    }
}
