/*
 * Gson target for the data object of a successful contact/add reply, read by AddContactRequest.
 */
package com.velrorio.yicfjmmy.model;

public class AddContactResult {
    public int code;
    public int balance;
    public int uid;
    public int freeNum;
}
