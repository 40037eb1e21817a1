package com.velrorio.yicfjmmy.db.column;

/**
 * UNREAD_COUNT and MSG_COUNT are recomputed by triggers on the message table. CONTENT,
 * CREATE_TIME, MESSAGE_TYPE, CONTACT_ID and MSG_STATUS are copied from the most recently inserted
 * message.
 */
public class ConversationColumn extends BaseColumn {

    public ConversationColumn() {
    }

    /**
     * Session id
     */
    public static final String SESSION_ID = "session_id";

    /**
     * Content of the latest message
     */
    public static final String CONTENT = "content";

    /**
     * Contact id, set from the sender of the latest message
     */
    public static final String CONTACT_ID = "contact_id";

    /**
     * unread message number
     */
    public static final String UNREAD_COUNT = "unread_count";

    /**
     * Status of the latest message
     */
    public static final String MSG_STATUS = "msg_status";

    /**
     * Session Timestamp
     */
    public static final String CREATE_TIME = "create_time";

    /**
     * Type of the latest message
     */
    public static final String MESSAGE_TYPE = "msg_type";

    /**
     * Number of messages for session list
     */
    public static final String MSG_COUNT = "msg_count";

    /**
     * Message box type
     */
    public static final String BOX_TYPE = "box_type";
    /**
     * Must keep the same value as IMessageColumn.IS_LOCKING, because the insert trigger names this
     * conversation column with the message constant.
     */
    public static final String IS_LOCKING = "is_locking";
}
