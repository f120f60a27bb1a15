package com.bradania.android.sdk.location;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import androidx.work.WorkInfo;

import com.bradania.android.sdk.BroadcastReceivers.ActivityTransitionReceiver;
import com.bradania.android.sdk.BroadcastReceivers.GeofenceBroadcastReceiver;
import com.bradania.android.sdk.PassiveTestSupport;
import com.bradania.android.sdk.Workers.PassiveWorker;
import com.bradania.android.sdk.model.ActivityTransitionRecord;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.bradania.android.sdk.PassiveTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LocationTracker, GeofenceManager, IndoorProbabilityDetector and EuCountryChecker on the device's location. */
@RunWith(RobolectricTestRunner.class)
public class LocationPartsTest {

    private Application app;
    private LocationManager lm;

    @Before
    public void setUp() throws Exception {
        PassiveTestSupport.resetSingletons();
        app = PassiveTestSupport.app();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        System.clearProperty("bradania.sdk.offlineLocation");
    }

    private static Location fix(double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void locationTrackerReturnsTheDeviceLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).simulateLocation(fix(48.85, 2.35, 8f));
        AtomicReference<Location> got = new AtomicReference<>();
        new LocationTracker(app).requestLocationWith(got::set);
        assertTrue(waitFor(() -> got.get() != null, 10000));
        assertEquals(48.85, got.get().getLatitude(), 1e-9);
        assertEquals(2.35, got.get().getLongitude(), 1e-9);
    }

    private List<Integer> transitions(String requestId) {
        List<Integer> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(GeofenceBroadcastReceiver.class.getName())) {
                GeofencingEvent e = GeofencingEvent.fromIntent(i);
                if (e.getTriggeringGeofences().get(0).getRequestId().equals(requestId)) {
                    out.add(e.getGeofenceTransition());
                }
            }
        }
        return out;
    }

    @Test
    public void geofenceEnterThenExitStartsASessionAtTheNewPlace() throws Exception {
        Location home = fix(52.52, 13.405, 5f);
        new GeofenceManager(app).onLocationChanged(home);
        waitFor(() -> false, 300);
        assertNotNull("big area stored once added", new GeofenceManager(app).getStoredLocation());

        shadowOf(lm).simulateLocation(fix(52.52, 13.405, 5f));
        assertTrue(waitFor(() -> transitions("MainArea").contains(Geofence.GEOFENCE_TRANSITION_ENTER), 5000));
        assertTrue(transitions("BigArea").contains(Geofence.GEOFENCE_TRANSITION_ENTER));

        shadowOf(lm).simulateLocation(fix(52.523, 13.405, 5f)); // about 330 m north
        assertTrue(waitFor(() -> transitions("MainArea").contains(Geofence.GEOFENCE_TRANSITION_EXIT), 5000));
        assertFalse("still within 100 km", transitions("BigArea").contains(Geofence.GEOFENCE_TRANSITION_EXIT));
        assertTrue("forced passive session enqueued", waitFor(() -> {
            List<WorkInfo> work = PassiveWorker.getWorkManager(app)
                    .getWorkInfosForUniqueWork(GeofenceBroadcastReceiver.FORCED_WORK_NAME).get();
            return !work.isEmpty();
        }, 5000));
    }

    private void expectIndoor(int activity, Location location, Integer expected) throws Exception {
        // sent again while waiting: an update that comes while the last one is still computed is dropped
        assertTrue("expected " + expected + " got " + IndoorProbabilityDetector.getInstance().getIndoorProbability(),
                waitFor(() -> {
                    IndoorProbabilityDetector.getInstance().onLocationUpdate(new ActivityTransitionRecord(activity, 0, 0L), location, app);
                    return expected.equals(IndoorProbabilityDetector.getInstance().getIndoorProbability());
                }, 5000));
    }

    @Test
    public void indoorProbabilityFollowsActivityAccuracyAndLocationSettings() throws Exception {
        expectIndoor(DetectedActivity.STILL, fix(1, 1, 25f), 80);
        System.setProperty("bradania.sdk.offlineLocation", "false");
        expectIndoor(DetectedActivity.STILL, fix(1, 1, 25f), 70);
        expectIndoor(DetectedActivity.WALKING, fix(1, 1, 15f), 30);
        expectIndoor(DetectedActivity.WALKING, fix(1, 1, 5f), 20);
        expectIndoor(DetectedActivity.IN_VEHICLE, fix(1, 1, 5f), 0);
        expectIndoor(DetectedActivity.TILTING, fix(1, 1, 5f), -2);
        shadowOf(lm).setLocationEnabled(false);
        expectIndoor(DetectedActivity.IN_VEHICLE, fix(1, 1, 5f), 100);
    }

    @Test
    public void indoorProbabilityAskedBeforeAnyStartRegistersForActivityTransitions() throws Exception {
        java.lang.reflect.Field instance = IndoorProbabilityDetector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        IndoorProbabilityDetector.getInstance().onLocationUpdate(new ActivityTransitionRecord(DetectedActivity.STILL, 0, 0L), fix(1, 1, 25f), app);
        IndoorProbabilityDetector.getInstance().getIndoorProbability();
        assertNotNull(PendingIntent.getBroadcast(app, 1, new Intent(app, ActivityTransitionReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
    }

    @Test
    public void euCheckUsesTheNetworkCountryAndCanBeSwitchedOff() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso("de");
        assertTrue(EuCountryChecker.isEuCountry(app));

        PassiveTestSupport.resetSingletons();
        assertFalse(EuCountryChecker.isEuCountryCode(app, "us"));

        PassiveTestSupport.resetSingletons();
        app.getSharedPreferences("bradania_sdk", Context.MODE_PRIVATE).edit().putBoolean("euCheckEnabled", false).commit();
        assertFalse(EuCountryChecker.isEuCountryCode(app, "FR"));
    }
}
