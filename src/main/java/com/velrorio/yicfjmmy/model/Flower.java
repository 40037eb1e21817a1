/*
 * Plain record for one flower item, with its price and a sequence value.
 */
package com.velrorio.yicfjmmy.model;

public class Flower {
    public int id;
    public String flowerName;
    public String flowerImg;
    public int price;
    public String flowerStory;
    public int sequence;
}
