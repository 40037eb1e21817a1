/*
 * Plain record for one price option: amount, price, a preferential text and a present count.
 */
package com.velrorio.yicfjmmy.model;

public class BeansCoinPrice {
    public int number;
    public int id;
    public int price;
    public String preferential;
    public int presentNum;
}
