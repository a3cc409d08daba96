// Stand-in for the outside Baidu location SDK (com.baidu.location): a fix made from an android.location.Location.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private final double mLatitude;
    private final double mLongitude;
    private final int mLocType;
    private final String mTime;
    private final float mSpeed;
    private final float mRadius;

    BDLocation(Location l) {
        mLatitude = l.getLatitude();
        mLongitude = l.getLongitude();
        // Only 61 or 161 come out of this stub; the real SDK also reports other types, including
        // failure codes such as 162.
        mLocType = LocationManager.GPS_PROVIDER.equals(l.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
        mTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(l.getTime()));
        mSpeed = l.getSpeed() * 3.6f; // m/s -> km/h
        mRadius = l.getAccuracy();
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public int getLocType() {
        return mLocType;
    }

    /** "yyyy-MM-dd HH:mm:ss" */
    public String getTime() {
        return mTime;
    }

    /** km/h */
    public float getSpeed() {
        return mSpeed;
    }

    public float getRadius() {
        return mRadius;
    }

    /** No address lookup in the stand-in. */
    public String getAddrStr() {
        return null;
    }
}
