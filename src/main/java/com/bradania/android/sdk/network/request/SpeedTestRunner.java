/*
 * Runs a network speed test on a background thread. It finds a server if none was given, measures
 * ping and jitter, runs a timed multi-thread download and then upload, and builds a
 * SpeedTestResult. Each step posts a numbered stage message to a main-looper Handler, which hands
 * it to the listener, so callbacks arrive on the main thread. During the transfers, helper threads
 * sample Wi-Fi link speed and RSSI, ping the router, count cell dominance and record phone state
 * changes. Traffic snapshots from the shared static MonitorThread feed a cross-traffic check.
 * After FINISHED, another thread saves the result and posts a JSON log, retrying and then storing
 * it in the local database.
 */
package com.bradania.android.sdk.network.request;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntity;
import com.bradania.android.sdk.Workers.callblock.NetworkModule;
import com.bradania.android.sdk.network.DomainProvider;
import com.bradania.android.sdk.core.AppInfo;
import com.bradania.android.sdk.core.CacheStatusLog;
import com.bradania.android.sdk.location.EuCountryChecker;
import com.bradania.android.sdk.location.IndoorProbabilityDetector;
import com.bradania.android.sdk.location.LocationTracker;
import com.bradania.android.sdk.location.MonitorThread;
import com.bradania.android.sdk.location.ProbeManager;
import com.bradania.android.sdk.network.DownloadThread;
import com.bradania.android.sdk.network.UploadThread;
import com.bradania.android.sdk.telephony.state.Cell;
import com.bradania.android.sdk.telephony.DatabaseLogger;
import com.bradania.android.sdk.utils.DebugLogger;
import com.bradania.android.sdk.utils.Logger;
import com.bradania.android.sdk.utils.PingRunner;
import com.bradania.android.sdk.utils.SdkUtils;
import com.bradania.android.sdk.utils.UniqueIdProvider;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so start can run the whole test on its own thread. One instance holds the
 * state of one test at a time. start builds a new handler on every call and only then checks
 * testThread, so a second start during a run replaces the handler but starts nothing else.
 */
public class SpeedTestRunner implements Runnable {
    /**
     * Stage and event codes carried in Message.what. notifyListener maps each code to one listener
     * callback, and the codes are only compared, never used as numbers.
     */
    private final static int START_TEST = 1;
    private final static int STARTED_PING = 2;
    private final static int FINISHED_PING = 3;
    private final static int DOWNLOAD_STARTED = 4;
    private final static int DOWNLOAD_FINISHED = 5;
    private final static int UPLOAD_STARTED = 6;
    private final static int UPLOAD_FINISHED = 7;
    private final static int FINISHED = 8;
    private final static int ERROR = 9;
    private final static int DOWNLOAD_PROGRESS = 10;
    private final static int UPLOAD_PROGRESS = 11;
    private final static int FETCH_SERVER_FAILED = 12;
    private final static int FINDING_BEST_SERVER = 13;
    private final static int FATAL_ERROR = 14;
    private final static int WARNING = 15;

    /**
     * Set by run when the result is built and read back by the save-and-log thread that run
     * starts. Being static, it is shared by every instance and keeps the newest result across
     * runners.
     */
    public static SpeedTestResult lastResult;

    // Wi-Fi Instability detection
    private double wifiInstabilityThreshold = 15;

    /**
     * Holds the code last posted for a stage. It is passed to postToHandler and otherwise only
     * written, never read to decide the flow.
     */
    private int currentStage;

    /**
     * The helper threads exist only from the start calls before the download stage until the stop
     * calls after upload, a failed stage or a Throwable. The Wi-Fi helpers are not created when
     * Wi-Fi is not connected.
     */
    private Thread cellSamplingThread;
    private Thread phoneStateThread;
    /**
     * Looper of phoneStateThread, kept so stopPhoneStateListener can quit it and let that thread's
     * Looper.loop return.
     */
    private Looper phoneStateLooper;
    private Thread wifiSignalThread;
    private Thread wifiPingThread;
    /**
     * Shared by all instances and reused across tests while it runs. run creates a new one only
     * when none exists or the old one has stopped running, and startMonitor adds one more listener
     * for each traffic snapshot.
     */
    public static MonitorThread monitorThread;

    /**
     * Created on phoneStateThread after Looper.prepare, so its callbacks are delivered on that
     * thread. stopPhoneStateListener also uses it to unregister.
     */
    PhoneStateListener phoneStateListener;

    /**
     * Null makes run look up a server through ApiClient.fetchBestServer. An Id of 0 makes the
     * stages use CustomDownloadURL and CustomUploadURL as they are, and the finished result is
     * then logged but not saved through ApiClient.
     */
    private Server server = null;
    private Context context;
    /**
     * Bound to the main looper in start, so notifyListener always runs on the main thread.
     * postToHandler drops messages while this is null.
     */
    private Handler handler;

    private SpeedTestListener listener;
    private Thread testThread = null;
    /**
     * Measured values of the current test, cleared by start and copied into the result builder in
     * run. The transfer stages update these fields while sampling and overwrite them at the end.
     */
    private int progressPercent;
    /**
     * pingMs and jitterMs are -1 when the ping stage got no samples, or too few samples for
     * jitter.
     */
    private int pingMs;
    private double jitterMs;
    private double downloadSpeedMbps;
    private double uploadSpeedMbps;
    private double downloadTransferredMb;
    private double uploadTransferredMb;

    /**
     * Thread count in use when each stage ended, including threads added during the stage by the
     * speed rule.
     */
    private int downloadThreadsUsed;
    private int uploadThreadsUsed;
    /**
     * Sample lists and counts filled by the helper threads and the stage loops. run creates new
     * ones for each test, before any helper starts, and they go into the result and the log.
     */
    private ArrayList<Double> linkSpeedSamples;
    private ArrayList<Double> pingToRouterSamples;
    private ArrayList<Integer> rssiSamples;
    private ArrayList<Integer> downloadUsedThreadSamples;
    private ArrayList<Integer> uploadUsedThreadSamples;
    /**
     * Filled once a second by NetworkModule.saveCellInfo on cellSamplingThread. run passes a clone
     * of it to buildResultLog.
     */
    private SparseIntArray poorDominanceCounts;

    /**
     * Never null. setOptions fills it from the caller's options, or from a fresh SpeedTestOptions
     * when given null.
     */
    private SpeedTestOptions testOptions = new SpeedTestOptions();
    /**
     * Keyed by the wall-clock time a speed sample was added, so keys stay in time order. Before
     * each insert, entries older than the configured window are removed from the front. Each stage
     * clears its map before sampling.
     */
    TreeMap<Long, Long> downloadSlidingWindow = new TreeMap<>();
    TreeMap<Long, Long> uploadSlidingWindow = new TreeMap<>();

    /**
     * startTimeMs is taken after the server lookup, just before the ping stage. endTimeMs is taken
     * after the Wi-Fi stability check, and their difference becomes the result length.
     */
    private long startTimeMs;
    private long endTimeMs;
    /**
     * Round-trip times from the ping stage. They go into the result and are logged as a
     * pipe-separated line.
     */
    private List<Float> preTestPingSamples;
    /**
     * volatile because stop sets it from another thread while run and the stage loops poll it.
     */
    private volatile boolean stopRequested = false;
    /**
     * Maps the arrival time to the text of each service state or signal strength that differs from
     * the previous one. The hash fields keep the hash of the last stored text so that repeats are
     * skipped.
     */
    private HashMap<Long, String> serviceStateMap;
    private HashMap<Long, String> signalStrengthMap;
    private String serviceStateHash = "";
    private String signalStrengthHash = "";
    /**
     * Four counters filled by the startMonitor listeners. Slots 0 and 1 take event 100 values from
     * snapshots 0 and 1, around the download. Slots 2 and 3 take event 200 values from snapshots 2
     * and 3, around the upload. Without Wi-Fi no listener is added and the slots keep what they
     * held.
     */
    private long[] trafficBytes = new long[4];

    /**
     * Loop flags cleared by the stop methods. Each sampling loop also ends when its thread is
     * interrupted during a sleep.
     */
    private boolean wifiSignalRunning;
    private boolean wifiPingRunning;
    /**
     * Set by run's checks and written to the log only when true. crossTrafficStatsErrors gathers
     * the text of every event 300 received by any registered monitor listener.
     */
    private boolean unstableWifi = false;
    private boolean crossTraffic = false;
    private String crossTrafficStatsErrors = "";

    /**
     * Latest state delivered by SdkUtils.listenServiceState on API 28 and up. buildResultLog reads
     * its cell bandwidths.
     */
    private ServiceState serviceState = null;
    /**
     * Filled by the LocationTracker callback when a fix with nonzero accuracy arrives. Zeros mean
     * no fix, and buildResultLog then requests a fresh location itself.
     */
    private double latitude, longitude, accuracy, altitude;
    private float speed;

    /**
     * Leaves server null, so run looks up the best server before testing.
     */
    public SpeedTestRunner() {

    }

    /**
     * Uses the given server and skips the lookup.
     */
    public SpeedTestRunner(Server server) {
        this.server = server;
    }

    /**
     * Read on the main thread each time a message is handled, so it can be changed between events.
     * A null listener makes every message a no-op.
     */
    public void setListener(SpeedTestListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument resets the options to defaults by copying a new SpeedTestOptions.
     */
    public void setOptions(SpeedTestOptions options) {
        if (options == null) {
            options = new SpeedTestOptions();
        }
        testOptions.copy(options);
    }

    /**
     * Keeps only the application context, which the test thread, the helpers and the log thread
     * all use.
     */
    public void start(Context context) {
        this.context = context.getApplicationContext();

        // Each message is passed on to notifyListener as its code and payload, on the main thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Object result = msg.obj;

                notifyListener(msg.what, result);
            }
        };

        // Returns while a test thread is recorded. run clears testThread on each of its return
        // paths and in its catch, which lets the next start go ahead.
        if (testThread != null)
            return;

