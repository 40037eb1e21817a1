/*
 * Column names for the chat_white_list table, whose key is uid.
 */
package com.velrorio.yicfjmmy.db.column;

public class ChatWhiteListColumn {
    public static final String USER_ID = "uid";
    public static final String CREATE_TIME = "create_time";
}
