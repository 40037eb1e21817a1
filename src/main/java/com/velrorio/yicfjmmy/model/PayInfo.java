/*
 * Plain pair of a name and a code, both strings, with no logic of its own.
 */
package com.velrorio.yicfjmmy.model;

public class PayInfo {
    public String name;
    public String code;
}
