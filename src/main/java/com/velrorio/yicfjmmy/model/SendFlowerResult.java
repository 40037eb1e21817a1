/*
 * Result holder with a code and a surplus count, returned after sending a flower.
 */
package com.velrorio.yicfjmmy.model;

public class SendFlowerResult {
    public int code;
    public int surplus;
}
