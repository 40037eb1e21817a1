/*
 * Column names for the contact table. ID comes from BaseColumn and names its generated key, while
 * uid must be unique there.
 */
package com.velrorio.yicfjmmy.db.column;

public class ContactColumn extends BaseColumn {

    public ContactColumn() {
    }

    public static final String USER_ID = "uid";
    public static final String SEX = "sex";
    public static final String RENAME = "rename";
    public static final String NICKNAME = "nickname";
    public static final String FACE_URL = "face_url";
    public static final String BIRTHDAY = "birthday";
    public static final String TYPE = "type";
}