        CacheStatusLog.customFlags = "";

        // Reset so that a stop requested during an earlier test does not end this one.
        stopRequested = false;

        currentStage = START_TEST;
        // The listener gets onTestStarted later, when the main thread handles this message,
        // possibly after the fields below were cleared.
        postToHandler(currentStage, true);

        // clean previous test information
        progressPercent = 0;
        pingMs = 0;
        jitterMs = 0;
        downloadSpeedMbps = 0;
        uploadSpeedMbps = 0;
        startTimeMs = 0;
        endTimeMs = 0;
        downloadTransferredMb = 0;
        uploadTransferredMb = 0;
        downloadThreadsUsed = 0;
        uploadThreadsUsed = 0;
        latitude = 0;
        longitude = 0;
        accuracy = 0;
        altitude = 0;
        speed = 0;

        // The thread runs run(). The sample lists and maps are created there, not here.
        testThread = new Thread(this);
        testThread.start();
    }


    /**
     * Does the whole test in order: listeners and location, server lookup, ping, download, upload,
     * checks, the result, then a background save and log. Any Throwable stops the helpers, posts
     * FATAL_ERROR and clears testThread. setTestRunning(false) is reached on every end after it
     * was set true. Returns before that point skip it.
     */
    @Override
    public void run() {
        try {
            // API 28 and up only. The callback keeps the latest ServiceState so the log can
            // include cell bandwidths.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                SdkUtils.listenServiceState(context, new SdkUtils.ServiceStateCallback() {
                    @Override
                    public void onServiceStateChanged(ServiceState serviceState) {
                        SpeedTestRunner.this.serviceState = serviceState;
                    }
                });
            }

            // Failures are ignored here. buildResultLog later reads the indoor probability and
            // leaves it out when it is null or the read fails.
            try {
                IndoorProbabilityDetector.getInstance().startActivityTransitions(context);
            } catch (Exception ignore) {
            }

            // This listener appends event 300 payloads to crossTrafficStatsErrors and ignores all
            // other events.
            MonitorThread.MonitorListener monitorListener = new MonitorThread.MonitorListener() {
                @Override
                public void onEvent(int event, Object o) {
                    switch (event) {
                        case 300:
                            crossTrafficStatsErrors += o;
                            break;
                    }
                }
            };

            // A monitor that exists but is not ready gets this listener. A missing or stopped
            // monitor is replaced with a new one built with it. A monitor that is ready and
            // running is reused without this listener.
            if (monitorThread != null && !monitorThread.isReady()) {
                monitorThread.addListener(monitorListener);
            } else if (monitorThread == null || !monitorThread.isRunning()) {
                monitorThread = new MonitorThread(context, monitorListener);
                monitorThread.start();
            }

            try {
                // The request is asynchronous. A fix arriving after the result was built does not
                // reach the result, and buildResultLog then looks up its own location.
                new LocationTracker(context).requestLocationAsync(context, new LocationTracker.LocationReceiver() {
                    @Override
                    public void onLocationReceived(Location location) {
                        // Fixes with zero accuracy are ignored, so the fields stay at 0.
                        if (location != null && location.getAccuracy() != 0) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            accuracy = location.getAccuracy();
                            altitude = location.getAltitude();
                            speed = location.getSpeed();
                        }
                    }
                });
            } catch (Exception ignored) {
            }

            // New lists each run, so samples from an earlier test on the same instance are not
            // mixed in.
            linkSpeedSamples = new ArrayList<>();
            pingToRouterSamples = new ArrayList<>();
            rssiSamples = new ArrayList<>();
            downloadUsedThreadSamples = new ArrayList<>();
            uploadUsedThreadSamples = new ArrayList<>();
            poorDominanceCounts = new SparseIntArray();
            serviceStateMap = new HashMap<>();
            signalStrengthMap = new HashMap<>();

            currentStage = FINDING_BEST_SERVER;
            postToHandler(currentStage, true);

            // The null check after the call reads server as the callback has left it by that
            // point. If it is still null, the run ends with no result and no FINISHED message. A
            // failing callback posts FETCH_SERVER_FAILED.
            if (server == null) {
                ApiClient.fetchBestServer(context, new ServerLookupCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        server = (Server) data;
                        if (server == null) {
                            postToHandler(FETCH_SERVER_FAILED, "Success request but null server");
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        postToHandler(FETCH_SERVER_FAILED, message);
                    }
                }, false);

                if (server == null) {
                    testThread = null;
                    return;
                }
            }

            // A stop is honored only at fixed checkpoints like this one and inside the stage
            // loops. Each checkpoint posts ERROR with text naming where the test stopped.
            if (stopRequested) {
                currentStage = ERROR;
                postToHandler(currentStage, "'stop threads' action. before PING stage");
                testThread = null;
                return;
            }

            // Taken after the server lookup, so the lookup time is not part of the test length.
            startTimeMs = System.currentTimeMillis();
            // run test
            if (!runPingStage()) {
                testThread = null;
                return;
            }

            if (stopRequested) {
                currentStage = ERROR;
                postToHandler(currentStage, "'stop threads' action. after PING stage");
                testThread = null;
                return;
            }

            // Marks a test as running through SdkUtils. The failure returns below and the end of
            // run set it back to false.
            SdkUtils.setTestRunning(context, true);

            {
                //wait for upnp results
                int retryCount = 25;
                // Waits at most 25 rounds of 100 ms, about 2.5 s, for the monitor to report ready,
                // then continues either way and logs each wait.
                while (retryCount-- > 0) {
                    if (!monitorThread.isReady())
                        SdkUtils.sleep(100);
                    else
                        break;

                    Logger.logEvent("SpeedTest", "Waiting UPNP devices...");
                }
            }

            // The helpers start after the ping stage, so their samples cover the two transfer
            // stages. The Wi-Fi ones return at once when Wi-Fi is not connected.
            startWifiSignalSampling();
            startWifiPing();
            startCellSampling();
            startPhoneStateListener();
            SdkUtils.sleep(500);
            // Bytes received by this app's uid before the stage, from TrafficStats. The difference
            // after the stage is one of two estimates of the test's own traffic.
            double rxMbAtStart = getRxMb();
            int seqNum = 0;
            // Snapshot 0 opens the download window. seqNum picks the trafficBytes slot, 0 to 3 in
            // order.
            startMonitor(seqNum++);

            ArrayList<Long> downloadResults = new ArrayList<>();
            long downloadStartMs = System.currentTimeMillis();
            // A limited network forces a single starting thread. The stage may still add threads
            // up to the extra count from the options.
            int downloadThreads = SdkUtils.isLimitedNetwork(context) ? 1 : testOptions.getDownloadThreadsCount();
            // A failing stage has already posted ERROR and marked its threads stopped. Here the
            // helpers are stopped and the running flag is cleared.
            if (!runDownloadStage(downloadThreads, downloadResults)) {
                testThread = null;
                SdkUtils.setTestRunning(context, false);
                stopAllThreads();
                return;
            }

            long downloadTimeMs = System.currentTimeMillis() - downloadStartMs;
            double rxMbAtFinish = getRxMb();
            // MB received by this app's uid during the stage. The cross-traffic check uses the
            // larger of this and the threads' own downloadTransferredMb.
            double rxMbForTest = rxMbAtFinish - rxMbAtStart;

            // Snapshot 1 closes the download window. Snapshot 2, after the pause and the transmit
            // reading, opens the upload window.
            startMonitor(seqNum++);
            SdkUtils.sleep(500);
            double txMbAtStart = getTxMb();
            startMonitor(seqNum++);

            ArrayList<Long> uploadResults = new ArrayList<>();
            long uploadStartMs = System.currentTimeMillis();
            // Same single-thread rule for a limited network as the download stage.
            int uploadThreads = SdkUtils.isLimitedNetwork(context) ? 1 : testOptions.getUploadThreadsCount();
            if (!runUploadStage(uploadThreads, uploadResults)) {
                testThread = null;
                SdkUtils.setTestRunning(context, false);
                stopAllThreads();
                return;
            }

            long uploadTimeMs = System.currentTimeMillis() - uploadStartMs;
            double txMbAtFinish = getTxMb();
            double txMbForTest = txMbAtFinish - txMbAtStart;

            // Snapshot 3 closes the upload window. The helpers stop before the sample lists are
            // read below.
            startMonitor(seqNum++);
            stopWifiSignalSampling();
            stopWifiPing();
            stopCellSampling();
            stopPhoneStateListener();

            SdkUtils.sleep(500);

            // normalize
            ArrayList<Double> rssiNormalizedSamples = new ArrayList<>();
            // calculateSignalLevel maps each dBm reading to a level from 0 to 10, so the RSSI
            // spread is measured on that scale rather than in dBm.
            for (Integer sample : rssiSamples) {
                double level = WifiManager.calculateSignalLevel(sample, 11);
                rssiNormalizedSamples.add(level);
            }

            // With no Wi-Fi the lists are empty and the loops below add nothing, which leaves both
            // spreads at 0 and no warning.
            double averageLinkSpeedSampleValue = SdkUtils.average(linkSpeedSamples);
            double averageRssiSampleValue = SdkUtils.average(rssiNormalizedSamples);
            // The spread of each set: the samples' mean distance from their average, in percent of it.
            double linkSpeedSpread = 0, rssiSpread = 0;
            // Example: link speeds 100, 80 and 120 average 100. The distances 0, 20 and 20 each
            // count 20 × 100 / 100 / 3 = 6.67, giving a spread of 13.33, which is under the
            // threshold of 15.
            for (Double sample : linkSpeedSamples) linkSpeedSpread += Math.abs(sample - averageLinkSpeedSampleValue) * 100 / averageLinkSpeedSampleValue / linkSpeedSamples.size();
            for (Double sample : rssiNormalizedSamples) rssiSpread += Math.abs(sample - averageRssiSampleValue) * 100 / averageRssiSampleValue / rssiNormalizedSamples.size();

            // check wi-fi instability: link speed or signal level spread above 15%
            if (linkSpeedSpread > wifiInstabilityThreshold || rssiSpread > wifiInstabilityThreshold) {
                // This is only a warning. The test goes on, and the flag is logged.
                unstableWifi = true;
                postToHandler(WARNING, "Your wi-fi is unstable at the moment");
            }

            endTimeMs = System.currentTimeMillis();

            // check cross traffic
            Float downloadCrossTrafficSpeedMbps = null;
            // Nullable so that a value that cannot be computed, or comes out negative, is left out
            // of the result and the log.
            Float uploadCrossTrafficSpeedMbps = null;
            Float downloadCrossTrafficTransferredMb = null;
            Float uploadCrossTrafficTransferredMb = null;
            try {
                // MB that the router monitor saw between snapshots 0 and 1, and between 2 and 3.
                downloadCrossTrafficTransferredMb = (float) (trafficBytes[1] - trafficBytes[0]) / 1024 / 1024;
                uploadCrossTrafficTransferredMb = (float) (trafficBytes[3] - trafficBytes[2]) / 1024 / 1024;
                // The other traffic is the monitor's MB minus the larger of the test's own two
                // estimates, in Mbps over the stage time. Example: monitor 60 MB, threads 45 MB
                // and app 48 MB over 10 000 ms gives (60 − 48) × 8 / 10 = 9.6 Mbps.
                downloadCrossTrafficSpeedMbps = (float) ((downloadCrossTrafficTransferredMb - Math.max(downloadTransferredMb, rxMbForTest)) * 8 / (downloadTimeMs / 1000.0));
                uploadCrossTrafficSpeedMbps = (float) ((uploadCrossTrafficTransferredMb - Math.max(uploadTransferredMb, txMbForTest)) * 8 / (uploadTimeMs / 1000.0));
                downloadCrossTrafficSpeedMbps = SdkUtils.round(downloadCrossTrafficSpeedMbps, 2);
                uploadCrossTrafficSpeedMbps = SdkUtils.round(uploadCrossTrafficSpeedMbps, 2);
                downloadCrossTrafficTransferredMb = SdkUtils.round(downloadCrossTrafficTransferredMb, 4);
                uploadCrossTrafficTransferredMb = SdkUtils.round(uploadCrossTrafficTransferredMb, 4);
            } catch (Exception ignore) {
                // values computed before the failure are kept
            }
            // A negative value means the monitor saw less than the test itself moved, as when the
            // slots stayed at 0. Such a value is dropped, not reported.
            if (downloadCrossTrafficSpeedMbps != null && downloadCrossTrafficSpeedMbps < 0) downloadCrossTrafficSpeedMbps = null;
            if (uploadCrossTrafficSpeedMbps != null && uploadCrossTrafficSpeedMbps < 0) uploadCrossTrafficSpeedMbps = null;
            // Cross traffic above 10% of the measured speed raises a warning. For a 50 Mbps
            // download, anything over 5 Mbps counts.
            if (downloadCrossTrafficSpeedMbps != null && downloadCrossTrafficSpeedMbps > downloadSpeedMbps * 0.1) {
                crossTraffic = true;
                postToHandler(WARNING, "Heavy use on your local network (download)");
            }
            if (uploadCrossTrafficSpeedMbps != null && uploadCrossTrafficSpeedMbps > uploadSpeedMbps * 0.1) {
                crossTraffic = true;
                postToHandler(WARNING, "Heavy use on your local network (upload)");
            }

            String deviceInfo = android.os.Build.MANUFACTURER + "|" + android.os.Build.MODEL;
            String networkOperator = AppInfo.getNetworkOperator(context);

            // Stays -1 on Wi-Fi. Otherwise it starts at 0 and takes the active network's subtype,
            // falling back to SdkUtils.getNetworkSubtype when that is 0.
            Integer connectionType = -1;
            if (!SdkUtils.isWifiConnected(context)) {
                connectionType = 0;
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null && cm.getActiveNetworkInfo() != null) {
                    connectionType = cm.getActiveNetworkInfo().getSubtype();
                }
                if (connectionType == 0) {
                    connectionType = SdkUtils.getNetworkSubtype(context);
                }
                // Subtypes 100 and 101 are reported as 20.
                if (connectionType != null && (connectionType == 100 || connectionType == 101)) {
                    connectionType = 20;
                }
            }

            long cellId = -1;
            int cellSignalStrength = -1;
            // The signal value is the first key of the first non-empty map of the serving cell,
            // checked GSM, then LTE, WCDMA and CDMA. Both values stay -1 when there is no serving
            // cell.
            Cell servingCell = Cell.getServingCell(Cell.getCellInfos(context));
            if (servingCell != null) {
                cellId = servingCell.getCellId();
                if (servingCell.getGsmCells().size() > 0) {
                    cellSignalStrength = servingCell.getGsmCells().keyAt(0);
                } else if (servingCell.getLteCells().size() > 0) {
                    cellSignalStrength = servingCell.getLteCells().keyAt(0);
                } else if (servingCell.getWcdmaCells().size() > 0) {
                    cellSignalStrength = servingCell.getWcdmaCells().keyAt(0);
                } else if (servingCell.getCdmaCells().size() > 0) {
                    cellSignalStrength = servingCell.getCdmaCells().keyAt(0);
                }
            }

            String connectionTypeHuman;
            // Wi-Fi is checked again here. Otherwise the name comes from the numeric connection
            // type.
            if (SdkUtils.isWifiConnected(context))
                connectionTypeHuman = "WIFI";
            else
                connectionTypeHuman = SdkUtils.connectionTypeName(connectionType);

            // Also assigns lastResult, which the background thread below reads. The jitter double
            // is cut to an int here, as it is in the FINISHED_PING payload.
            SpeedTestResult testResult = lastResult = new SpeedTestResult.Builder(context).
                    date(new Date()).
                    targetServer(server).
                    ping(pingMs).
                    downloadSpeed((float)downloadSpeedMbps).
                    uploadSpeed((float)uploadSpeedMbps).
                    length(endTimeMs - startTimeMs).
                    latitude(latitude).
                    longitude(longitude).
                    accuracy(accuracy).
                    speed(speed).
                    altitude(altitude).
                            downloadTransferredMb(downloadTransferredMb).
                            uploadTransferredMb(uploadTransferredMb).
                            downloadSamples(downloadResults).
                            uploadSamples(uploadResults).
                            pingToRouterSamples(pingToRouterSamples).
                            linkSpeedSamples(linkSpeedSamples).
                            RSSISamples(rssiSamples).
                            downloadCrossTrafficSpeed(downloadCrossTrafficSpeedMbps).
                            uploadCrossTrafficSpeed(uploadCrossTrafficSpeedMbps).
                            downloadCrossTrafficTransferredMb(downloadCrossTrafficTransferredMb).
                            uploadCrossTrafficTransferredMb(uploadCrossTrafficTransferredMb).
                            crossTrafficStatsErrors(crossTrafficStatsErrors).
                            downloadThreadsUsed(downloadThreadsUsed).
                            uploadThreadsUsed(uploadThreadsUsed).
                            testOptions(testOptions).
                            jitter((int) jitterMs).
                            preTestPingSamples(preTestPingSamples).
                            downloadUsedThreadSamples(downloadUsedThreadSamples).
                            uploadUsedThreadSamples(uploadUsedThreadSamples).
                    deviceInfo(deviceInfo).
                    networkOperator(networkOperator).
                    connectionType(connectionType).
                    connectionTypeHuman(connectionTypeHuman).
                    cellId(cellId).
                    cellSignalStrength(cellSignalStrength).
                    build();

            currentStage = FINISHED;
            // FINISHED is posted before the save and the log, so the listener does not wait for
            // the network.
            postToHandler(currentStage, testResult);

            // Upload and logging run on their own thread so they do not hold up run. Results
            // against a server with Id 0 are not saved through the API but are still logged.
            // poorDominanceCounts is cloned so the log gets a fixed copy.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only a result that passes isValid is saved or logged. Any exception in
                    // either step is swallowed.
                    try {
                        if (lastResult != null && lastResult.isValid()) {
                            if (lastResult.getServer().Id != 0) {
                                ApiClient.saveTestResult(context, lastResult, true);
                            }
                            buildResultLog(context, lastResult, poorDominanceCounts.clone(), serviceStateMap, signalStrengthMap);
                        }
                    } catch (Exception ignore) {
                    }
                }
            }).start();

            // Cleared while the background thread may still be saving or sending, so a new start
            // can begin during that time.
            testThread = null;
        } catch (Throwable t) {
            // Stops the helpers on any Throwable, errors included. setTestRunning(false) follows
            // after the catch.
            stopWifiSignalSampling();
            stopWifiPing();
            stopCellSampling();
            stopPhoneStateListener();
            postToHandler(FATAL_ERROR, t.getMessage());
            testThread = null;
        }

        SdkUtils.setTestRunning(context, false);
    }

    /**
     * Total bytes received by this app's uid, in MB. An exception from TrafficStats gives 0.
     */
    private double getRxMb() {
        long bytes;
        try {
            bytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
        } catch (Exception ignored) {
            return 0;
        }
        return bytes / 1024.0 / 1024.0;
    }

    /**
     * Same as getRxMb, for transmitted bytes.
     */
    private double getTxMb() {
        long bytes;
        try {
            bytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
        } catch (Exception ignored) {
            return 0;
        }
        return bytes / 1024.0 / 1024.0;
    }

    /**
     * Pings the Wi-Fi gateway once a second for the time of both stages plus 2 s, adding the time=
     * value of each reply to pingToRouterSamples. Returns at once without Wi-Fi.
     */
    private void startWifiPing() {
        if (!SdkUtils.isWifiConnected(context)) return;

        wifiPingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                wifiPingRunning = true;
                // Example: 10 000 ms download and 10 000 ms upload give (10 000 + 10 000 + 2000) /
                // 1000 = 22 seconds.
                int countSeconds = (testOptions.getDownloadTimeMs() + testOptions.getUploadTimeMs() + 2000) / 1000;
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                // dhcpInfo.gateway holds the address as an int, and formatIpAddress turns it into
                // dotted text for the command.
                String routerIpAddress = Formatter.formatIpAddress(dhcpInfo.gateway);

                try {
                    // -w sets an overall deadline in seconds, so the process ends by itself. -i 1
                    // sends one probe a second, -n prints numeric output, -s sets the payload
                    // size, -t the TTL, and -W the wait for each reply.
                    String pingCommand = "ping -i 1 -n -s 32 -t 128 -w " + countSeconds + " -W 10 -v " + routerIpAddress;
                    Process pingProcess = Runtime.getRuntime().exec(pingCommand);
                    // A local deadline as well. The loop also ends once stopWifiPing clears
                    // wifiPingRunning, but both checks run only after a line has been read.
                    final long timeLimit = System.currentTimeMillis() + countSeconds * 1000;
                    BufferedReader stdInput = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));
                    String line;
                    while ((line = stdInput.readLine()) != null) {
                        if (System.currentTimeMillis() >= timeLimit || !wifiPingRunning) break;
                        try {
                            // Blank lines, the header, and the summary and statistics lines are
                            // skipped. Only reply lines that contain time= are parsed.
                            if (line.isEmpty()
                                    || line.contains("statistics")
                                    || line.contains("min/avg/max/mdev")
                                    || line.contains("bytes of data.")
                                    || line.contains(" packets transmitted, ")) {
                                // skip
                            } else {
                                if (line.contains("time=")) {
                                    String pingKeyword = "time=";
                                    // Example: for a reply ending in time=3.21 ms, the text
                                    // between time= and the last ms is 3.21 with a trailing space.
                                    // Double.valueOf trims the space and gives 3.21. A line that
                                    // fails to parse is skipped by the inner catch.
                                    int index = line.lastIndexOf(pingKeyword);
                                    int index2 = line.lastIndexOf("ms");
                                    if (index >= 0 && index2 >= 0) {
                                        String ping = line.substring(index + pingKeyword.length(), index2);
                                        pingToRouterSamples.add(Double.valueOf(ping));
                                    }
                                }
                            }
                        } catch (Exception ignore) {
                        }
                    }
                } catch (Exception ignore) {
                } finally {
                    // Cleared in finally, so the flag is false once the thread ends, even after an
                    // exception.
                    wifiPingRunning = false;
                }
            }
        });
        wifiPingThread.start();
    }

    /**
     * Runs a Looper on its own thread, so the listener's callbacks arrive there rather than on the
     * test thread or the main thread.
     */
    private void startPhoneStateListener() {
        phoneStateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare must come before the listener is created, so that the listener
                // binds to this thread's looper.
                Looper.prepare();
                phoneStateLooper = Looper.myLooper();
                phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onServiceStateChanged(ServiceState serviceState) {
                        super.onServiceStateChanged(serviceState);
                        try {
                            if (serviceState != null) {
                                String state = serviceState.toString();
                                // Compares hashes of the whole toString text. Only a change from
                                // the previous entry is stored, keyed by the time it arrived.
                                if (!SdkUtils.hash(state).contentEquals(serviceStateHash)) {
                                    serviceStateMap.put(System.currentTimeMillis(), state);
                                    serviceStateHash = SdkUtils.hash(state);
                                }
                            }
                        } catch (Exception ignore) {
                        }
                    }

                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        super.onSignalStrengthsChanged(signalStrength);
                        try {
                            if (signalStrength != null) {
                                String ss = signalStrength.toString();
                                if (!SdkUtils.hash(ss).contentEquals(signalStrengthHash)) {
                                    signalStrengthMap.put(System.currentTimeMillis(), ss);
                                    signalStrengthHash = SdkUtils.hash(ss);
                                }
                            }
                        } catch (Exception ignore) {
                        }
                    }
                };

                TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Registers for both signal strength and service state changes with one call,
                // using the combined flags.
                telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);

                // Blocks here until stopPhoneStateListener quits this looper.
                Looper.loop();
            }
        });

        phoneStateThread.start();
    }

    /**
     * Unlike the Wi-Fi helpers, this one runs on any connection type.
     */
    private void startCellSampling() {
        cellSamplingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Once per second the serving cell's close rivals are counted into
                    // poorDominanceCounts. An interrupt during the sleep throws
                    // InterruptedException, which ends the loop.
                    while (!Thread.interrupted()) {
                        // Samples continue until stopCellSampling interrupts the thread.
                        NetworkModule.saveCellInfo(Cell.getCellInfos(context), poorDominanceCounts);
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    // exit
                }
            }
        });
        cellSamplingThread.start();
    }

    private void startWifiSignalSampling() {
        // Without Wi-Fi no thread is started, and the link speed and RSSI lists stay empty for
        // this test.
        if (!SdkUtils.isWifiConnected(context)) return;

        wifiSignalThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    wifiSignalRunning = true;
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // Link speed is sampled once per second and skipped when unavailable. RSSI is
                    // read each second from a fresh WifiInfo.
                    while (wifiSignalRunning) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        Integer linkSpeed = CacheStatusLog.getWifiLinkSpeed(context);
                        if (linkSpeed != null)
                            linkSpeedSamples.add(Double.valueOf(linkSpeed));

                        // getRssi is in dBm. run later maps each value to a level from 0 to 10 for
                        // the stability check.
                        rssiSamples.add(wifiInfo.getRssi());

                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    // exit
                }
            }
        });
        wifiSignalThread.start();
    }

    /**
     * Clearing the flag ends the read loop at its next line. The ping process itself ends by its
     * -w deadline.
     */
    private void stopWifiPing() {
        wifiPingRunning = false;
        if (wifiPingThread != null) {
            wifiPingThread.interrupt();
        }
    }

    /**
     * Does nothing when sampling never started.
     */
    private void stopCellSampling() {
        if (cellSamplingThread != null) {
            cellSamplingThread.interrupt();
        }
    }

    /**
     * The flag stops the loop at its next check, and the interrupt cuts the one-second sleep
     * short.
     */
    private void stopWifiSignalSampling() {
        wifiSignalRunning = false;
        if (wifiSignalThread != null) {
            wifiSignalThread.interrupt();
        }
    }

    /**
     * Unregisters with LISTEN_NONE first and then interrupts the thread and quits its looper.
     * Failures in either step are ignored so the other still runs.
     */
    private void stopPhoneStateListener() {
        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Unregistering first stops callbacks before the looper that delivers them is quit.
            telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception ignored) {
        }

        try {
            if (phoneStateThread != null) {
                phoneStateThread.interrupt();
            }
            if (phoneStateLooper != null) {
                // quit is what makes Looper.loop return, so phoneStateThread can finish.
                phoneStateLooper.quit();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The same four stops as run's catch block, used when a transfer stage fails.
     */
    private void stopAllThreads() {
        stopWifiSignalSampling();
        stopWifiPing();
        stopCellSampling();
        stopPhoneStateListener();
    }

    /**
     * Adds a monitor listener for one snapshot and calls refresh. The captured stage picks the
     * slot: 0 and 1 take event 100 values, 2 and 3 take event 200 values, each parsed from the
     * event's text as a long. Returns without Wi-Fi, leaving the slots unchanged.
     */
    private void startMonitor(final int stage) {
        if (!SdkUtils.isWifiConnected(context)) return;

        MonitorThread.MonitorListener monitorListener = new MonitorThread.MonitorListener() {
            @Override
            public void onEvent(int event, Object o) {
                switch (event) {
                    case 100:
                        if (stage == 0 || stage == 1) {
                            trafficBytes[stage] = Long.valueOf(o.toString());
                        }
                        break;
                    case 200:
                        if (stage == 2 || stage == 3) {
                            trafficBytes[stage] = Long.valueOf(o.toString());
                        }
                        break;
                    case 300:
                        crossTrafficStatsErrors += o;
                        break;
                }
            }
        };
        monitorThread.addListener(monitorListener);
        monitorThread.refresh();
    }

    /**
     * Pings the server domain through PingRunner. The ping is the result's minimum RTT, and the
     * jitter is the mean absolute difference of consecutive samples. Exceptions are swallowed, and
     * the method returns true in every case, including after posting ERROR.
     */
    public boolean runPingStage() {
        try {
            currentStage = STARTED_PING;
            postToHandler(currentStage, true);
            // Ping a server
            PingRunner.PingResult result = PingRunner.ping(server.Domain, 10, 5, 0.2);
            preTestPingSamples = new ArrayList<>(result.rttSamples);

            // Example: samples 20, 24, 21 and 30 give differences 4, 3 and 9. Their sum of 16 over
            // 3 gives a jitter of 5.33 ms.
            List<Float> jitter = new ArrayList<Float>();
            float delta = 0;
            float last = -1;
            Iterator<Float> it = preTestPingSamples.iterator();
            while (it.hasNext()) {
                Float sample = it.next();
                // last starts at -1 to mean no previous sample, so the first sample adds no
                // difference.
                if (last != -1) {
                    Float d = Math.abs(sample - last);
                    jitter.add(d);
                    delta += d;
                }
                last = sample;
            }

            // -1 marks no reply. A single sample gives a ping but a jitter of -1, since it has no
            // pair.
            if (preTestPingSamples.isEmpty()) pingMs = -1;
            else pingMs = (int) result.min;

            if (jitter.isEmpty()) jitterMs = -1;
            else
                jitterMs = delta / jitter.size();

            // Connectivity decides between FINISHED_PING and ERROR, and run continues either way.
            if (SdkUtils.isNetworkConnected(context)) {
                currentStage = FINISHED_PING;
                postToHandler(currentStage, new Integer[]{pingMs, (int)jitterMs});
            } else {
                currentStage = ERROR;
                postToHandler(currentStage, "No connection. PING stage");
            }

        } catch (Exception ignored) {
        }

        return true;
    }

    /**
     * Starts the given number of DownloadThreads on one test file and waits for first bytes. It
     * may discard a warm-up period, then samples throughput every sample period until the threads
     * finish or the test time passes, adding threads when the speed per thread is high. Returns
     * false after posting ERROR on timeout, lost connection or stop. Otherwise it stores the
     * speed, MB and thread count in the fields.
     */
    public  boolean runDownloadStage(int threads, List<Long> downloadResults) {
        currentStage = DOWNLOAD_STARTED;
        postToHandler(currentStage, true);

        // run download stage
        String testBaseUrl;
        // Id 0 uses the server's custom download URL. Other servers use their download folder with
        // image31.jpg.
        if (server.Id != null && server.Id == 0) {
            testBaseUrl = server.CustomDownloadURL;
        } else {
            testBaseUrl = server.Scheme + "://" + server.Domain + server.DownloadFolderPath + "image31.jpg";
        }
        int additionalThreadsCount = testOptions.getAdditionalThreadsCount();
        // The extra threads are created up front but started only when the speed rule below asks
        // for them.
        DownloadThread[] downloadThreads = new DownloadThread[additionalThreadsCount + threads];
        for (int i = 0; i < downloadThreads.length; i++) {
            // A random getId query gives each thread's request a distinct URL.
            downloadThreads[i] = new DownloadThread(i, testBaseUrl + "?getId=" + UUID.randomUUID().toString());
        }
        for (int i = 0; i < threads; i++) {
            downloadThreads[i].start();
        }

        // wait until one of the threads receives data or the connection timeout passes
        boolean connectionTimeout = true;
        long connectionTimeoutAt = System.currentTimeMillis() + testOptions.getConnectionTimeoutMs();
        // Loops without sleeping until any started thread has read bytes. Past the connection
        // timeout, every thread, started or not, is marked stopped and the stage fails.
        while (connectionTimeout) {
            for (int i = 0; i < threads; i++) {
                if (downloadThreads[i].bytesRead != 0) {
                    connectionTimeout = false;
                    break;
                } else if (System.currentTimeMillis() > connectionTimeoutAt) {
                    for (int j = 0; j < downloadThreads.length; j++) {
                        downloadThreads[j].stopped = true;
                    }
                    currentStage = ERROR;
                    postToHandler(currentStage, "Connection timeout. DOWNLOAD stage");
                    return false;
                }
            }
        }

        //skip first samples
        if (testOptions.getSkipFirstSamplesTimeMs() > 0) {
            // After the warm-up sleep, resetBytesRead is called on each started thread, so the
            // speed samples count from this point.
            SdkUtils.sleep(testOptions.getSkipFirstSamplesTimeMs());
            for (int i = 0; i < threads; i++) {
                downloadThreads[i].resetBytesRead();
            }
        }

        // calculate download speed
        long threadsTransferred = 0;
        boolean finished = false;
        // Cleared so the window holds only this stage's samples.
        downloadSlidingWindow.clear();
        long timePassed = 0;
        long previousTransferredTotal = 0;

        long startTime = System.currentTimeMillis();
        long previousTime = startTime;
        long now = 0;
        double speedMbps = 0;

        while (!finished) {
            try {
                // check for internet connection or stop request
                int progress = ((int) (timePassed * 100 / (testOptions.getDownloadTimeMs() - testOptions.getSkipFirstSamplesTimeMs())));
                // The connection and stop check runs only when the integer progress percent is a
                // multiple of 19: 0, 19, 38, 57, 76 or 95. The first pass always checks, since
                // timePassed starts at 0. Example: with 10 000 ms of measured time, 1900 to 1999
                // ms elapsed gives 19. Passes that land between these values skip the check.
                if (progress % 19 == 0) {
                    if (!SdkUtils.isNetworkConnected(context) || stopRequested) {
                        for (int j = 0; j < downloadThreads.length; j++) {
                            downloadThreads[j].stopped = true;
                        }
                        currentStage = ERROR;
                        postToHandler(currentStage, "No connection or 'stop threads' action. DOWNLOAD stage");
                        return false;
                    }
                }

                // Sleeps first, then adds up bytesRead over the started threads.
                SdkUtils.sleep(testOptions.getDownloadSampleTimeMs());

                threadsTransferred = 0;
                long currentTime = System.currentTimeMillis();
                // finished stays true only if every started thread reports finished.
                finished = true;
                for (int i = 0; i < threads; i++) {
                    if (finished) {
                        finished = downloadThreads[i].isFinished();
                    }
                    threadsTransferred += downloadThreads[i].bytesRead;
                }

                timePassed = (currentTime - startTime);
                // now is the average rate since sampling began, because bytes × 8 / ms gives
                // kilobits per second. Example: 12 500 000 bytes after 2000 ms is 50 000 kbps.
                now = (threadsTransferred * 8 / timePassed); // in Kbps

                // determine speed in Mbps
                if (testOptions.isValidSlidingWindow()) {
                    // The rate over the last period only: new bytes since the previous sample × 8
                    // / elapsed ms, in kbps.
                    long speedSample = ((threadsTransferred - previousTransferredTotal) * 8 / (currentTime - previousTime));
                    downloadResults.add(speedSample);
                    // Removes entries older than the window from the oldest end. The TreeMap keeps
                    // its keys sorted, so firstKey is the oldest entry.
                    while (!downloadSlidingWindow.isEmpty() && (System.currentTimeMillis() - downloadSlidingWindow.firstKey() > testOptions.getDownloadValidSlidingWindowTimeMs())) {
                        downloadSlidingWindow.remove(downloadSlidingWindow.firstKey());
                    }
                    downloadSlidingWindow.put(System.currentTimeMillis(), speedSample);
                    previousTransferredTotal = threadsTransferred;
                    long sum = 0;
                    for (int j = 0; j < downloadResults.size(); j++) {
                        sum += downloadResults.get(j);
                    }
                    speedMbps = Math.max(now, sum / downloadResults.size()) / 1000.0;
                    Set<Long> keys = downloadSlidingWindow.keySet();
                    long windowSum = 0;
                    for (Long key : keys) {
                        windowSum += downloadSlidingWindow.get(key);
                    }
                    // The window mean in kbps, divided by 1000. The long division truncates before
                    // the divide. Example: entries 48 000, 52 000 and 50 000 give 150 000 / 3 = 50
                    // 000, or 50.0 Mbps.
                    speedMbps = windowSum / downloadSlidingWindow.size() / 1000.0;
                } else {
                    long speedSample = ((threadsTransferred - previousTransferredTotal) * 8 / (currentTime - previousTime));
                    downloadResults.add(speedSample);
                    previousTransferredTotal = threadsTransferred;
                    long sum = 0;
                    for (int j = 0; j < downloadResults.size(); j++) {
                        sum += downloadResults.get(j);
                    }
                    // Without a window, the speed is the larger of the running average and the
                    // mean of all period samples, in Mbps.
                    speedMbps = Math.max(now, sum / downloadResults.size()) / 1000.0;
                }

                // add more threads if needed
                if ((speedMbps / testOptions.getSpeedLimitForAdditionalThreadsMbps()) > threads && threads < downloadThreads.length) {
                    threads++;
                    for (int i = 0; i < threads; i++) {
                        if (downloadThreads[i].getState() == Thread.State.NEW) {
                            downloadThreads[i].start();
                        }
                    }
                }
                // Records the thread count for each sample period, in order.
                downloadUsedThreadSamples.add(threads);
                // Emit progress
                progressPercent = (int) (100 * timePassed / (testOptions.getDownloadTimeMs() - testOptions.getSkipFirstSamplesTimeMs()));
                // clampSpeed keeps the displayed speed within 10% of its last value. The raw
                // speedMbps becomes the final result.
                downloadSpeedMbps = clampSpeed(downloadSpeedMbps, speedMbps);
                postToHandler(DOWNLOAD_PROGRESS, new Double[]{(double) progressPercent, downloadSpeedMbps, threadsTransferred / 1024.0 / 1024});

                previousTime = currentTime;

                if (finished) break;

                // end of the test time
                if (timePassed >= (testOptions.getDownloadTimeMs() - testOptions.getSkipFirstSamplesTimeMs())) break;
            } catch (Exception e) {
                // any error ends the sampling
                break;
            }

        }

        // The MB total uses totalBytes from each started thread, not the bytesRead sum used for
        // the speed. Every started thread is marked stopped here.
        threadsTransferred = 0;

        for (int i = 0; i < threads; i++) {
            threadsTransferred += downloadThreads[i].totalBytes;
            downloadThreads[i].stopped = true;
        }

        progressPercent = 100;
        // convert to MB
        downloadTransferredMb = SdkUtils.round(threadsTransferred / 1024.0 / 1024, 4);
        // The final speed is the unclamped value from the last sample, so it may differ from the
        // last progress value shown.
        downloadSpeedMbps = speedMbps;

        currentStage = DOWNLOAD_FINISHED;
        postToHandler(currentStage, downloadSpeedMbps);

        downloadThreadsUsed = threads;
        SdkUtils.sleep(500);
        return true;
    }

    /**
     * Mirrors runDownloadStage with UploadThreads, bytesWritten and the upload options. The
     * timeout, warm-up, progress check, window and thread rules work the same way.
     */
    public boolean runUploadStage(int threads, List<Long> uploadResults) {
        currentStage = UPLOAD_STARTED;
        postToHandler(currentStage, true);

        // run upload stage
        String testBaseUrl;
        // Id 0 posts to the custom upload URL. Other servers use their upload folder and an upload
        // file whose extension is server.Script.
        if (server.Id != null && server.Id == 0) {
            testBaseUrl = server.CustomUploadURL;
        } else {
            testBaseUrl = server.Scheme + "://" + server.Domain + server.UploadFolderPath + "upload." + server.Script;
        }
        int additionalThreadsCount = testOptions.getAdditionalThreadsCount();
        UploadThread[] uploadThreads = new UploadThread[additionalThreadsCount + threads];
        for (int i = 0; i < uploadThreads.length; i++) {
            uploadThreads[i] = new UploadThread(i, testBaseUrl + "?getId=" + UUID.randomUUID().toString());
        }
        for (int i = 0; i < threads; i++) {
            uploadThreads[i].start();
        }

        // wait until one of the threads sends data or the connection timeout passes
        boolean connectionTimeout = true;
        long connectionTimeoutAt = System.currentTimeMillis() + testOptions.getConnectionTimeoutMs();
        while (connectionTimeout) {
            for (int i = 0; i < threads; i++) {
                if (uploadThreads[i].bytesWritten != 0) {
                    connectionTimeout = false;
                    break;
                } else if (System.currentTimeMillis() > connectionTimeoutAt) {
                    for (int j = 0; j < uploadThreads.length; j++) {
                        uploadThreads[j].stopped = true;
                    }
                    currentStage = ERROR;
                    postToHandler(currentStage, "Connection timeout. UPLOAD stage");
                    return false;
                }
            }
        }

        //skip first samples
        if (testOptions.getSkipFirstSamplesTimeMs() > 0) {
            SdkUtils.sleep(testOptions.getSkipFirstSamplesTimeMs());
            for (int i = 0; i < threads; i++) {
                uploadThreads[i].resetBytesWritten();
            }
        }

        long threadsTransferred = 0;
        boolean finished = false;
        uploadSlidingWindow.clear();
        long timePassed = 0;
        long previousTransferredTotal = 0;

        long startTime = System.currentTimeMillis();
        long previousTime = startTime;
        long now = 0;
        double speedMbps = 0;

        while (!finished) {
            try {
                // check for internet connection or stop request
                int progress = ((int) (timePassed * 100 / (testOptions.getUploadTimeMs() - testOptions.getSkipFirstSamplesTimeMs())));
                // The same multiple-of-19 check as the download stage, measured against the upload
                // time.
                if (progress % 19 == 0) {
                    if (!SdkUtils.isNetworkConnected(context) || stopRequested) {
                        for (int j = 0; j < uploadThreads.length; j++) {
                            uploadThreads[j].stopped = true;
                        }
                        currentStage = ERROR;
                        postToHandler(currentStage, "No connection or 'stop threads' action. UPLOAD stage");
                        return false;
                    }
                }

                SdkUtils.sleep(testOptions.getUploadSampleTimeMs());

                threadsTransferred = 0;
                long currentTime = System.currentTimeMillis();
                finished = true;
                for (int i = 0; i < threads; i++) {
                    if (finished) {
                        finished = uploadThreads[i].isFinished();
                    }
                    threadsTransferred += uploadThreads[i].bytesWritten;
                }
                timePassed = (currentTime - startTime);
                // Example: 2 500 000 bytes written after 1000 ms is 20 000 kbps.
                now = (threadsTransferred * 8 / timePassed); // in Kbps

                // determine speed in Mbps
                if (testOptions.isValidSlidingWindow()) {
                    long speedSample = ((threadsTransferred - previousTransferredTotal) * 8 / (currentTime - previousTime));
                    uploadResults.add(speedSample);
                    while (!uploadSlidingWindow.isEmpty() && (System.currentTimeMillis() - uploadSlidingWindow.firstKey() > testOptions.getUploadValidSlidingWindowTimeMs())) {
                        uploadSlidingWindow.remove(uploadSlidingWindow.firstKey());
                    }
                    uploadSlidingWindow.put(System.currentTimeMillis(), speedSample);
                    previousTransferredTotal = threadsTransferred;
                    long sum = 0;
                    for (int j = 0; j < uploadResults.size(); j++) {
                        sum += uploadResults.get(j);
                    }
                    speedMbps = Math.max(now, sum / uploadResults.size()) / 1000.0;
                    Set<Long> keys = uploadSlidingWindow.keySet();
                    long windowSum = 0;
                    for (Long key : keys) {
                        windowSum += uploadSlidingWindow.get(key);
                    }
                    // The window mean in Mbps. Example: entries 18 000 and 22 000 kbps give 20.0.
                    speedMbps = windowSum / uploadSlidingWindow.size() / 1000.0;
                } else {
                    long speedSample = ((threadsTransferred - previousTransferredTotal) * 8 / (currentTime - previousTime));
                    uploadResults.add(speedSample);
                    previousTransferredTotal = threadsTransferred;
                    long sum = 0;
                    for (int j = 0; j < uploadResults.size(); j++) {
                        sum += uploadResults.get(j);
                    }
                    speedMbps = Math.max(now, sum / uploadResults.size()) / 1000.0;
                }

                // add more threads if needed
                if ((speedMbps / testOptions.getSpeedLimitForAdditionalThreadsMbps()) > threads && threads < uploadThreads.length) {
                    threads++;
                    for (int i = 0; i < threads; i++) {
                        if (uploadThreads[i].getState() == Thread.State.NEW) {
                            uploadThreads[i].start();
                        }
                    }
                }

                uploadUsedThreadSamples.add(threads);
                // Emit progress
                progressPercent = (int) (100 * timePassed / (testOptions.getUploadTimeMs() - testOptions.getSkipFirstSamplesTimeMs()));
                uploadSpeedMbps = clampSpeed(uploadSpeedMbps, speedMbps);
                postToHandler(UPLOAD_PROGRESS, new Double[]{(double) progressPercent, uploadSpeedMbps, threadsTransferred / 1024.0 / 1024});

                previousTime = currentTime;

                if (finished) break;

                // end of the test time
                if (timePassed >= (testOptions.getUploadTimeMs() - testOptions.getSkipFirstSamplesTimeMs())) break;
            } catch (Exception ignored) {
                // any error ends the sampling
                break;
            }
        }

        threadsTransferred = 0;

        // Only the threads started so far are summed and stopped.
        for (int i = 0; i < threads; i++) {
            threadsTransferred += uploadThreads[i].totalBytes;
            uploadThreads[i].stopped = true;
        }

        progressPercent = 100;

        // convert to MB
        uploadTransferredMb = SdkUtils.round(threadsTransferred / 1024.0 / 1024, 4);
        uploadSpeedMbps = speedMbps;

        currentStage = UPLOAD_FINISHED;
        postToHandler(currentStage, uploadSpeedMbps);

        uploadThreadsUsed = threads;
        SdkUtils.sleep(500);
        return true;
    }


    /**
     * Runs on the main thread and maps each code to one callback. Any Throwable from a bad payload
     * or from the listener is swallowed, so later messages still get through.
     */
    private void notifyListener(int update, Object result) {
        try {
            if (listener == null) return;

            // The string form serves the codes whose payload is a number or a message. A null
            // payload becomes the text null.
            String res = String.valueOf(result);
            switch (update) {
                case START_TEST:
                    listener.onTestStarted();
                    break;
                case FINDING_BEST_SERVER:
                    listener.onFindingBestServerStarted();
                    break;
                case STARTED_PING:
                    listener.onPingStarted();
                    break;
                // return the ping and jitter
                case FINISHED_PING:
                    // Payload built by runPingStage as ping then jitter, each -1 when missing.
                    Integer[] pingResults = (Integer[]) result;
                    listener.onPingFinished(pingResults[0], pingResults[1]);
                    break;
                case DOWNLOAD_STARTED:
                    listener.onDownloadTestStarted();
                    break;
                // update the UI with the info about download progress
                case DOWNLOAD_PROGRESS:
                    Double[] progressInfo = (Double[]) result;
                    // Payload from the stage loops: percent, clamped Mbps and MB moved so far. The
                    // percent is capped at 100, since the last sample can pass the planned time.
                    // The speed is rounded to two places.
                    int progress = progressInfo[0].intValue();
                    double speed = SdkUtils.round(progressInfo[1], 2);
                    double megaBytesTransferred = progressInfo[2];
                    progress = progress > 100 ? 100 : progress;
                    listener.onDownloadTestProgress(progress, speed, megaBytesTransferred);
                    break;
                // return the download speed
                case DOWNLOAD_FINISHED:
                    // Parses the Double posted at the end of the stage back from its string form.
                    double downloadSpeedValue = Double.parseDouble(res);
                    listener.onDownloadTestFinished(downloadSpeedValue);
                    break;
                case UPLOAD_STARTED:
                    listener.onUploadTestStarted();
                    break;
                // update the UI with the info about upload progress
                case UPLOAD_PROGRESS:
                    progressInfo = (Double[]) result;
                    progress = progressInfo[0].intValue();
                    speed = SdkUtils.round(progressInfo[1], 2);
                    megaBytesTransferred = progressInfo[2];
                    progress = progress > 100 ? 100 : progress;
                    listener.onUploadTestProgress(progress, speed, megaBytesTransferred);
                    break;
                // return the upload speed
                case UPLOAD_FINISHED:
                    double uploadSpeedValue = Double.parseDouble(res);
                    listener.onUploadTestFinished(uploadSpeedValue);
                    break;
                // return the final result
                case FINISHED:
                    listener.onTestFinished((SpeedTestResult) result);
                    break;
                // the test was interrupted
                case ERROR:
                    listener.onTestInterrupted(res);
                    break;
                case WARNING:
                    listener.onTestWarning(res);
                    break;
                case FATAL_ERROR:
                    listener.onTestFatalError(res);
                    break;
                case FETCH_SERVER_FAILED:
                    // The failure message is not passed to the listener.
                    listener.onFetchServerFailed();
                    break;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Messages posted before start has created the handler are dropped.
     */
    private void postToHandler(int update, Object result) {
        Message msg = new Message();
        msg.what = update;
        msg.obj = result;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Only sets the flag. The run ends at its next checkpoint and posts ERROR, not a separate
     * stopped event. In a transfer stage, the flag is seen only on passes where the progress check
     * runs.
     */
    public void stop() {
        stopRequested = true;
    }

    /**
     * Keeps a new value within 10% of the previous one. A previous value of 0 or less lets the new
     * value through. Example: previous 50 and new 70 gives 55, new 40 gives 45, and new 52 stays
     * 52.
     */
    private double clampSpeed(double previousSpeed, double speed) {
        double k = 0.1;
        if (previousSpeed > 0 && speed > previousSpeed * (1 + k)) {
            speed = previousSpeed * (1 + k);
        } else if (previousSpeed > 0 && speed < previousSpeed * (1 - k)) {
            speed = previousSpeed * (1 - k);
        }
        return speed;
    }

    /**
     * Builds the JSON log for a finished test on the background thread and sends it. If the first
     * block throws, the object as filled so far is sent with ERROR, and the rest is skipped. Each
     * later block catches its own failure, so a failing part is just left out.
     */
    private void buildResultLog(Context context, SpeedTestResult result, SparseIntArray poorDominance, HashMap<Long, String> serviceStateMap, HashMap<Long, String> signalStrengthMap) {
        JSONObject logData = new JSONObject();
        String OS;
        String deviceInfo;
        String packageName;
        String connectionType;
        String uniqueID;
        String testResult;
        try {
            LocationTracker lt = new LocationTracker(context);
            Location lastLocation = null;
            // A stored fix needs nonzero latitude, longitude and accuracy. Otherwise a fresh
            // location request is polled.
            if (result.getLocationLatitude() != 0 && result.getLocationLongitude() != 0 && result.getLocationAccuracy() != 0) {
                lastLocation = new Location("fused");
                lastLocation.setLatitude(result.getLocationLatitude());
                lastLocation.setLongitude(result.getLocationLongitude());
                lastLocation.setAccuracy(result.getLocationAccuracy());
                lastLocation.setAltitude(result.getLocationAltitude());
                lastLocation.setSpeed(result.getLocationSpeed());
            } else {
                lt.startLocationRequest(context);
                int errorCount = 0;
                // Polls once a second up to 10 times, about 10 s, then stops updates whether or
                // not a fix came. A found fix is also written back into the result.
                do {
                    lastLocation = lt.getLocation();
                    SdkUtils.sleep(1000);
                } while (lastLocation == null && ++errorCount < 10);
                lt.stopLocationUpdates();
                if (lastLocation != null) {
                    result.setLocationLatitude((float) lastLocation.getLatitude());
                    result.setLocationLongitude((float) lastLocation.getLongitude());
                    result.setLocationAccuracy(lastLocation.getAccuracy());
                    result.setLocationAltitude(lastLocation.getAltitude());
                    result.setLocationSpeed(lastLocation.getSpeed());
                }
            }

            OS = Build.VERSION.RELEASE;
            // SECURITY_PATCH exists from API 23. It is appended after a dash.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                OS += "-" + Build.VERSION.SECURITY_PATCH;
            }

            // The country code also decides below whether the unique ID is logged.
            String countryCode = lt.getCountryCode(lastLocation);
            String cityName = lt.getCityName(lastLocation);
            deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL;
            packageName = context.getPackageName();
            String networkOperator = AppInfo.getNetworkOperator(context);
            String rssi = AppInfo.getWifiRssi(context);
            String bssid = CacheStatusLog.getBssid(context);

            String simOperator = "";
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tel != null) {
                simOperator = tel.getSimOperator();
            }

            Integer wifiLinkSpeed = CacheStatusLog.getWifiLinkSpeed(context);
            Boolean charging = SdkUtils.isCharging(context);

            List<CellInfo> cellInfos = Cell.getCellInfos(context);
            Cell servingCell = Cell.getServingCell(cellInfos);
            List<Cell> neighborCells = Cell.getNeighborCells(cellInfos);

            String cellularType = SdkUtils.getCellularType(servingCell, context);
            // Wi-Fi overrides the cellular type as the name of the active connection.
            connectionType = cellularType;
            if (SdkUtils.isWifiConnected(context)) {
                connectionType = "WIFI";
            }

            if (charging != null) {
                logData.put("Charging", (charging ? 1 : 0));
            }
            if (lastLocation != null) {
                JSONObject jsonLocation = new JSONObject();
                jsonLocation.put("Latitude", SdkUtils.round(lastLocation.getLatitude(), 5));
                jsonLocation.put("Longitude", SdkUtils.round(lastLocation.getLongitude(), 5));
                jsonLocation.put("Accuracy", SdkUtils.round((double) lastLocation.getAccuracy(), 2));
                jsonLocation.put("Provider", lastLocation.getProvider());
                jsonLocation.put("Altitude", SdkUtils.round(lastLocation.getAltitude(), 5));
                jsonLocation.put("Speed", SdkUtils.round((double) lastLocation.getSpeed(), 2));
                logData.put("Location", jsonLocation);
            }
            if (countryCode != null && !countryCode.isEmpty()) {
                logData.put("CountryCode", countryCode);
            }
            if (cityName != null && !cityName.isEmpty()) {
                logData.put("CityName", cityName);
            }
            if (networkOperator != null && !networkOperator.isEmpty()) {
                logData.put("NetworkOperator", networkOperator);
            }
            if (simOperator != null && !simOperator.isEmpty()) {
                logData.put("SimOperator", simOperator);
            }
            if (cellularType != null && !cellularType.isEmpty()) {
                logData.put("CellularType", cellularType);
            }
            if (rssi != null && !rssi.isEmpty()) {
                logData.put("WifiRSSI", rssi);
            }
            if (wifiLinkSpeed != null) {
                logData.put("WifiLinkSpeed", wifiLinkSpeed);
            }
            if (servingCell != null) {
                logData.put("ServingCell", servingCell.toJson(true));
            }
            // Only registered neighbor cells are added. The key is still written, as an empty
            // array, when none qualify.
            if (neighborCells != null && !neighborCells.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                for (Cell cell : neighborCells) {
                    if (cell.isRegistered()) {
                        jsonArray.put(cell.toJson(true));
                    }
                }
                logData.put("NeighborCells", jsonArray);
            }
            if (bssid != null && !bssid.isEmpty()) {
                logData.put("BSSID", bssid);
            }
            // customFlags is cleared at each start, so only flags set during this test are
            // logged.
            if (!CacheStatusLog.customFlags.isEmpty()) {
                logData.put("CF", CacheStatusLog.customFlags);
            }
            if (unstableWifi) {
                logData.put("isUnstableWifi", true);
            }
            if (crossTraffic) {
                logData.put("isCrossTraffic", true);
            }
            uniqueID = "NONE";
            // For country codes that the EU check accepts, the ID stays NONE. Otherwise the
            // provider's unique ID is logged.
            if (!EuCountryChecker.isEuCountryCode(context, countryCode)) {
                uniqueID = UniqueIdProvider.getInstance(context).getUniqueId();
            }
            // A pipe-separated key=value summary of the main result figures.
            testResult = "Time=" + result.getDate().getTime() + "|Domain=" + result.getServer().Domain + "|Server=" + result.getServer().printInfo() + "|ServerID=" + result.getServer().Id + "|Ping=" + result.getPing() + "|Jitter=" + result.getJitter() + "|DownloadSpeed=" + result.getDownloadSpeed() + "|UploadSpeed=" + result.getUploadSpeed() + "|TestLength=" + result.getLength();
            logData.put("DownloadTransferredMb", result.getDownloadTransferredMb());
            logData.put("UploadTransferredMb", result.getUploadTransferredMb());
            if (result.getServer().CustomDownloadURL != null) {
                logData.put("CustomServerDownloadURL", result.getServer().CustomDownloadURL);
            }
            if (result.getServer().CustomUploadURL != null) {
                logData.put("CustomServerUploadURL", result.getServer().CustomUploadURL);
            }
            if (result.getDownloadCrossTrafficSpeed() != null) {
                logData.put("DownloadCrossTrafficSpeed", result.getDownloadCrossTrafficSpeed());
            }
            if (result.getUploadCrossTrafficSpeed() != null) {
                logData.put("UploadCrossTrafficSpeed", result.getUploadCrossTrafficSpeed());
            }
            if (result.getDownloadCrossTrafficTransferredMb() != null) {
                logData.put("DownloadCrossTrafficMb", result.getDownloadCrossTrafficTransferredMb());
            }
            if (result.getUploadCrossTrafficTransferredMb() != null) {
                logData.put("UploadCrossTrafficMb", result.getUploadCrossTrafficTransferredMb());
            }
            if (result.getCrossTrafficStatsErrors() != null && !result.getCrossTrafficStatsErrors().isEmpty()) {
                logData.put("CrossTrafficStatsErrors", result.getCrossTrafficStatsErrors());
            }
            logData.put("DownloadThreadsUsed", result.getDownloadThreadsUsed());
            logData.put("UploadThreadsUsed", result.getUploadThreadsUsed());

            // Serialized only when some dominance counts were recorded.
            if (poorDominance.size() > 0) {
                String serializedPoorDominance = SdkUtils.serializeSparseArray(poorDominance);
                logData.put("PoorDominance", serializedPoorDominance);
            }
        } catch (Exception e) {
            try {
                logData.put("ERROR", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // the log is sent with only the error when the base data failed
            sendLogWithRetry(context, logData, 0);
            return;
        }

        try {
            if (!serviceStateMap.isEmpty()) {
                // Serialized from a new HashMap built from the map's entries.
                String serializedServiceStateMap = SdkUtils.serializeMap(new HashMap<>(serviceStateMap));
                logData.put("ServiceStateMap", serializedServiceStateMap);
            }
        } catch (Exception ignored) {
        }

        try {
            if (!signalStrengthMap.isEmpty()) {
                String serializedSignalStrengthMap = SdkUtils.serializeMap(new HashMap<>(signalStrengthMap));
                logData.put("SignalStrengthsMap", serializedSignalStrengthMap);
            }
        } catch (Exception ignored) {
        }

        try {
            Integer indoorProbability = IndoorProbabilityDetector.getInstance().getIndoorProbability();
            if (indoorProbability != null) {
                logData.put("IndoorProbability", indoorProbability);
            }
        } catch (Exception ignored) {
        }

        try {
            if (serviceState != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                String cellBandwidthsLine = "";
                // getCellBandwidths needs API 28. Each value is written with a trailing pipe, so
                // 20000 and 10000 give 20000|10000|.
                int[] cellBandwidths = serviceState.getCellBandwidths();
                for (int b : cellBandwidths) {
                    cellBandwidthsLine += b + "|";
                }
                if (!cellBandwidthsLine.isEmpty()) {
                    logData.put("CellBandwidths", cellBandwidthsLine);
                }
            }
        } catch (Exception ignored) {
        }

        try {
            // Each sample list becomes a pipe-terminated string, and an empty list adds no key.
            // Example: 20.0 and 24.5 give 20.0|24.5|.
            String preTestPingSamplesLine = "";
            for (Float f : result.getPreTestPingSamples()) {
                preTestPingSamplesLine += f + "|";
            }
            String downloadSamples2Line = "";
            for (Long f : result.getDownloadSamples()) {
                downloadSamples2Line += f + "|";
            }
            String uploadSamples2Line = "";
            for (Long f : result.getUploadSamples()) {
                uploadSamples2Line += f + "|";
            }
            String linkSpeedSamplesLine = "";
            for (Double f : result.getLinkSpeedSamples()) {
                linkSpeedSamplesLine += f + "|";
            }
            String pingToRouterSamplesLine = "";
            for (Double f : result.getPingToRouterSamples()) {
                pingToRouterSamplesLine += f + "|";
            }
            String downloadUsedThreadSamplesLine = "";
            for (Integer f : result.getDownloadUsedThreadSamples()) {
                downloadUsedThreadSamplesLine += f + "|";
            }
            String uploadUsedThreadSamplesLine = "";
            for (Integer f : result.getUploadUsedThreadSamples()) {
                uploadUsedThreadSamplesLine += f + "|";
            }
            String rssiSamplesLine = "";
            String rssiNormalizedSamplesLine = "";
            for (Integer f : result.getRSSISamples()) {
                rssiSamplesLine += f + "|";
                // The same 0 to 10 level mapping that run used for the stability check.
                int level = WifiManager.calculateSignalLevel(f, 11);
                rssiNormalizedSamplesLine += level + "|";
            }
            if (!downloadUsedThreadSamplesLine.isEmpty())
                logData.put("DownloadUsedThreadSamples", downloadUsedThreadSamplesLine);
            if (!uploadUsedThreadSamplesLine.isEmpty())
                logData.put("UploadUsedThreadSamples", uploadUsedThreadSamplesLine);

            if (!preTestPingSamplesLine.isEmpty()) logData.put("PreTestPingSamples", preTestPingSamplesLine);
            if (!downloadSamples2Line.isEmpty()) logData.put("DownloadSamples2", downloadSamples2Line);
            if (!uploadSamples2Line.isEmpty()) logData.put("UploadSamples2", uploadSamples2Line);

            if (!linkSpeedSamplesLine.isEmpty()) logData.put("WifiLinkSpeedSamples", linkSpeedSamplesLine);
            if (!pingToRouterSamplesLine.isEmpty()) logData.put("PingToRouterSamples", pingToRouterSamplesLine);
            if (!rssiSamplesLine.isEmpty()) logData.put("WifiRSSISamples", rssiSamplesLine);
            if (!rssiNormalizedSamplesLine.isEmpty()) logData.put("WifiRSSISamplesLevels", rssiNormalizedSamplesLine);

            // Test options are included only when their JSON form has fields.
            if (result.getTestOptions() != null && result.getTestOptions().getJsonObject().length() > 0) {
                logData.put("TestOptions", result.getTestOptions().getJsonObject());
            }

            logData.put("Roaming", SdkUtils.isRoaming(context));
            logData.put("Timestamp", System.currentTimeMillis());
            logData.put("Brand", Build.BRAND);
            logData.put("Device", Build.DEVICE);
            logData.put("Hardware", Build.HARDWARE);
            logData.put("BuildId", Build.ID);
            // The name chosen above, WIFI over the cellular type.
            logData.put("ActiveConnection", connectionType);
            logData.put("DeviceInfo", deviceInfo);
            logData.put("PackageName", packageName);
            logData.put("TestResult", testResult);
            logData.put("UniqueID", uniqueID);
            logData.put("Version", "4.2.118-demo-2|" + AppInfo.getAppVersion(context));
            // SDK_INT and the release string, separated by a pipe.
            logData.put("OSVersion", android.os.Build.VERSION.SDK_INT + "|" + android.os.Build.VERSION.RELEASE);
            if (OS != null && !OS.isEmpty()) {
                logData.put("OS", OS);
            }
        } catch (Exception e) {
            try {
                logData.put("ERROR", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        sendLogWithRetry(context, logData, 0);
    }

    /**
     * POSTs the log as JSON to the logs path of the probe server, or of the provider's domain when
     * no probe server is set. On HTTP 200 it counts the send and broadcasts ST_SENT. On any other
     * result it calls itself, up to three more times. After the fourth failure it stores the log
     * locally as type logS.
     */
    private void sendLogWithRetry(Context context, JSONObject logData, int retryCounter) {
        int responseCode = -1;
        HttpURLConnection conn = null;
        try {
            DomainProvider domainProvider = DomainProvider.getInstance(context);
            String domain = domainProvider.getDomain();
            String devServer = ProbeManager.getServerName(context);
            String server = devServer != null ? devServer : domain;
            // The attempt number goes into the body, so each attempt sends slightly different
            // data.
            logData.put("Retry", String.valueOf(retryCounter));
            logData = SdkUtils.normalizeJson(logData);
            URL url = new URL(server + "/logs");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // Chunked mode streams the body without a Content-Length header.
            conn.setChunkedStreamingMode(0);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(60 * 1000);
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            // Replaces each doubled backslash before u with a single one, so escaped Unicode
            // sequences reach the server as JSON escapes.
            String data = logData.toString().replace("\\\\u", "\\u");
            // Saved before the write on every attempt, so the last body is kept even when the send
            // fails.
            saveLastInternetResult(data);
            os.writeBytes(data);
            os.flush();
            os.close();
            // Any exception leaves responseCode at -1, which counts as a failure below.
            responseCode = conn.getResponseCode();
            conn.getResponseMessage();
        } catch (Exception ignored) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (responseCode == 200) {
            Bundle bundle = new Bundle();
            bundle.putString("state", "ST_SENT");
            // The full log is added to the broadcast only when log data is enabled.
            if (SdkUtils.isLogDataEnabled(context)) {
                bundle.putString("data", logData.toString());
            }

            DebugLogger.getInstance().countEvent(context, DebugLogger.LogEvent.LOG_S_SENT_RESULT);
            DebugLogger.getInstance().countEvent(context, DatabaseLogger.LogEventType.SENT_LOG_S);
            SdkUtils.sendStateBroadcast(context, bundle);
        }
        if (responseCode != 200 && retryCounter < 3) {
            // Waits before the next attempt. Without a connection it checks once a second for up
            // to 2^retry × 10 s, that is 10, 20, then 40 s, and moves on as soon as the network
            // returns. With a connection it waits 1 s.
            int totalTime = (int) Math.pow(2, retryCounter);
            if (!SdkUtils.isNetworkConnected(context)) {
                int iterations = totalTime * 10;
                while (iterations-- > 0) {
                    if (!SdkUtils.isNetworkConnected(context)) {
                        SdkUtils.sleep(1000);
                    } else break;
                }
            } else {
                SdkUtils.sleep(1 * 1000);
            }
            sendLogWithRetry(context, logData, retryCounter + 1);
        } else if (responseCode != 200 && retryCounter == 3) {
            // After the last failed attempt, the log is stamped with Backup and inserted as a logS
            // entry in the local database.
            try {
                logData.put("Backup", System.currentTimeMillis());
                LogEntity logEntity = new LogEntity();
                logEntity.timestamp = System.currentTimeMillis();
                logEntity.type = "logS";
                logEntity.data = logData.toString();
                AppDatabase.getInstance(context).logDao().insert(new LogEntity[]{logEntity});
                DebugLogger.getInstance().countEvent(context, DebugLogger.LogEvent.LOG_S_BACKUP_RESULT);
                DebugLogger.getInstance().countEvent(context, DatabaseLogger.LogEventType.DB_LOG_S);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Posts already serialized log text to the same endpoint once, with no retry and no Retry
     * field. Returns true only on HTTP 200 and false on any exception. It is static, so it needs
     * no runner instance.
     */
    public static boolean resendStoredLog(Context context, String logData) {
        int responseCode;
        HttpURLConnection conn = null;
        try {
            DomainProvider domainProvider = DomainProvider.getInstance(context);
            String domain = domainProvider.getDomain();
            String devServer = ProbeManager.getServerName(context);
            String server = devServer != null ? devServer : domain;
            URL url = new URL(server + "/logs");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setChunkedStreamingMode(0);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(60 * 1000);
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            // The same backslash replacement as in sendLogWithRetry.
            logData = logData.replace("\\\\u", "\\u");
            os.writeBytes(logData);
            os.flush();
            os.close();
            responseCode = conn.getResponseCode();
            if (responseCode == 200 ) {
                DebugLogger.getInstance().countEvent(context, DebugLogger.LogEvent.LOG_S_SENT_RESULT_FROM_DB);
                DebugLogger.getInstance().countEvent(context, DatabaseLogger.LogEventType.SENT_LOG_S);
            }
        } catch (Exception ex) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return responseCode == 200;
    }

    /**
     * Database work runs on its own thread so the send is not delayed. deleteAll runs before
     * insert, so this entry replaces the earlier entry of its type.
     */
    private void saveLastInternetResult(String json) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogEntity logEntity = new LogEntity();
                logEntity.timestamp = System.currentTimeMillis();
                logEntity.type = "logLastInternetTestResult";
                logEntity.data = json;
                AppDatabase appDatabase = AppDatabase.getInstance(context);
                appDatabase.logDao().deleteAll(logEntity.type);
                appDatabase.logDao().insert(new LogEntity[]{logEntity});
            }
        }).start();
    }
}
