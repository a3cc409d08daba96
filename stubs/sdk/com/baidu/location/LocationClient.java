// Stand-in for the outside Baidu location SDK (com.baidu.location): fed by Android's LocationManager
// (GPS and network providers, on the main looper) instead of Baidu's location service.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final LocationManager mManager;
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private boolean mStarted;

    private final LocationListener mFixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            BDLocation bd = new BDLocation(location);
            for (BDLocationListener l : mListeners) {
                l.onReceiveLocation(bd);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void start() {
        List<String> providers = mManager.getAllProviders();
        for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (providers.contains(p)) {
                // Zero interval and distance give continuous fixes from both providers with no
                // options set; the real client with default options locates once per start.
                mManager.requestLocationUpdates(p, 0, 0, mFixListener, Looper.getMainLooper());
            }
        }
        mStarted = true;
    }

    public void stop() {
        mManager.removeUpdates(mFixListener);
        mStarted = false;
    }

    public boolean isStarted() {
        return mStarted;
    }
}
