/*
 * Drives the passive measurement SDK end to end inside Robolectric, against a local HTTP server
 * that serves its configuration and collects uploads. setUp clears process-wide singletons, starts
 * the server and points the SDK at it through system properties, which tearDown removes again.
 * Each test then starts the SDK through AppSetup.initialize or WorkManager and waits, with the
 * main looper pumped by waitFor, for a bound service, stored rows, uploaded records or finished
 * work. Services are wired in through Robolectric's bindService hooks: either a real
 * PassiveMeasurementsService or Messengers that only record the messages they get.
 */
package com.bradania.android.sdk;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntity;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.Workers.PassiveWorker;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import app.setup.AppSetup;
import standin.SdkPassiveServer;

import static com.bradania.android.sdk.PassiveTestSupport.lteCell;
import static com.bradania.android.sdk.PassiveTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts the SDK; a location and a cell set on the device end as uploaded passive records. */
@RunWith(RobolectricTestRunner.class)
public class PassiveMeasurementsFlowTest {

    private SdkPassiveServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before anything touches the SDK, so no singleton still holds the previous test's
        // Application.
        PassiveTestSupport.resetSingletons();
        // Port 0 gives a free port, which is read back through getBaseUrl.
        server = SdkPassiveServer.start("127.0.0.1", 0);
        // Both properties are set before the SDK starts, so its config fetch and its uploads reach
        // this server.
        System.setProperty("bradania.sdk.configUrl", server.getBaseUrl() + "/config");
        System.setProperty("bradania.sdk.serverName", server.getBaseUrl());
        // The config the SDK receives: a check interval of 3600, both worker session limits at 5,
        // and this app's package among the appIds.
        server.setConfig("{\"checkInterval\":3600,\"settings\":{\"passiveMeasurement\":{\"maxWorkerSessionTime\":5,"
                + "\"maxWorkerSessionTimeInCharging\":5,\"appIds\":[\"com.norvirex.streaming\"]}}}");
    }

    @After
    public void tearDown() {
        // System properties outlive a test in the same JVM, so they are cleared here.
        System.clearProperty("bradania.sdk.configUrl");
        System.clearProperty("bradania.sdk.serverName");
        server.stop();
    }

    private static Location fix(double lat, double lon, long elapsedSeconds) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        // For example, elapsedSeconds 10 gives 10,000,000,000 ns; the two fixes in the first test
        // are 10 s apart on this clock.
        l.setElapsedRealtimeNanos(elapsedSeconds * 1000000000L);
        return l;
    }

    private static List<LogEntity> passiveRows(Context context) throws Exception {
        // Room refuses queries on the main thread by default, so the DAO call runs on its own
        // thread and get() blocks until it returns.
        return Executors.newSingleThreadExecutor().submit(() ->
                AppDatabase.getInstance(context).logDao().getByType("logPassive")).get();
    }

    @Test
    public void appStartStoresAndUploadsPassiveRecordsWithTheDeviceCellAndLocation() throws Exception {
        Application app = PassiveTestSupport.app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // One registered LTE cell with CI 12345, TAC 77 and EARFCN 1300; the stored row and the
        // uploaded record must echo the first two.
        shadowOf(tm).setAllCellInfo(Collections.<CellInfo>singletonList(lteCell(12345, 77, 1300, true)));

        // the service the worker binds (Robolectric hands its binder to bindService)
        ServiceController<PassiveMeasurementsService> service = Robolectric.buildService(PassiveMeasurementsService.class);
        com.bradania.android.sdk.utils.UniqueIdProvider.getInstance(app).getUniqueId();
        service.create();
        // When the worker binds PassiveMeasurementsService, Robolectric hands it this created
        // service's binder, so the real service runs in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PassiveMeasurementsService.class), service.get().onBind(null));

        // Starts the SDK the way the app does; from here on the test only waits and feeds input.
        AppSetup.initialize(app);

        assertTrue("worker binds the service", waitFor(() -> !shadowOf(app).getBoundServiceConnections().isEmpty(), 10000));

        // Two fixes about 0.001 degrees apart, with roughly 2.5 s of pumped wall time between
        // them; waitFor with a false condition just keeps the main looper running for that pause.
        shadowOf(lm).simulateLocation(fix(51.5, -0.12, 10));
        waitFor(() -> false, 2500);
        shadowOf(lm).simulateLocation(fix(51.501, -0.121, 20));

        assertTrue("record stored", waitFor(() -> !passiveRows(app).isEmpty(), 5000));
        // The first stored row must carry the registered cell and the first fix's latitude.
        JSONObject row = new JSONObject(passiveRows(app).get(0).data);
        assertEquals(12345, row.getInt("CellID"));
        assertEquals(77, row.getInt("TAC"));
        assertEquals(51.5, row.getJSONObject("Location").getDouble("Latitude"), 1e-9);

        // Uploading can take longer, so the wait here is up to 30 s.
        assertTrue("records uploaded", waitFor(() -> server.getRecords().size() > 0, 30000));
        JsonObject sent = server.getRecords().get(0).getAsJsonObject();
        assertEquals(12345, sent.get("CellID").getAsInt());
        assertEquals(51.5, sent.getAsJsonObject("Location").get("Latitude").getAsDouble(), 1e-9);
        // After the server has the records, the rows must be deleted.
        assertTrue("sent records leave the database", waitFor(() -> passiveRows(app).isEmpty(), 5000));

        // Ends the service this test created.
        PassiveMeasurementsService.shutdownFromMonitor(service.get());
    }

    /** A messenger standing for a bound service: keeps the "what" of each message it gets. */
    private static Messenger recorder(List<Integer> whats) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages are handled on the main looper that waitFor idles, while the test reads
                // the list; the callers pass synchronized lists.
                whats.add(msg.what);
            }
        });
    }

    @Test
    public void workerRegistersWithThisAppsServiceNotAnotherAppsOfHigherVersion() throws Exception {
        Application app = PassiveTestSupport.app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String action = "com.bradania.android.sdk.passive.START_SERVICE";
        // another installed app with the SDK declares the same service, at a higher version
        ComponentName other = new ComponentName("com.example.other", "com.example.other.PassiveService");
        // The other package is installed, its service gets version metadata of 99999, and it
        // answers the START_SERVICE action, so a lookup by that action finds it.
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = other.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(otherApp);
        ServiceInfo otherService = new ServiceInfo();
        otherService.packageName = other.getPackageName();
        otherService.name = other.getClassName();
        otherService.metaData = new Bundle();
        otherService.metaData.putInt("version", 99999);
        shadowOf(app.getPackageManager()).addOrUpdateService(otherService);
        shadowOf(app.getPackageManager()).addIntentFilterForService(other, new IntentFilter(action));

        List<Integer> toOther = Collections.synchronizedList(new ArrayList<>());
        List<Integer> toOwn = Collections.synchronizedList(new ArrayList<>());
        // A bind with the action aimed at the other component reaches the toOther recorder; a bind
        // to this app's own service reaches toOwn.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setComponent(other), other, recorder(toOther).getBinder());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PassiveMeasurementsService.class), recorder(toOwn).getBinder());

        AppSetup.initialize(app);

        // A message with what 1 arriving at this app's service is treated as the registration.
        assertTrue("the worker registers with this app's service", waitFor(() -> toOwn.contains(1), 10000));
        // Checked only after the own service got its message, so the worker had its chance to pick
        // the other service.
        assertTrue("the other app's service gets nothing", toOther.isEmpty());
        // An unbound connection shows that the worker let go of the service at the end of its run.
        assertTrue("the run ends", waitFor(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty(), 20000));
    }

    @Test
    public void aFinishedWorkerRunLeavesNoReceiverBehind() throws Exception {
        Application app = PassiveTestSupport.app();
        // without the location permission the run ends at once
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PassiveWorker.class).build();
        // Enqueued directly, without AppSetup, so only the worker runs.
        PassiveWorker.getWorkManager(app).enqueue(request);

        // getWorkInfoById returns a future, and get() waits for the current info.
        assertTrue("the run ends", waitFor(() -> PassiveWorker.getWorkManager(app).getWorkInfoById(request.getId())
                .get().getState() == WorkInfo.State.SUCCEEDED, 10000));
        // Once the work has SUCCEEDED, no registered receiver may still listen for the STATE
        // action.
        assertFalse(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction("com.bradania.android.sdk.STATE")));
    }
}
