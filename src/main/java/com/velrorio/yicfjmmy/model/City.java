/*
 * Tree node for places: citys holds child City nodes of the same type, so the nesting can go to
 * any depth.
 */
package com.velrorio.yicfjmmy.model;

import java.util.List;

public class City {
    public int id;
    public String name;
    public List<City> citys;
}
