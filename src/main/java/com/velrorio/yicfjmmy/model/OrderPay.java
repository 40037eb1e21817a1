/*
 * Plain record that names a pay platform, its pay info string and the order number.
 */
package com.velrorio.yicfjmmy.model;

public class OrderPay {
    public String payPlatform;
    public String payInfo;
    public String orderNum;
}
