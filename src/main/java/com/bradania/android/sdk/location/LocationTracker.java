/*
 * Obtains one recent, accurate-enough device location and hands it to an optional receiver, and
 * turns locations into a country code or city name. requestLocationAsync works on a background
 * thread: it checks permissions and the geo-access setting, reuses a held or saved fix, then tries
 * the fused provider's last location, and only when these fail starts live updates on a
 * HandlerThread. The live callback keeps the best fix by isBetterLocation and stops updates once
 * one is held, while a one-minute timeout thread stops them otherwise. currentLocation,
 * requestingUpdates and listener are shared by these threads, and stopLocationUpdates always ends
 * by passing the held location to the listener.
 */
package com.bradania.android.sdk.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.bradania.android.sdk.utils.SdkUtils;
import com.bradania.android.sdk.utils.UniqueIdProvider;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationTracker {

    /**
     * Result callback for one request; the location passed may be null when permission or geo
     * access is missing, or when updates stop with no fix.
     */
    public interface LocationReceiver {
        void onLocationReceived(Location location);
    }

    // Locations with a worse accuracy radius than this are rejected
    private static int maxAccuracy;

    // max valid age for asynchronous location after getCurrentLocation request
    private static final long ASYNC_LOCATION_PERIOD_MILLISEC = 1000 * 60 * 2;

    /**
     * Kept so stopLocationUpdates can remove the callback; null until live updates have started at
     * least once.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Shared by all requests: each requestLocationAsync call replaces it, and deliverToListener
     * reads whatever value is current at delivery time.
     */
    private LocationReceiver listener;
    // Location for track
    private Location currentLocation;

    private Context appContext;

    // Raw LocationCallback for push data.
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Runs on the HandlerThread looper. Each fix in a batch is compared with the best so
            // far, so one batch can replace currentLocation more than once.
            List<Location> locationList = locationResult.getLocations();
            if (locationList.isEmpty()) {
                return;
            }
            for (Location location : locationList) {
                if (isBetterLocation(location, currentLocation)) {
                    updateLocation(location);
                    // After updateLocation, currentLocation is this fix, so this saves the
                    // accepted fix even when updateLocation had no earlier fix to compare against.
                    UniqueIdProvider.getInstance(appContext).saveLocation(currentLocation);
                }
            }
            // Once any fix is held, live updates end, and stopLocationUpdates passes that fix to
            // the listener.
            if(currentLocation != null) {
                stopLocationUpdates();
            }
        }
    };

    /**
     * Guards against overlapping requests; set under the tracker lock in requestLocationAsync and
     * again in startLocationUpdates, cleared by stopLocationUpdates and on the shortcut paths.
     */
    private volatile boolean requestingUpdates = false;

    public LocationTracker(Context context) {
        try {
            // Read first because getFreshLocation at the end of the constructor filters the saved
            // fix against this threshold; any exception here falls back to 9999.
            maxAccuracy = UniqueIdProvider.getInstance(context.getApplicationContext()).getMaxAccuracy();
        } catch (Exception e) {
            maxAccuracy = 9999;
        }

        appContext = context.getApplicationContext();
        // Previously saved location, if it is still fresh and accurate enough
        currentLocation = getFreshLocation(context);
    }

    /**
     * Synchronized on the tracker, the same monitor used for the requestingUpdates check.
     */
    private synchronized void updateLocation(final Location location) {
        // Пополняем UniqueIdProvider новыми данными о Location
        if (currentLocation != null && appContext != null) {
            // Saves only when a fix is already held and this one beats it; with no held fix
            // nothing is saved here.
            if (isBetterLocation(location, currentLocation)) {
                UniqueIdProvider.getInstance(appContext).saveLocation(location);
            }
        }


        // lastLocation is static, so it holds the latest non-null fix from any tracker instance.
        if(location != null) {
            lastLocation = location;
        }

        // Storage runs on its own thread so the calling thread is not held up.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationStore.storeLocation(appContext, location);
            }
        }).start();
        // Assigned last, so the isBetterLocation check above compares against the previous fix.
        currentLocation = location;
    }

    private void deliverToListener() {
        if (listener != null) {
            // getLocation may return null, and the receiver is then called with null.
            listener.onLocationReceived(getLocation());
        }
    }

    // Start location request, then deliver the result to the receiver
    public void requestLocationWith(final LocationReceiver receiver) {
        // Always uses the application context captured in the constructor.
        requestLocationAsync(appContext, receiver);
    }


    // Start location update with last known location as pending result
    public void startLocationRequest(Context context) {
        // No receiver is set, so the result is only kept in currentLocation and storage.
        requestLocationAsync(context, null);
    }

    /**
     * Returns at once. Any Throwable on the worker thread is swallowed, and in that case the
     * receiver is never called.
     */
    public void requestLocationAsync(final Context context, final LocationReceiver receiver) {
        // Prevent blocking parent thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set before the checks so that a refusal below still reaches this receiver.
                    listener = receiver;
                    // Check permission
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // Neither fine nor coarse permission is granted: the receiver gets
                        // whatever fix is already held, possibly null.
                        deliverToListener();
                        return;
                    }
                    // Check geo access
                    if (!UniqueIdProvider.getInstance(context).isGeoAccessEnabled()) {
                        deliverToListener();
                        return;
                    }
                    // Check isRequestingUpdates - preventive multiply request
                    synchronized (LocationTracker.this) {
                        // A request already running makes this one return quietly; its receiver
                        // has already replaced the listener, so it gets the earlier flow's result.
                        if (requestingUpdates) return;
                        requestingUpdates = true;
                    }

                    if (currentLocation == null) {
                        currentLocation = getFreshLocation(context);
                    }
                    // A held fix older than two minutes is dropped, e.g. one taken 150000 ms ago
                    // exceeds 120000.
                    if (currentLocation != null && System.currentTimeMillis() - currentLocation.getTime() > ASYNC_LOCATION_PERIOD_MILLISEC) {
                        currentLocation = null;
                    }

                    // When fetchInProgress is false and a fresh fix lies strictly under
                    // maxAccuracy, it is served without asking the provider.
                    if (!fetchInProgress && currentLocation != null && currentLocation.getAccuracy() < maxAccuracy) {
                        updateLocation(currentLocation);
                        requestingUpdates = false;
                        deliverToListener();
                        return;
                    }

                    // The last-location task is polled once a second; after six sleeps, about six
                    // seconds, the loop gives up even if the task is still pending.
                    Task<Location> task = LocationServices.getFusedLocationProviderClient(context).getLastLocation();
                    int loopCount = 0;
                    while (!task.isComplete()) {
                        SdkUtils.sleep(1000L);
                        if (++loopCount > 5) break;
                    }

                    // Cleared before startLocationUpdates, which sets the flag again before its
                    // settings check.
                    requestingUpdates = false;

                    // A task still pending reports isSuccessful as false, so a timeout here also
                    // leads to live updates.
                    if (!task.isSuccessful() || fetchInProgress) {
                        startLocationUpdates(context);
                        return;
                    }
                    Location loc = task.getResult();

                    // A null result means the provider has no cached fix.
                    if (loc == null) {
                        startLocationUpdates(context);
                        return;
                    }

                    // A fix held at this point was fresh but not under maxAccuracy, so the
                    // provider fix must beat it and also be under two minutes old.
                    if (currentLocation != null) {
                        if (isBetterLocation(loc, currentLocation)) {
                            if (System.currentTimeMillis() - loc.getTime() < ASYNC_LOCATION_PERIOD_MILLISEC) {
                                updateLocation(loc);
                                deliverToListener();
                            } else {
                                startLocationUpdates(context);
                            }
                        } else {
                            startLocationUpdates(context);
                        }
                    } else {
                        // With no held fix, the provider fix is accepted only when under two
                        // minutes old and strictly under maxAccuracy.
                        if (System.currentTimeMillis() - loc.getTime() < ASYNC_LOCATION_PERIOD_MILLISEC && loc.getAccuracy() < maxAccuracy) {
                            updateLocation(loc);
                            deliverToListener();
                        } else {
                            startLocationUpdates(context);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }).start();
    }

    /**
     * Replaced on each startLocationUpdates call and quit by stopLocationUpdates.
     */
    private HandlerThread handlerThread;

    // Start related location listener, this callback is capable to update location obtained by requestLocation
    @SuppressLint("MissingPermission")
    private void startLocationUpdates(Context context) {
        // Clearing the held fix makes the live callback's first comparison run against null, which
        // then demands only freshness and accuracy.
        currentLocation = null;
        LocationRequest request = new LocationRequest();
        // High accuracy unless SdkUtils.preferBalancedPower chooses balanced power; updates come
        // every 3 s, or as often as every 100 ms.
        int priorityMode = LocationRequest.PRIORITY_HIGH_ACCURACY;
        if(SdkUtils.preferBalancedPower(context)) {
            priorityMode = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        request
                .setInterval(3000)
                .setFastestInterval(100)
                .setPriority(priorityMode);

        // Request used to check the location settings
        LocationRequest settingsCheckRequest = new LocationRequest();
        // The settings check always uses balanced power, whatever priority the live request was
        // given.
        settingsCheckRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(settingsCheckRequest);
        SettingsClient client = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        // Set again so that new requests stay blocked during the settings wait.
        requestingUpdates = true;
        int loopCount = 0;
        // Same poll as for the last location: about six seconds at most.
        while (!task.isComplete()) {
            SdkUtils.sleep(1000L);
            if (++loopCount > 5) break;
        }
        try {
            // If the check is still pending, no verdict is read and updates start anyway. A failed
            // check throws ApiException here; other failures reach the generic catch.
            if (task.isComplete()) {
                LocationSettingsResponse response = task.getResult(ApiException.class);
            }
            // All location settings are satisfied. The client can initialize
            // location requests here.

            try {
                // Create new thread to stop location updates after one minute
                timeoutThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Checks once a second and calls stopLocationUpdates after 60 s. An
                        // interrupt from stopLocationUpdates is re-raised in the catch, so
                        // Thread.interrupted() then ends the loop.
                        long loopStart = System.currentTimeMillis();
                        while (!Thread.interrupted()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            if (System.currentTimeMillis() - loopStart > 1000 * 60 * 1) {
                                // A timeout stop passes whatever fix is held, possibly null, to
                                // the listener.
                                stopLocationUpdates();
                                break;
                            }
                        }
                    }
                });
                timeoutThread.start();

                // Create new Handler thread for master process not to be blocked
                handlerThread = new HandlerThread("location_request_thread");
                handlerThread.start();
                // Spins until both threads report alive before the looper is taken from
                // handlerThread.
                while (!(timeoutThread.isAlive() && handlerThread.isAlive())) {
                    // Wait until both threads are running
                }

                // Request location for handlerThread
                locationClient = LocationServices.getFusedLocationProviderClient(context);
                LocationTracker.this.requestStartTime = System.currentTimeMillis();
                // Results arrive on the handler thread's looper, not on the calling thread.
                locationClient.requestLocationUpdates(request, locationCallback, handlerThread.getLooper());
            } catch (Throwable ignored) {
                // A failure here clears the flag but does not notify the listener.
                requestingUpdates = false;
            }

        } catch (ApiException exception) {
            // Location settings are not satisfied.
            exception.getStatusCode();
            // Settings not satisfied: stopping delivers the held location, which was cleared at
            // the top of this method unless another path has set one since.
            stopLocationUpdates();
        } catch (Exception e) {
            // Got other exception type, just stop updates.
            stopLocationUpdates();
        }
    }

    private long requestStartTime;

    // Request last known Location object
    public Location getLocation() {
        // May be null; freshness is not checked when reading.
        return this.currentLocation;
    }

    // Обертка для вызова дефолтного метода получения локации
    public void requestLocation() {
        // Same as startLocationRequest but always with the application context.
        requestLocationAsync(appContext, null);
    }

    public String getCountryCode(Location location) {
        // Tries the location-based lookup before the network country fallback.
        return resolveCountryCode(location, false);
    }

    /**
     * The geocoder call blocks; null is returned for a null location, for no results or for an
     * IOException.
     */
    public String getCityName(Location location) {
        if(location != null) {
            try {
                Geocoder geocoder = new Geocoder(appContext, Locale.US);
                List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if(addressList != null && !addressList.isEmpty()) {
                    String city = addressList.get(0).getLocality();
                    if(city != null && !city.isEmpty()) {
                        // A non-empty locality is passed through SdkUtils.formatLocality; a null
                        // or empty one is returned as it is.
                        return SdkUtils.formatLocality(city);
                    }
                    return city;
                }
            } catch (NullPointerException | IOException ignored) {}
        }
        return null;
    }

    /**
     * forceFallback skips the location path and goes straight to the telephony network country.
     */
    public String resolveCountryCode(Location location, boolean forceFallback) {
        try {
            String osCountryCode = null;
            try {
                if (!forceFallback) {
                    if (location == null) {
                        location = getLocation();
                    }
                    // Both fine and coarse must be granted here, unlike requestLocationAsync,
                    // which accepts either one.
                    boolean hasPermission = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    // Only off the main thread, since the loop below sleeps for up to eight
                    // seconds: eight polls with a one-second sleep after each miss.
                    if (location == null && hasPermission && Looper.myLooper() != Looper.getMainLooper()) {
                        requestLocation();
                        for (int i = 0; i < 8; i++) {
                            location = getLocation();
                            if (location != null) break;
                            SdkUtils.sleep(1000L);
                        }
                        // Updates are stopped whether or not a fix arrived.
                        stopLocationUpdates();
                    }
                    if (location != null) {
                        try {
                            Geocoder geocoder = new Geocoder(appContext, Locale.US);
                            List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                            if (addressList != null && !addressList.isEmpty()) {
                                String country = addressList.get(0).getCountryCode();
                                // Only codes of one or two characters that are not all digits are
                                // accepted; a null code throws an NPE, which the catch swallows.
                                if (!country.isEmpty() && country.length() <= 2 && !TextUtils.isDigitsOnly(country)) {
                                    osCountryCode = country;
                                }
                            }
                        } catch (NullPointerException | IOException ignored) {
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            if (osCountryCode != null) {
                return osCountryCode;
            }

            // Fallback: the network country from TelephonyManager, upper-cased; any failure,
            // including a null ISO, ends in the outer catch and returns null.
            TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager == null)
                return null;

            return manager.getNetworkCountryIso().toUpperCase();

        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Each step checks for null, so this can run before any updates were started; it is called
     * from the callback, timeout and country-code threads.
     */
    public void stopLocationUpdates() {
        requestingUpdates = false;
        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        if (timeoutThread != null) {
            timeoutThread.interrupt();
        }
        // Every call notifies the listener, so several stops notify it several times.
        deliverToListener();
    }

    public boolean isBetterLocation(Location location, Location currentBestLocation) {
        // Bad accuracy, provide false
        if (location.getAccuracy() > maxAccuracy) {
            return false;
        }

        // A new location is always better than no location
        if (currentBestLocation == null) {
            // With nothing to compare against, the fix is accepted only when under two minutes
            // old.
            return System.currentTimeMillis() - location.getTime() < ASYNC_LOCATION_PERIOD_MILLISEC;
        }
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // E.g. a fix taken 3 minutes after the current one wins even if less accurate, provided it
        // passed the maxAccuracy check above.
        boolean isSignificantlyNewer = timeDelta > ASYNC_LOCATION_PERIOD_MILLISEC;
        boolean isSignificantlyOlder = timeDelta < -ASYNC_LOCATION_PERIOD_MILLISEC;
        boolean isNewer = timeDelta > 0;
        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());
        // Determine location quality using a combination of timeline and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            // E.g. 10 s newer at 50 m against 40 m: delta 10, so this fails; the next branch
            // accepts it only from the same provider, and a delta over 200 is always rejected.
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Two null providers count as the same; null against non-null does not.
     */
    private boolean isSameProvider(final String provider1,
                                   final String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Replaced on each startLocationUpdates call and interrupted by stopLocationUpdates.
     */
    private Thread timeoutThread;
    /**
     * When true, requestLocationAsync bypasses both the held fix and the last-known fix and goes
     * straight to live updates.
     */
    private boolean fetchInProgress = false;

    // Saved location, or null if it is too old or not accurate enough
    private Location getFreshLocation(Context context) {
        // E.g. with maxAccuracy 50, a saved fix taken 90 s ago at 20 m is returned, while one
        // taken 130 s ago, or at 60 m, gives null.
        Location location = UniqueIdProvider.getInstance(context).getSavedLocation();
        if (location != null && (System.currentTimeMillis() - location.getTime() > ASYNC_LOCATION_PERIOD_MILLISEC
                || location.getAccuracy() > maxAccuracy)) {
            return null;
        }
        return location;
    }

    /**
     * Written only by updateLocation, and only with non-null fixes.
     */
    public static Location lastLocation = null;

}
