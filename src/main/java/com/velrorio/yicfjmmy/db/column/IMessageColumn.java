package com.velrorio.yicfjmmy.db.column;

/**
 * Values must match the message table created in DatabaseHelper. The insert trigger copies
 * CONTENT, SERVER_TIME, MSG_TYPE, SENDER, STATUS and IS_LOCKING into the conversation row, with
 * SERVER_TIME becoming its create_time and SENDER its contact_id. Only IS_READ stored as exactly 0
 * counts toward unread_count. MESSAGE_ID is unique, so a duplicate insert aborts. CONVERSATION_ID
 * is also written literally in the conversation delete trigger, so renaming it means editing that
 * SQL too.
 */
public class IMessageColumn extends BaseColumn {

    public IMessageColumn() {
    }

    /**
     * Message Unique ID
     */
    public static final String MESSAGE_ID = "msgid";

    /**
     * Id of the conversation the message belongs to
     */
    public static final String CONVERSATION_ID = "conversation_id";

    /**
     * Message Type
     */
    public static final String MSG_TYPE = "msg_type";

    /**
     * Message Sender id
     */
    public static final String SENDER = "sender";

    /**
     * Creation time
     */
    public static final String CREATE_TIME = "create_time";

    /**
     * Server Time
     */
    public static final String SERVER_TIME = "server_time";

    /**
     * Message Content
     */
    public static final String CONTENT = "content";

    /**
     * Messaging Status
     */
    public static final String STATUS = "status";

    /**
     * Whether the message is sent
     */
    public static final String IS_SEND = "is_send";

    /**
     * Read flag
     */
    public static final String IS_READ = "is_read";

    /**
     * file Url
     */
    public static final String FILE_URL = "file_url";

    /**
     * local store path
     */
    public static final String FILE_PATH = "local_path";

    /**
     * Duration
     */
    public static final String DURATION = "duration";

    /**
     * Message Box Type
     */
    public static final String BOX_TYPE = "box_type";

    /**
     * latitude
     */
    public static final String LATITUDE = "latitude";

    /**
     * latitude and longitude address
     */
    public static final String ADDRESS = "address";

    /**
     * longitude
     */
    public static final String LONGITUDE = "longitude";

    /**
     * Message Picture Width
     */
    public static final String IMG_W = "img_w";

    /**
     * Message Image Height
     */
    public static final String IMG_H = "img_h";

    /**
     *  file size
     */
    public static final String FILE_SIZE = "file_size";

    /**
     * file name
     */
    public static final String FILE_NAME = "file_name";

    /**
     * Is the message animation?
     */
    public static final String IS_GIF = "is_gif";

    /**
     * is read voice
     */
    public static final String VOICE_IS_READ = "voice_read";

    /**
     * sticker id
     */
    public static final String STICKER_ID = "sticker_id";

    /**
     * sticker pack id
     */
    public static final String STICKER_PACK_ID = "sticker_pack_id";

    /**
     * sticker image URL
     */
    public static final String STICKER_URI = "sticker_uri";

    /**
     * Animated sticker URL
     */
    public static final String STICKER_ANIMATED_URI = "sticker_animated_uri";

    /**
     * Sticker preview URL
     */
    public static final String STICKER_PREVIEW_URI = "sticker_preview_uri";

    /**
     * voip voice call status
     */
    public static final String VOICE_CALL_STATUS = "voice_call_status";

    /**
     * voip call duration
     */
    public static final String VOICE_CALL_DURATION = "voice_call_duration";

    /**
     * Whether the message is locked
     */
    public static final String IS_LOCKING = "is_locking";

    /**
     * Dating project
     */
    public static final String DATING_PROJECT = "dating_project";

    /**
     * dating time
     */
    public static final String DATING_TIME = "dating_time";

    /**
     * Dating id
     */
    public static final String DATING_ID = "dating_id";
}
