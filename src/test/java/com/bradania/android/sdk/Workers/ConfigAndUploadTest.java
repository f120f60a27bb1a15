/*
 * Checks two behaviours against a local HTTP server that is started fresh for each test. A
 * passive-measurement config fetched from that server changes the worker session time only when
 * its appIds list names the app. Stored log rows are deleted only once an upload reaches a
 * listening server. System properties point the SDK's config and upload URLs at the server, and
 * tearDown clears them so later tests run with the defaults.
 */
package com.bradania.android.sdk.Workers;

import android.app.Application;
import android.content.Context;

import com.bradania.android.sdk.PassiveTestSupport;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntity;
import com.bradania.android.sdk.config.Config;
import com.bradania.android.sdk.location.ProbeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import standin.SdkPassiveServer;

import static org.junit.Assert.assertEquals;

/** The config from the server applies only to the apps it lists; stored records stay until an upload succeeds. */
@RunWith(RobolectricTestRunner.class)
public class ConfigAndUploadTest {

    private SdkPassiveServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Singletons are reset first so that a database or config cached by an earlier test cannot
        // answer for this one.
        PassiveTestSupport.resetSingletons();
        app = PassiveTestSupport.app();
        // Port 0 lets the operating system pick a free port, and getBaseUrl then reports the
        // address that was actually bound.
        server = SdkPassiveServer.start("127.0.0.1", 0);
        System.setProperty("bradania.sdk.configUrl", server.getBaseUrl() + "/config");
    }

    @After
    public void tearDown() {
        System.clearProperty("bradania.sdk.configUrl");
        System.clearProperty("bradania.sdk.serverName");
        server.stop();
    }

    /**
     * Submits the call to a new single-thread executor and blocks on get(), so database and
     * network work never runs on the test's main thread. Any exception comes back wrapped by
     * get().
     */
    private static <T> T offMain(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private int sessionSecondsFor(String appId) throws Exception {
        // Clearing the SDK preferences first stops a config stored by the previous call from
        // answering in place of the one just served.
        app.getSharedPreferences("bradania_sdk", Context.MODE_PRIVATE).edit().clear().commit();
        server.setConfig("{\"settings\":{\"passiveMeasurement\":{\"maxWorkerSessionTime\":30,\"appIds\":[\"" + appId + "\"]}}}");
        Config config = offMain(() -> ProbeManager.loadConfig(app, null));
        // The first test expects 30 when "com.norvirex.streaming" is listed, so that id matches
        // the running app. Listing any other id leaves the value at 540.
        return config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTime(app);
    }

    @Test
    public void configValuesApplyOnlyToListedApps() throws Exception {
        assertEquals(30, sessionSecondsFor("com.norvirex.streaming"));
        assertEquals(540, sessionSecondsFor("com.example.other"));
    }

    @Test
    public void storedRecordsStayUntilTheUploadSucceeds() throws Exception {
        LogEntity row = new LogEntity();
        row.timestamp = System.currentTimeMillis();
        row.type = "logPassive";
        row.data = "{\"CellID\":7}";
        offMain(() -> {
            AppDatabase.getInstance(app).logDao().insert(row);
            return null;
        });

        System.setProperty("bradania.sdk.serverName", "http://127.0.0.1:9"); // nothing listens there
        offMain(() -> {
            PassiveWorker.sendStoredRecords(app);
            return null;
        });
        // The send to a dead port failed, so the single inserted row is still there.
        assertEquals(1, (int) offMain(() -> AppDatabase.getInstance(app).logDao().getByType("logPassive").size()));

        System.setProperty("bradania.sdk.serverName", server.getBaseUrl());
        offMain(() -> {
            PassiveWorker.sendStoredRecords(app);
            return null;
        });
        // Only the send to the listening server empties the table, and the server received the
        // row's data with CellID 7.
        assertEquals(0, (int) offMain(() -> AppDatabase.getInstance(app).logDao().getByType("logPassive").size()));
        assertEquals(7, server.getRecords().get(0).getAsJsonObject().get("CellID").getAsInt());
    }
}
