/*
 * Organization object nested in User, exposing only its sign, read-only.
 */
package com.bratavik.hyr.driver.main.entity;

// User.organ
public class Org {
    private String sign; // 签名

    public String getSign() {
        return sign;
    }
}
