/*
 * Finds the device location by requesting updates from GPS, or from the network provider when GPS
 * is absent, and reports through a caller-supplied LocationResponse. fetchLocation stores the
 * callback and accuracy mode and may post a timeout on mTimeoutHandler; onLocationChanged then
 * passes every fix on and ends the request at the first fix that meets the accuracy rule. The
 * timeout, cancelRequest, stopFetch and the all-providers-disabled case each remove the pending
 * timeout and the location updates; all except stopFetch also report a failure. getCachedLocation
 * works on its own and returns the newest last-known fix without starting updates.
 */
package rate.lv.pasvaldibaspolicija;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.util.List;

public class LocationHelper implements LocationListener {
    public static final int MESSAGE_PROVIDER_DISABLED = 0;
    public static final int MESSAGE_TIMEOUT = 1;
    public static final int MESSAGE_FORCED_CANCEL = 2;

    public static enum Accuracy {
        FINE,
        COARSE
    }

    /**
     * Only onLocationAquired must be implemented; the other hooks do nothing unless overridden.
     */
    public static abstract class LocationResponse {
        public void onRequest() {}
        public void onLocationChanged(Location l) {}
        public abstract void onLocationAquired(Location l);
        public void onLocationFailed(String reason, int type) {}
        public void onTimeout() {}
    }

    private final Context mContext;
    private final long mTimeout = 0;
    private LocationResponse mCallback = null;
    private Accuracy mAccuracy = Accuracy.FINE;
    private final LocationManager mLocationManager;
    private final Handler mTimeoutHandler = new Handler();

    /**
     * Largest accepted accuracy radius, compared with Location.getAccuracy(), so the same unit
     * (metres). It is applied only in FINE mode.
     */
    private float mAccuracyFloat = 10;

    public LocationHelper(Context base) {
        mContext = base;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Reports onLocationFailed with MESSAGE_TIMEOUT first and then onTimeout, so a caller
     * overriding both gets two calls for one timeout.
     */
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            try {
                mLocationManager.removeUpdates(LocationHelper.this);
            } catch (SecurityException fail) {
                permissionDialog();
            }
            if (mCallback != null) {
                mCallback.onLocationFailed("Timeout", MESSAGE_TIMEOUT);
                mCallback.onTimeout();
            }
        }
    };


    /**
     *  Cancels a location request.
     */
    public void cancelRequest() {
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        try {
            mLocationManager.removeUpdates(this);
        } catch (SecurityException fail) {
            permissionDialog();
        }
        // Unlike stopFetch, this also tells the callback that the request ended.
        if (mCallback != null) mCallback.onLocationFailed("Canceld", MESSAGE_FORCED_CANCEL);
    }

    /**
     *  How accurate do we want it?
     */
    public void setAccuracy(float acc) {
        mAccuracyFloat = acc;
    }

    public float getAccuracy() {
        return mAccuracyFloat;
    }

    /**
     *  Defaults to fine accuracy
     *
     * @param timeoutMillis
     * @param resp
     */
    public void fetchLocation(long timeoutMillis, LocationResponse resp) {
        fetchLocation(timeoutMillis, Accuracy.FINE, resp);
    }

    /**
     *
     * @param timeoutMillis How long before we will get back the OnTimeout and onLocationFail with timeout
     */
    public void fetchLocation(long timeoutMillis, Accuracy accuracy, LocationResponse resp) {
        // Cleared before updates are registered so that this new request can deliver its own
        // onLocationAquired.
        hasAquired = false;
        mCallback = resp;
        // onRequest runs before the timeout is posted or any provider is registered.
        mCallback.onRequest();
        mAccuracy = accuracy;

        // A timeout of zero or less posts nothing, so updates continue until a fix is accepted or
        // the request is cancelled or stopped.
        if (timeoutMillis > 0) {
            mTimeoutHandler.postDelayed(mTimeoutRunnable, timeoutMillis);
        }

        // Zero minimum time and distance ask for every update. If neither provider exists, nothing
        // is registered and only a posted timeout will ever call back.
        try {
            // Try GPS first
            if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                // Fall back to Network
            else if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        } catch (SecurityException fail) {
            permissionDialog();
        }
    }

    /**
     *  Returns the most recent previously detected location of the enabled providers.
     */
    public Location getCachedLocation() {
        List<String> mList;
        Location l, bestLocation = null;
        mList = mLocationManager.getProviders(true);
        // A null bestLocation is replaced even by a null fix, and after that only a strictly newer
        // time wins. The result is null when no enabled provider has a last-known fix.
        for (int i=mList.size()-1; i >= 0; i--) {
            try {
                l = mLocationManager.getLastKnownLocation(mList.get(i));
            } catch (SecurityException fail) {
                permissionDialog();
                l=null;
            }
            if (bestLocation == null || (l != null && l.getTime() > bestLocation.getTime()))
                bestLocation = l;
        }
        return bestLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null && mCallback != null) {
            mCallback.onLocationChanged(location);


            // Example with the default limit of 10: a fix reporting 25 has already reached the
            // callback's onLocationChanged but is not accepted. A fix with no accuracy value is
            // also skipped. COARSE accepts the first non-null fix.
            if (mAccuracy == Accuracy.FINE && (!location.hasAccuracy() || location.getAccuracy() > mAccuracyFloat))
                return;

            // Guards against a second onLocationAquired call from updates already queued. It is
            // set only after the callback returns, and each fetchLocation clears it.
            if (!hasAquired) {
                mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
                try {
                    mLocationManager.removeUpdates(this);
                } catch (SecurityException fail) {
                    permissionDialog();
                }
                mCallback.onLocationAquired(location);
                hasAquired = true;
            }

        }
    }

    private boolean hasAquired = false;

    /**
     *  Tells LocationHelper to stop listening for location updates
     */
    public void stopFetch() {
        // Ends the request silently: the callback gets no failure.
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        try {
            mLocationManager.removeUpdates(this);
        } catch (SecurityException fail) {
            permissionDialog();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String s) {}

    @Override
    public void onProviderDisabled(String s) {
        // Runs each time a provider is switched off and fails the request only when none of the
        // providers reported as enabled still reads as enabled.
        List<String> mList;
        mList = mLocationManager.getProviders(true);
        boolean any_enabled = false;

        for(int i=mList.size()-1; i >= 0; i--) {
            any_enabled |= Settings.Secure.isLocationProviderEnabled(mContext.getContentResolver(), mList.get(i));
        }

        if (!any_enabled) {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            try {
                mLocationManager.removeUpdates(this);
            } catch (SecurityException fail) {
                permissionDialog();
            }
            if (mCallback != null) mCallback.onLocationFailed("All providers disabled", MESSAGE_PROVIDER_DISABLED);
        }
    }

    // TODO UZTAISI ŠO
    public void permissionDialog() {
        // Every SecurityException handler in this class ends here, so a missing permission is only
        // logged and the method carries on.
        Log.e("LOCATIONHELPER", "ASKING PERMISION");
    }
}
