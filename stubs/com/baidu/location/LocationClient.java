// Stand-in for the Baidu location SDK: hands on to android.location. start() asks LocationManager
// for updates from the GPS provider (if the option opens GPS) and the network provider, whichever
// is enabled; the first fix is turned into a BDLocation (address, description and nearby places
// from android.location.Geocoder when the option asks for them and one is present) and handed to
// every registered listener on the main thread, once per start() and not after stop(), as the
// real SDK does without a scan span. With no provider to ask, the listeners get a TypeCriteriaException result. Coordinates
// stay as android.location gives them (WGS84).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {

    private static final int MAX_PLACES = 10;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    /** True from start() until stop(). */
    private boolean started;
    /** True from start() until the first fix arrives or stop() is called. */
    private boolean waiting;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!waiting) {
                return;
            }
            waiting = false;
            locationManager.removeUpdates(this);
            resolve(location);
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
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        waiting = true;
        boolean requested = false;
        List<String> providers = new ArrayList<>();
        if (option.openGps) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        for (String provider : providers) {
            try {
                if (locationManager != null && locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, 1000, 0, updates, Looper.getMainLooper());
                    requested = true;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission or no such provider: that provider can't be asked.
            }
        }
        if (!requested) {
            waiting = false;
            BDLocation failed = new BDLocation();
            failed.locType = BDLocation.TypeCriteriaException;
            failed.time = formatTime(System.currentTimeMillis());
            deliver(failed);
        }
    }

    public void stop() {
        started = false;
        waiting = false;
        if (locationManager != null) {
            locationManager.removeUpdates(updates);
        }
    }

    private void resolve(Location location) {
        final BDLocation result = new BDLocation();
        result.time = formatTime(location.getTime());
        result.locType = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        result.latitude = location.getLatitude();
        result.longitude = location.getLongitude();
        result.radius = location.getAccuracy();
        result.speed = location.getSpeed() * 3.6f; // m/s to km/h
        result.altitude = location.getAltitude();
        result.direction = location.getBearing();
        Bundle extras = location.getExtras();
        result.satelliteNumber = extras == null ? 0 : extras.getInt("satellites", 0);

        final LocationClientOption asked = option;
        if (!(asked.needAddress || asked.needLocationDescribe || asked.needPoiList)) {
            deliver(result);
            return;
        }
        // Geocoder may go to the network, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> addresses = Collections.emptyList();
                if (Geocoder.isPresent()) {
                    try {
                        List<Address> found = new Geocoder(context, Locale.getDefault())
                                .getFromLocation(result.latitude, result.longitude, MAX_PLACES);
                        if (found != null) {
                            addresses = found;
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        // No address service: the fix goes out without names.
                    }
                }
                fillNames(result, asked, addresses);
                deliver(result);
            }
        }).start();
    }

    private static void fillNames(BDLocation result, LocationClientOption asked, List<Address> addresses) {
        Address first = addresses.isEmpty() ? null : addresses.get(0);
        if (asked.needAddress && first != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= first.getMaxAddressLineIndex(); i++) {
                if (first.getAddressLine(i) != null) {
                    sb.append(first.getAddressLine(i));
                }
            }
            result.addrStr = sb.length() == 0 ? null : sb.toString();
        }
        if (asked.needLocationDescribe && first != null && first.getFeatureName() != null) {
            result.locationDescribe = "在" + first.getFeatureName() + "附近";
        }
        if (asked.needPoiList) {
            // Places in the order Geocoder gives them; the rank is that order.
            List<Poi> pois = new ArrayList<>();
            for (int i = 0; i < addresses.size(); i++) {
                Address a = addresses.get(i);
                String name = a.getFeatureName() != null ? a.getFeatureName() : a.getAddressLine(0);
                if (name != null) {
                    pois.add(new Poi(String.valueOf(i), name, i));
                }
            }
            result.poiList = pois;
        }
    }

    private void deliver(final BDLocation result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(result);
                }
            }
        });
    }

    private static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }
}
