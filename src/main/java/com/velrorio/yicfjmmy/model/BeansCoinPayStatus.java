/*
 * Single-field holder for a bean count returned with a pay status.
 */
package com.velrorio.yicfjmmy.model;

public class BeansCoinPayStatus {
    public int bensNum;
}
