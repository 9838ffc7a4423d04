/*
 * Each getLocation call builds a Request whose work is posted to one HandlerThread that this
 * object creates on its first call and then reuses. The Request's start, its early answer, its
 * location updates and its timeout all run on that thread. finish answers only once per Request:
 * it removes the pending timeout and the updates, then posts the result to the main looper. The
 * return value tells the caller whether any provider was enabled.
 */
package com.drasario.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.drasario.WapoApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the device's location once: a last known fix from the last two minutes, else the first
 * update from an enabled provider, else after TIMEOUT_MS the newest last known fix or null. The
 * lookup runs on this class's own thread; the answer is handed to the main thread's looper, so it
 * always comes after the statements that follow getLocation (a screen shows its progress dialog
 * there) and may touch the screen. GuysController blocks its worker thread while it waits.
 */
public class MyLocation {

    /**
     * Twenty seconds after the lookup starts, the timeout answers with the newest last known fix,
     * which may be old or null.
     */
    private static final long TIMEOUT_MS = 20000;
    /**
     * 120000 ms.
     */
    private static final long RECENT_MS = 2 * 60 * 1000;

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    private HandlerThread mThread;

    /**
     * @return whether a provider was enabled, so that an update may come
     */
    public synchronized boolean getLocation(Context context, LocationResult result) {
        // The thread is created once per MyLocation object and reused by all of its lookups.
        // synchronized stops two first calls from each starting a thread.
        if (mThread == null) {
            mThread = new HandlerThread("MyLocation");
            mThread.start();
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<String>();
        // GPS is checked before network. A provider whose check throws is skipped, as if it were
        // disabled.
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                if (locationManager != null && locationManager.isProviderEnabled(provider)) {
                    providers.add(provider);
                }
            } catch (Exception e) {
                Log.e(WapoApplication.getTag(), "Error checking location provider " + provider);
            }
        }

        final Request request = new Request(locationManager, providers, new Handler(mThread.getLooper()), result);
        // This read happens on the calling thread, before anything is posted.
        final Location lastKnown = request.newestLastKnown();

        // Example: with both providers off, providers is empty, lastKnown is null and the answer
        // is null. With a GPS fix 90000 ms old, which is under 120000, that fix is answered and no
        // updates are started.
        if (providers.isEmpty() || (lastKnown != null && System.currentTimeMillis() - lastKnown.getTime() < RECENT_MS)) {
            request.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    request.finish(lastKnown);
                }
            });
        } else {
            request.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    request.start();
                }
            });
            // The Request itself is the timeout Runnable. finish removes it, so an update arriving
            // before 20000 ms cancels it.
            request.mHandler.postDelayed(request, TIMEOUT_MS);
        }

        // This is true even when a recent fix was answered at once without starting updates.
        return !providers.isEmpty();
    }

    /**
     * One lookup. Every method runs on the lookup thread, and finish hands the answer to the main
     * thread; the timeout is the Runnable.
     */
    private static class Request implements LocationListener, Runnable {
        private final LocationManager mLocationManager;
        private final List<String> mProviders;
        private final Handler mHandler;
        private final LocationResult mResult;
        /**
         * Makes finish one-shot: an update arriving after the timeout, or a second provider's
         * update, is ignored.
         */
        private boolean mDone = false;

        Request(LocationManager locationManager, List<String> providers, Handler handler, LocationResult result) {
            mLocationManager = locationManager;
            mProviders = providers;
            mHandler = handler;
            mResult = result;
        }

        Location newestLastKnown() {
            Location newest = null;
            for (String provider : mProviders) {
                try {
                    Location location = mLocationManager.getLastKnownLocation(provider);
                    // Keeps the newest fix by time across both providers and skips a provider with
                    // no fix.
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                } catch (SecurityException e) {
                    Log.e(WapoApplication.getTag(), "No permission for last known location");
                }
            }
            return newest;
        }

        void start() {
            for (String provider : mProviders) {
                try {
                    // minTime 0 and minDistance 0 ask for updates as soon as possible. Passing the
                    // lookup thread's looper makes onLocationChanged run on that thread.
                    mLocationManager.requestLocationUpdates(provider, 0, 0, this, mHandler.getLooper());
                } catch (SecurityException e) {
                    Log.e(WapoApplication.getTag(), "No permission for location updates");
                }
            }
        }

        void finish(Location location) {
            if (mDone) {
                return;
            }
            mDone = true;
            // Removing the pending timeout and the updates stops any further callbacks from either
            // source.
            mHandler.removeCallbacks(this);
            try {
                // This also runs on the early-answer path, where updates were never requested. A
                // failure here is only logged.
                mLocationManager.removeUpdates(this);
            } catch (Exception e) {
                Log.e(WapoApplication.getTag(), "Error removing location updates");
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The location handed on may be null.
                    mResult.gotLocation(location);
                }
            });
        }

        @Override
        public void run() {
            // This answers with whatever is newest at the moment of the timeout, even if it is
            // older than two minutes.
            finish(newestLastKnown());
        }

        @Override
        public void onLocationChanged(Location location) {
            finish(location);
        }

        /**
         * Provider state changes are ignored. A provider turned off during the wait leads to the
         * timeout answer.
         */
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
}
