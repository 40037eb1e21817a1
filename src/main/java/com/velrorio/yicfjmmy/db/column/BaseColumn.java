/*
 * Gives the id column name to the column classes that extend it.
 */
package com.velrorio.yicfjmmy.db.column;

public class BaseColumn {

    public BaseColumn() {
    }

    /**
     * default id
     */
    public static final String ID = "id";
}
