/*
 * Turns each location fix into a one-entry positions upload. Fixes come from
 * requestLocationUpdates, which a bound client calls through LocalBinder, or which onStartCommand
 * calls after storing the extras. Each fix reaches onLocationChanged on the main thread. There it
 * picks the user and token, formats the fix time as UTC and sends it through ConnectionPositions.
 * onDestroy removes the listener, so no fix arrives after the service ends.
 */
package com.welmeria.app.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionPositions;
import com.welmeria.app.model.Posicion;
import com.welmeria.app.util.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sends the device's positions to the server for the logged-in user, so that the members of the
 * user's groups see them. MainActivity binds it and asks for the updates; it may also be started
 * with the extras "user" (hash), "accessToken" and "interval" (ms), which it then sends with.
 */
public class LocationUpdatesService extends Service implements LocationListener {

    /**
     * Sixty seconds, the interval used until a start intent gives another.
     */
    private static final int DEFAULT_INTERVAL = 60000;

    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private String mUser;
    private String mAccessToken;
    /**
     * The minimum time between fixes, in milliseconds, passed to the platform for each provider.
     */
    private int mInterval = DEFAULT_INTERVAL;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart by the system can deliver a null intent; the fields and the listener
        // are then left as they are.
        if (intent != null) {
            mUser = intent.getStringExtra("user");
            mAccessToken = intent.getStringExtra("accessToken");
            mInterval = intent.getIntExtra("interval", DEFAULT_INTERVAL);
            requestLocationUpdates();
        }
        return START_STICKY;
    }

    /**
     * Asks the platform for a fix every interval, from GPS and from the network; the caller holds
     * the location permission.
     */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Removing first means that a second call, for example with a new interval, replaces the
        // earlier requests instead of adding to them.
        lm.removeUpdates(this);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Only providers the device has are asked; a missing one is skipped.
            if (lm.getAllProviders().contains(provider)) {
                lm.requestLocationUpdates(provider, mInterval, 0, this, Looper.getMainLooper());
            }
        }
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Extras from a start take priority. Without them, the stored session hash and token are
        // used, and if either is empty the fix is dropped.
        String user = mUser != null ? mUser : Common.getStorage().getString("storageUserHash", null);
        String token = mAccessToken != null ? mAccessToken : Common.getStorage().getString("storageUser", null);
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(token)) {
            return;
        }
        // Formats the fix's own time, not the send time, in the server's UTC pattern, which
        // Common.parseServerTime reads back.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ArrayList<Posicion> positions = new ArrayList<>();
        positions.add(new Posicion(location.getLatitude(), location.getLongitude(), format.format(new Date(location.getTime()))));
        // The success reply is not read; a failure is only logged, and the fix is not sent again.
        ConnectionPositions conn = new ConnectionPositions(this, null, new AbstractConnection.ConnectionListener() {
            @Override
            public void onConnectionComplete(AbstractConnection connection) {
            }

            @Override
            public void onConnectionFail(AbstractConnection connection) {
                Common.logError("LocationUpdatesService", "positions not sent");
            }
        }, user, token);
        conn.setBody(positions);
        conn.request();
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
}
