/*
 * Runs a complete speed test against local speed servers on Wi-Fi. It checks the order of listener
 * callbacks, the measured speeds and transferred sizes, the per-second signal and router-ping
 * samples, and that the phone-state listener and its looper thread are released. It also checks
 * the result log, the saved result and the rows kept in the database. A second test starts a
 * runner without a server, so the lookup fails for lack of a client id, then starts it again.
 * Callbacks arrive on worker threads and the main looper, so the tests poll with runUntil, which
 * idles that looper.
 */
package com.bradania.android.sdk.network.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.PassiveTestSupport;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogDao;
import com.bradania.android.sdk.network.SpeedTestCallbacks;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SdkSpeedServers;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunnerTest {
    private Application app;

    /**
     * Records every callback as "name[:value]".
     */
    static class Recorder implements SpeedTestListener {
        /**
         * Callbacks are written from runner threads while the test thread reads them, so the list
         * is copy-on-write and the fields are volatile.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile SpeedTestResult result;
        volatile boolean ended;

        public void onTestStarted() { events.add("started"); }
        public void onFindingBestServerStarted() { events.add("finding"); }
        public void onPingStarted() { events.add("pingStarted"); }
        public void onPingFinished(int ping, int jitter) { events.add("ping:" + ping); }
        public void onDownloadTestStarted() { events.add("downloadStarted"); }
        public void onDownloadTestProgress(int percent, double speed, double mb) { events.add("downloadProgress:" + speed); }
        public void onDownloadTestFinished(double speed) { events.add("downloadFinished:" + speed); }
        public void onUploadTestStarted() { events.add("uploadStarted"); }
        public void onUploadTestProgress(int percent, double speed, double mb) { events.add("uploadProgress:" + speed); }
        public void onUploadTestFinished(double speed) { events.add("uploadFinished:" + speed); }
        /**
         * The finishing, interrupted, fatal and fetch-failed callbacks set ended, which is the
         * flag the tests poll on. Only onTestFinished stores a result.
         */
        public void onTestFinished(SpeedTestResult r) { result = r; ended = true; }
        public void onTestInterrupted(String m) { events.add("interrupted:" + m); ended = true; }
        public void onTestWarning(String m) { events.add("warning:" + m); }
        public void onTestFatalError(String m) { events.add("fatal:" + m); ended = true; }
        public void onFetchServerFailed() { events.add("fetchFailed"); ended = true; }
    }

    @Before
    public void setUp() throws Exception {
        PassiveTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        SdkSpeedServers.start(0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This simulated fix is the location the result log later reports, with Latitude 51.5.
        shadowOf(lm).simulateLocation(fix);
    }

    /**
     * Idles the main looper and sleeps 20 ms, repeating until done holds or the timeout passes. An
     * interrupt simply stops waiting, so the caller must check the state again afterwards.
     */
    private static void runUntil(java.util.function.BooleanSupplier done, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Replaces the connection info that the Wi-Fi manager reports. Only the RSSI differs between
     * calls, so a signal change made mid-run is visible to later reads.
     */
    private void connectWifi(int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setLinkSpeed(72);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void fullSpeedTestOnWifiMeasuresTheTransfersSavesAndLogsTheResult() throws Exception {
        // The active network is Wi-Fi, which is why the log later reports ActiveConnection "WIFI".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1
        // The gateway is set so that the router-ping samples checked below have an address to
        // reach.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        connectWifi(-50);
        // The speed servers' counters persist across tests, so only the differences from these
        // starting values belong to this run.
        int logsBefore = SdkSpeedServers.logs.size();
        long downBefore = SdkSpeedServers.bytesDownloaded.get();
        long upBefore = SdkSpeedServers.bytesUploaded.get();
        Recorder recorder = new Recorder();
        List<String> userInfo = new CopyOnWriteArrayList<>();
        // Each answer from the results API is recorded as "ip|provider" so that it can be checked
        // after the run.
        SpeedTestCallbacks.setUserInfoListener((ip, provider) -> userInfo.add(ip + "|" + provider));
        // the server as the list gives it: the runner skips the lookup (which needs a partner client id)
        Server server = new Server();
        server.Id = 1;
        server.Domain = "uk.test-server.example";
        server.Scheme = "https";
        server.DownloadFolderPath = "/speedtest/";
        server.UploadFolderPath = "/speedtest/";
        server.Script = "php";
        server.UserISP = "Stand-in ISP";
        SpeedTestRunner runner = new SpeedTestRunner(server);
        runner.setListener(recorder);
        runner.setOptions(null);
        runner.start(app);
        // A one-element array lets the lambda flip this flag exactly once.
        boolean[] weaker = {false};
        runUntil(() -> {
            if (!weaker[0] && recorder.events.contains("uploadStarted")) {
                // Dropping the RSSI to -70 once the upload starts gives the per-second sampling
                // two distinct levels to record.
                connectWifi(-70);
                weaker[0] = true;
            }
            return recorder.ended;
        }, 90000);

        assertNotNull(recorder.events.toString(), recorder.result);
        SpeedTestResult result = recorder.result;
        assertEquals("uk.test-server.example", result.getServer().Domain);
        assertTrue(recorder.events.containsAll(java.util.Arrays.asList("started", "finding", "pingStarted", "downloadStarted", "uploadStarted")));
        assertTrue(recorder.events.stream().anyMatch(e -> e.startsWith("downloadProgress:")));
        assertTrue(recorder.events.stream().anyMatch(e -> e.startsWith("uploadProgress:")));
        assertTrue(result.getDownloadSpeed() > 0);
        // the signal is read afresh each second, not once
        assertTrue(result.getRSSISamples().toString(), result.getRSSISamples().contains(-50) && result.getRSSISamples().contains(-70));
        assertTrue(result.getPingToRouterSamples().size() > 0);
        // a steady 72 Mb/s link at a steady signal level is no unstable Wi-Fi
        assertFalse(recorder.events.toString(), recorder.events.contains("warning:Your wi-fi is unstable at the moment"));
        // the phone-state listener is unregistered and its looper thread ends with the test
        assertEquals(0, shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getEventFlags());
        // The looper thread may end a little after the listener is removed, so the check waits for
        // it before asserting.
        runUntil(() -> !phoneStateLooperRuns(), 5000);
        assertFalse(phoneStateLooperRuns());
        assertTrue(result.getUploadSpeed() > 0);
        // the figures come from the bytes the stand-in moved
        long down = SdkSpeedServers.bytesDownloaded.get() - downBefore;
        long up = SdkSpeedServers.bytesUploaded.get() - upBefore;
        // The reported download size cannot exceed the bytes the server sent, allowing 0.01 MB for
        // rounding; 10,485,760 bytes sent, for example, allows up to 10.01 MB.
        assertTrue(result.getDownloadTransferredMb() > 0 && result.getDownloadTransferredMb() <= down / 1024.0 / 1024 + 0.01);
        // The upload may be counted above the bytes the server saw by up to 6 × 64 KiB = 393,216
        // bytes, matching the six upload threads asserted below.
        assertTrue(result.getUploadTransferredMb() > 0 && result.getUploadTransferredMb() * 1024 * 1024 <= up + 6 * 64 * 1024);
        // 3 threads plus every one of the 3 additional threads once the speed passes 10 Mb/s each
        assertEquals(6, result.getDownloadThreadsUsed());
        assertEquals(6, result.getUploadThreadsUsed());

        // The log and the user-info answer arrive after onTestFinished, so the test waits for them
        // separately, for up to 60 s.
        runUntil(() -> SdkSpeedServers.logs.size() > logsBefore && !userInfo.isEmpty(), 60000);
        // the results API's answer: the caller's address and the provider of the server list
        assertEquals("127.0.0.1|Stand-in ISP", userInfo.get(0));
        JSONObject log = new JSONObject(SdkSpeedServers.logs.get(SdkSpeedServers.logs.size() - 1));
        assertTrue(log.toString(), log.getString("TestResult").contains("Domain=uk.test-server.example"));
        assertEquals(51.5, log.getJSONObject("Location").getDouble("Latitude"), 0.001);
        assertEquals("WIFI", log.getString("ActiveConnection"));
        assertEquals("02:00:00:00:00:01", log.getString("BSSID"));
        assertEquals(result.getDownloadTransferredMb(), log.getDouble("DownloadTransferredMb"), 0.0001);
        // setOptions(null) runs the defaults
        assertEquals(10000, log.getJSONObject("TestOptions").getInt("DownloadTimeMs"));
        JSONObject saved = new JSONObject(SdkSpeedServers.results.get(SdkSpeedServers.results.size() - 1)).getJSONObject("test");
        // ServerId 1 comes from the Server built above, which confirms that the saved result
        // belongs to this run.
        assertEquals(1, saved.getInt("ServerId"));
        assertEquals(result.getUploadSpeed(), saved.getDouble("UploadSpeed"), 0.001);
        // once the send is counted, the sent log is kept as the last result beside the counters
        runUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ST_SENT".equals(i.getStringExtra("state"))), 10000);
        LogDao dao = AppDatabase.getInstance(app).logDao();
        runUntil(() -> lastResultAndCountersKept(dao), 5000);
        assertTrue(lastResultAndCountersKept(dao));
    }

    /** Read off the main thread, as Room wants. */
    private static boolean lastResultAndCountersKept(LogDao dao) {
        // Each call uses a new single-thread executor and shuts it down in finally. Any failure
        // reads as false, so runUntil keeps polling.
        java.util.concurrent.ExecutorService reader = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            return reader.submit(() -> !dao.getByType("logLastInternetTestResult").isEmpty() && dao.getLast() != null).get();
        } catch (Exception e) {
            return false;
        } finally {
            reader.shutdown();
        }
    }

    /**
     * Looks for a live thread whose stack is inside Looper.loop and also has a frame from
     * SpeedTestRunner. Matching the class name by prefix also catches its nested and anonymous
     * classes.
     */
    private static boolean phoneStateLooperRuns() {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack ->
                java.util.Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("android.os.Looper") && f.getMethodName().equals("loop"))
                        && java.util.Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(SpeedTestRunner.class.getName())));
    }

    @Test
    public void serverLookupWithoutAClientIdReachesOnFetchServerFailedAndTheRunnerStartsAgain() {
        Recorder first = new Recorder();
        // This runner is built without a Server, so start has to look one up, and that lookup
        // fails for lack of a client id.
        SpeedTestRunner runner = new SpeedTestRunner();
        runner.setListener(first);
        runner.start(app);
        runUntil(() -> first.ended, 30000);
        // fetchFailed being the last event shows that nothing else was reported after the failure.
        assertEquals("fetchFailed", first.events.get(first.events.size() - 1));

        Recorder second = new Recorder();
        // Starting the same runner again with a new listener shows that a failed lookup leaves it
        // able to run, search and fail again.
        runner.setListener(second);
        runner.start(app);
        runUntil(() -> second.ended, 30000);
        assertTrue(second.events.toString(), second.events.contains("finding") && second.events.contains("fetchFailed"));
    }
}
