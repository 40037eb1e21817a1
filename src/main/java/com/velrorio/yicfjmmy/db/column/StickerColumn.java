/*
 * Column names for the sticker table. PACK_ID is the column a pack delete matches to remove that
 * pack's stickers.
 */
package com.velrorio.yicfjmmy.db.column;

public class StickerColumn {

    public StickerColumn() {
    }

    public static final String ID = "id";
    public static final String PACK_ID = "pack_id";
    public static final String URI = "uri";
    public static final String ANIMATED_URI = "animated_uri";
    public static final String PREVIEW_URI = "preview_uri";
}
