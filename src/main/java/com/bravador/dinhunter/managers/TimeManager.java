/*
 * Fetches the current time from the remote time service, either by the time zone saved in
 * Preferences or by the device's location. For location, getTimeByLocation stores the
 * LocationManager in a field and starts a thread with its own looper that asks for network
 * location updates. The first fix sends the request, stops updates and quits that looper. If the
 * manager is missing or the network provider is off, nothing starts and the callback is never
 * called.
 */
package com.bravador.dinhunter.managers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bravador.dinhunter.Preferences;
import com.bravador.dinhunter.rest.TimeRestClient;
import com.bravador.dinhunter.rest.model.Time;

import retrofit.Callback;

public class TimeManager {

    private static final String LOG_TAG = TimeManager.class.getSimpleName();

    private static TimeManager instance;

    private Context mContext;

    private LocationManager mLocationManager;
    private UserLocationThread mUserLocationThread;
    private Handler mUserLocationHandler;


    private TimeManager(Context c) {
        this.mContext = c;
    }

    public static TimeManager getInstance(Context c) {
        // The first context passed is kept for every later call.
        if (instance == null) instance = new TimeManager(c);
        return instance;
    }

    public boolean isTimeZoneAvailable() {
        return Preferences.getInstance(mContext).getTimeZone() !=  null;
    }

    public void getTimeByZone(Callback<Time> callback) {
        TimeRestClient.getInstance().getApiService().getUserTimeByZone(
                Preferences.getInstance(mContext).getTimeZone(), "json", "YOUR_TIMEZONEDB_API_KEY", callback);
    }

    public void getTimeByLocation(Callback<Time> callback) {
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if(mLocationManager != null  && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mUserLocationThread = new UserLocationThread();
            mUserLocationThread.setCallback(callback);
            mUserLocationThread.start();
        }
    }

    public void getTime(Location location, Callback<Time> callback) {
        TimeRestClient.getInstance().getApiService().getUserTimeByLocation(
                location.getLatitude(), location.getLongitude(), "json", "YOUR_TIMEZONEDB_API_KEY", callback);
    }

    private class UserLocationThread extends Thread implements LocationListener {

        private Callback<Time> callback;

        public void setCallback(Callback<Time> callback) {
            this.callback = callback;
        }

        public void removeCallback() {
            this.callback = null;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Updates are removed first so later fixes do not send repeat requests.
            mLocationManager.removeUpdates(this);
            getTime(location, callback);
            removeCallback();
            if (mUserLocationHandler != null) {
                // Quitting the looper makes Looper.loop in run return, ending the thread.
                mUserLocationHandler.getLooper().quit();
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
            Log.i(LOG_TAG, " [ TimeManager ] -> provides is enabled ");
        }

        @Override
        public void onProviderDisabled(String s) {
            Log.e(LOG_TAG, " [ TimeManager ] -> provides is disabled ");
        }

        @Override
        public void run() {
            try {
                // requestLocationUpdates without a looper argument delivers callbacks on the
                // calling thread's looper, so this thread must prepare one.
                Looper.prepare();
                mUserLocationHandler = new Handler();
                // Updates come no more often than every 1000 ms and after at least 1 m of
                // movement.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, this);
                Looper.loop();
            } catch (Exception e ) {
                Log.e(LOG_TAG, " [ TimeManager ] -> error while requesting location updates ");
            }
        }
    }

}
