/*
 * Static fields holding the last uploaded fix, shared across the process.
 */
package com.bratavik.hyr.driver.service.location;

// 最近一次上传的定位
public class LocationPersistents {
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative number.
     */
    public static double sLastLat = Double.MIN_VALUE;
    public static double sLastLng = Double.MIN_VALUE;
    public static int sLastType = 162; // 百度定位失败类型
    public static String sLocType;
    public static String sCurrRadius;
    public static String sAddress;
}
