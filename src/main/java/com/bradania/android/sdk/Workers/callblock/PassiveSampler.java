/*
 * Samples cellular radio state in the background and turns it into JSON records stored in the Room
 * database. Control enters through request methods that post messages to a handler on this
 * HandlerThread. A start message registers a PhoneStateListener, a watchdog thread and a polling
 * thread that reads telephony state once a second. The listener fills the shared currentCell, the
 * poller copies it into lastCell, and any change of cell, network technology, channel or active
 * connection logs a sample at once. Each sample combines lastCell, output from a list of
 * SignalWorker modules, traffic counters and device details, then begins a new interval; a stop
 * message ends the poller, unregisters the listener, releases the workers and logs one final
 * sample.
 */
package com.bradania.android.sdk.Workers.callblock;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntity;
import com.bradania.android.sdk.core.AppInfo;
import com.bradania.android.sdk.telephony.DatabaseLogger;
import com.bradania.android.sdk.telephony.NetworkTechnology;
import com.bradania.android.sdk.location.EuCountryChecker;
import com.bradania.android.sdk.location.IndoorProbabilityDetector;
import com.bradania.android.sdk.location.PassiveLocationTracker;
import com.bradania.android.sdk.location.TrafficStatsManager;
import com.bradania.android.sdk.telephony.state.PhoneState;
import com.bradania.android.sdk.utils.DebugLogger;
import com.bradania.android.sdk.utils.SdkUtils;
import com.bradania.android.sdk.utils.SignalRanges;
import com.bradania.android.sdk.utils.UniqueIdProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * After start(), onLooperPrepared builds the database, workers, cell state and handler, so
 * setContext must come before start(), and the request methods work only once the handler exists.
 */
public class PassiveSampler extends HandlerThread {
    /**
     * Reading from the previous polling tick; the poller compares against it to detect changes,
     * and logSample serializes it. Being static, it is replaced for all callers whenever a new
     * instance prepares its looper.
     */
    public static PhoneState lastCell;
    /**
     * Live reading, written by the listener callbacks and by readTelephonyState on the polling
     * thread, and cleared by the watchdog.
     */
    public static PhoneState currentCell;
    /**
     * The one instance handed out by getInstance, replaced once its thread has terminated.
     */
    private static PassiveSampler instance;
    private Context context;
    /**
     * Built in initModules; order matters because the first entry supplies the location written
     * into every record.
     */
    private List<SignalWorker> modules;
    private AppDatabase database;
    /**
     * Also added last to modules, so besides handling handovers it is written, reset and released
     * like every other worker.
     */
    private MobilityHandoverWorker cellTracker;

    /**
     * Message codes for handleMessage; MSG_NOTIFY_MODULES makes every worker run onRelease without
     * stopping sampling.
     */
    private final int MSG_START = 0;
    private final int MSG_STOP = 1;
    private final int MSG_SAMPLE = 2;
    private final int MSG_NOTIFY_MODULES = 3;

    /**
     * Stays null until onLooperPrepared runs, and nothing here sets it back to null.
     */
    private Handler handler = null;
    /**
     * Set from outside; it goes to the traffic manager at start, and to the handover worker and
     * every worker on each tick.
     */
    private Location location = null;
    /**
     * Start of the current interval in epoch milliseconds; set when the polling thread starts and
     * again at the end of every logSample.
     */
    private long startTime;
    /**
     * Filled lazily from UniqueIdProvider when a record is built, and replaced by "ERROR" when
     * still null or empty.
     */
    private String deviceId = null;
    private Thread sampleThread = null;
    private Thread watchdogThread = null;
    private PhoneStateListener phoneListener = null;
    private TelephonyManager telephonyManager;
    /**
     * True while logSample builds a record; during that time the polling loop idles in 50 ms steps
     * instead of reading cell state.
     */
    private volatile boolean sampling = false;
    /**
     * Time of the latest signal-strength callback or watchdog reset, which the watchdog compares
     * against a 30 s limit.
     */
    private volatile long lastSignalTime;

    private PassiveSampler() {
        super("MainHandlerThread");
    }

    /**
     * Returns the current instance, creating one when none exists. A Thread cannot be started
     * twice, so once the old thread has terminated its workers get onRelease, the list is cleared
     * and a fresh, unstarted instance replaces it, which the caller must start. A live or
     * not-yet-started instance is returned as is.
     */
    public static PassiveSampler getInstance() {
        if(instance == null) {
            instance = new PassiveSampler();
            return instance;
        }
        if (instance.getState() == Thread.State.TERMINATED) {
            /* notify modules to release internal resources*/
            if (instance.modules != null && !instance.modules.isEmpty()) {
                for (SignalWorker worker : instance.modules) {
                    worker.onRelease();
                }
                instance.modules.clear();
            }
            instance = new PassiveSampler();
            return instance;
        }
        return instance;
    }

    /**
     * Must be set before start(), since onLooperPrepared uses it to build the database, the
     * workers and the telephony manager.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Optional; when left null, the id is fetched from UniqueIdProvider the first time a record is
     * built.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Uses this object's monitor, which logSample and the lastCell copy also hold, so a signal
     * callback waits while a record is being built.
     */
    private void markSignalTime() {
        synchronized (PassiveSampler.this) {
            lastSignalTime = System.currentTimeMillis();
        }
    }

    private long getSignalTime() {
        synchronized (PassiveSampler.this) {
            return lastSignalTime;
        }
    }

    /**
     * Interrupts any earlier watchdog so that only one runs. The new thread wakes every second,
     * and when no signal callback has come for 30 s it clears currentCell's values and marks the
     * time anew. For example, with the last callback at t=0 and none after, values are cleared
     * near t=30 s and again near t=60 s. Any exception, including an interrupt during sleep, ends
     * the loop silently.
     */
    private void startWatchdog() {
        if (watchdogThread != null) {
            watchdogThread.interrupt();
        }
        watchdogThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.interrupted()) {
                        Thread.sleep(1000); //1000ms
                        if (System.currentTimeMillis() - getSignalTime() >= 30000L) { //30000ms
                            currentCell.clearCellValues();
                            markSignalTime();
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
        watchdogThread.start();
    }

    /**
     * Posted as MSG_NOTIFY_MODULES; unlike stopSampling it calls onRelease rather than release,
     * and it leaves the polling thread and listener running.
     */
    private void notifyAllModules() {
        for (SignalWorker worker: modules) {
            worker.onRelease();
        }
    }

    /**
     * Runs on this thread once its looper exists, before any message is handled; context must
     * already be set, since all three init steps use it.
     */
    @Override
    public void onLooperPrepared() {
        // The workers and cell state are built before the handler exists, so no message can reach
        // a worker list that is still null.
        initDatabase();
        initModules();
        initCellState();

        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case MSG_START: handleStart(); break;
                    // arg1 carries the stop mode; mode 1 also stops the traffic statistics
                    // manager.
                    case MSG_STOP:
                        int mode = msg.arg1;
                        handleStop(mode);
                        break;
                    case MSG_SAMPLE:
                        // May hold a "MODULES" string list that limits which workers are written.
                        Bundle b = msg.getData();
                        handleSample(b);
                        break;
                    case MSG_NOTIFY_MODULES:
                        notifyAllModules();
                        break;
                }
            }
        };
    }

    /**
     * Fresh PhoneState objects replace the static ones, so readings from an earlier instance are
     * not carried over.
     */
    private void initCellState() {
        lastCell = new PhoneState();
        currentCell = new PhoneState();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void initDatabase() {
        database = AppDatabase.getInstance(context);
    }

    /**
     * Every worker receives the same context; cellTracker keeps its own field for the handover
     * call and is also added last to the list.
     */
    private void initModules() {
        cellTracker = new MobilityHandoverWorker(context);

        modules = new ArrayList<>();
        modules.add(new CallBlockWorker(context));
        modules.add(new TrafficModule(context));
        modules.add(new NetworkModule(context));
        modules.add(new NeighborVisibilityWorker(context));
        modules.add(new DominatingNetworksWorker(context));
        modules.add(new VoiceTrafficQualityWorker(context));
        modules.add(new CoverageWorker(context));
        modules.add(new PhoneStateWorker(context));
        modules.add(new PacketTrafficQualityWorker(context));
        modules.add(new ServiceModule(context));
        modules.add(cellTracker);
    }

    /**
     * Means the looper has been prepared, not that sampling is active; it stays true after a stop.
     */
    public boolean isRunning() {
        return handler != null;
    }

    /**
     * Needs the handler, so call it only once isRunning returns true; before that, handler is
     * null.
     */
    public void requestStart() {
        handler.sendEmptyMessage(MSG_START);
    }

    /**
     * A null bundle means no worker filter, so every worker with data is written.
     */
    public void requestSampleNow() {
        requestSample(null);
    }

    /**
     * Mode 1 also stops the traffic statistics manager; any other value leaves it running.
     */
    public void requestStop(int mode) {
        Message msg = new Message();
        msg.what = MSG_STOP;
        msg.arg1 = mode;
        handler.sendMessage(msg);
    }

    public void requestSample(Bundle b) {
        Message msg = new Message();
        msg.what = MSG_SAMPLE;
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * The polling thread reads this on each tick, so a new value reaches the workers within about
     * a second.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Runs on the handler thread; it starts traffic counting with the location known at that
     * moment, then the polling thread.
     */
    private void handleStart() {
        startDataCollection();
    }

    private void startDataCollection() {
        TrafficStatsManager.getInstance().start(context, location);
        startSampleThread();
    }

    /**
     * The listener is registered on every call, but the null check inside makes repeat calls do
     * nothing. A polling thread that is still alive is reused, and only a newly created thread
     * announces MHT_IN_PROGRESS.
     */
    private void startSampleThread() {
        registerPhoneListener();
        if (sampleThread != null && sampleThread.getState() != Thread.State.TERMINATED) {
            return;
        }
        Bundle b = new Bundle();
        b.putString("state", "MHT_IN_PROGRESS");
        SdkUtils.sendStateBroadcast(context, b);
        sampleThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The interval begins here, so the first record covers traffic and time from
                    // this point.
                    TrafficStatsManager.getInstance().resetCounters();
                    startTime = System.currentTimeMillis();
                    while (!Thread.interrupted()) {
                        // Skips the tick while logSample runs on the handler thread, so
                        // currentCell is not re-read mid-record.
                        if (sampling) {
                            Thread.sleep(50); //50ms
                            continue;
                        }
                        // Takes a snapshot of the previous tick's values before readTelephonyState
                        // overwrites currentCell.
                        int oldCellId = lastCell.cellId;
                        NetworkTechnology oldNT = new NetworkTechnology(lastCell.networkType);
                        String  oldAC = lastCell.activeConnType;
                        int oldChNum = lastCell.chNumber;
                        // Fills currentCell from the telephony service on this thread, next to the
                        // values the listener writes.
                        currentCell.readTelephonyState(context);
                        int newCellId = currentCell.cellId;
                        int newChNum = currentCell.chNumber;
                        NetworkTechnology newNT = new NetworkTechnology(currentCell.networkType);
                        String newAC = currentCell.activeConnType;
                        // A change of connection type counts only when both strings are non-null;
                        // a switch to or from null does not trigger a record.
                        if (newCellId != oldCellId || !newNT.sameAs(oldNT) || newChNum != oldChNum
                                || (newAC != null && oldAC != null && !newAC.contentEquals(oldAC))) {
                            Bundle b = new Bundle();
                            // The first matching test names the change: if the cell id goes from
                            // 101 to 102 and the network type also changes, only MHT_CID_CHANGED
                            // is sent.
                            if (newCellId != oldCellId) {
                                b.putString("state", "MHT_CID_CHANGED");
                            } else if (!newNT.sameAs(oldNT)) {
                                b.putString("state", "MHT_NT_CHANGED");
                            } else if (newChNum != oldChNum) {
                                b.putString("state", "MHT_CH_NUM_CHANGED");
                            } else if (newAC != null && oldAC != null && !newAC.contentEquals(oldAC)) {
                                b.putString("state", "MHT_AC_CHANGED");
                            }
                            SdkUtils.sendStateBroadcast(context, b);
                            // Process handovers
                            cellTracker.processLocation(location, currentCell);
                            Thread.sleep(50); //50ms
                            // This runs on the sample thread, while MSG_SAMPLE runs logSample on
                            // the handler thread, so logSample can be entered from either thread;
                            // it is synchronized, so the two run one after the other.
                            handleSample(null);
                        }
                        // This is copied on every tick, so the next comparison and logSample
                        // always see the latest reading; never while logSample serializes it.
                        synchronized (PassiveSampler.this) {
                            lastCell.copyFrom(currentCell);
                        }
                        // Workers get the current location on every tick, whether or not a record
                        // was written.
                        for (SignalWorker w: modules) {
                            w.setLocation(location);
                        }
                        // A preview is sent only when debug logging or sample reporting is on; it
                        // does not reset workers, so their data still goes into the next record.
                        if (SdkUtils.isDebugLogging(context) || SdkUtils.isSampleReporting(context)) {
                            broadcastPreview();
                        }
                        // One reading per second. An interrupt during this sleep or the 50 ms ones
                        // throws InterruptedException, which the outer catch absorbs, and that
                        // ends the thread.
                        Thread.sleep(1000); //1000ms
                    }
                } catch(Exception ex) {
                }
            }
        });
        sampleThread.start();
    }

    /**
     * Builds a record much like logSample but only broadcasts it as MHT_DEBUG_SAMPLE. It has no
     * timestamps or roaming flag, workers give data through getData(1) instead of writeTo and are
     * not reset, and nothing is stored. Any exception drops the preview silently.
     */
    private void broadcastPreview() {
        try {
            JSONObject obj = new JSONObject();
            /*Location*/
            Location location = null;
            // The location comes from the first worker, not from the location field.
            if (!modules.isEmpty()) {
                location = modules.get(0).getLocation();
            }
            JSONObject jLocation = PassiveLocationTracker.locationToJson(location);
            obj.put("Location", jLocation);
            /*Cell*/
            if (lastCell != null) {
                lastCell.toJson(obj);
            }
            /* Worker Modules */
            for (SignalWorker module : modules) {
                if (module.hasData()) {
                    try {
                        // getData(1) must return a HashMap here. A JSONException from one worker
                        // skips only that worker's remaining keys, while a ClassCastException
                        // reaches the outer catch and drops the whole preview.
                        HashMap<String, Object> map = (HashMap<String, Object>) module.getData(1);
                        for (String key : map.keySet()) {
                            obj.put(key, map.get(key));
                        }
                    } catch (JSONException e) { }
                }
            }
            // Add statistics
            if (obj.length() > 0) {
                try {
                    // Indexes 0 to 3 hold total received, total sent, mobile received and mobile
                    // sent bytes; zero or negative counts are left out.
                    Long[] trafficStats = TrafficStatsManager.getInstance().getTrafficStats();
                    if (trafficStats[0] > 0) {
                        obj.put("TotalRxBytes", trafficStats[0]);
                    }
                    if (trafficStats[1] > 0) {
                        obj.put("TotalTxBytes", trafficStats[1]);
                    }
                    if (trafficStats[2] > 0) {
                        obj.put("MobileTotalRxBytes", trafficStats[2]);
                    }
                    if (trafficStats[3] > 0) {
                        obj.put("MobileTotalTxBytes", trafficStats[3]);
                    }
                } catch (Exception ex) {
                }
                try {
                    Integer ipp = IndoorProbabilityDetector.getInstance().getIndoorProbability();
                    if (ipp != null) {
                        obj.put("IndoorProbability", ipp);
                    }
                } catch (Exception ex) {
                }
                try {
                    if (deviceId == null) {
                        // Fetched once and kept, so later records reuse the same id without asking
                        // the provider again.
                        deviceId = UniqueIdProvider.getInstance(context.getApplicationContext()).getUniqueId();
                    }
                } catch (Exception ex) {
                }
                try {
                    if (deviceId == null || deviceId.isEmpty()) {
                        deviceId = "ERROR";
                    }
                    // Here the EU check uses only the context, while logSample passes the record's
                    // location; either way, an EU result puts "NONE" in UniqueID instead of the
                    // device id.
                    String uniqueId = EuCountryChecker.isEuCountry(context) ? "NONE" : deviceId;
                    obj.put("SDK", "4.2.118-demo-2");
                    obj.put("App", context.getPackageName() + "|" + AppInfo.getAppVersion(context));
                    obj.put("UniqueID", uniqueId);
                    obj.put("Brand", Build.BRAND);
                    obj.put("Device", Build.DEVICE);
                    obj.put("Hardware", Build.HARDWARE);
                    obj.put("BuildId", Build.ID);
                    obj.put("Manufacturer", Build.MANUFACTURER);
                    obj.put("Model", Build.MODEL);

                    final int version = Build.VERSION.SDK_INT;
                    final String versionStr = Build.VERSION.RELEASE;
                    obj.put("OSVersion", version + "|" + versionStr);
                    String os = versionStr;
                    // API 23 and later append the security patch, so release "10" gives "10-"
                    // followed by the patch string.
                    if (version >= 23) {
                        os = os + "-" + Build.VERSION.SECURITY_PATCH;
                    }
                    obj.put("OS", os);
                } catch (Exception ex) {
                }
                Bundle b = new Bundle();
                b.putString("state", "MHT_DEBUG_SAMPLE");
                b.putString("sample", obj.toString());
                SdkUtils.sendStateBroadcast(context, b);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns at once when a listener already exists. When the telephony manager is missing, it is
     * fetched but nothing is registered on this call, so registration waits for the next
     * startSampleThread. The listener is created on the handler thread, so with the no-argument
     * constructor its callbacks arrive on this thread's looper.
     */
    private void registerPhoneListener() {
        if (phoneListener != null) {
            return;
        }
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return;
        }
        phoneListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                super.onCallStateChanged(state, phoneNumber);
                try {
                    // Each callback only writes currentCell, and the polling thread picks the
                    // values up on its next read; the catch keeps an exception from escaping the
                    // telephony callback.
                    currentCell.listenerCallState = state;
                } catch(Exception ex) {
                }
            }

            @Override
            public void onDataConnectionStateChanged(int state) {
                super.onDataConnectionStateChanged(state);
                try {
                    currentCell.listenerDataConnection = state;
                } catch(Exception ex) {
                }
            }

            @Override
            public void onServiceStateChanged(ServiceState ss) {
                super.onServiceStateChanged(ss);
                try {
                    currentCell.serviceStateStr = ss.toString();
                    currentCell.listenerServiceState = ss.getState();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (ss.getDuplexMode() == ServiceState.DUPLEX_MODE_FDD) {
                            currentCell.duplexMode = "FDD";
                        } else if(ss.getDuplexMode() == ServiceState.DUPLEX_MODE_TDD) {
                            currentCell.duplexMode = "TDD";
                        } else {
                            currentCell.duplexMode = null;
                        }
                        // A channel number of -1 becomes Integer.MAX_VALUE, the platform's marker
                        // for an unavailable value.
                        currentCell.lChNumber = (ss.getChannelNumber() == -1) ? Integer.MAX_VALUE : ss.getChannelNumber();
                        currentCell.cellBandwidths = ss.getCellBandwidths();
                    }
                } catch(Exception ex) {
                }
            }

            @Override
            public void onSignalStrengthsChanged(SignalStrength ss) {
                super.onSignalStrengthsChanged(ss);
                // Marked first, so the watchdog restarts its 30 s count even if the parsing below
                // fails.
                markSignalTime();
                // Old values are cleared before parsing, so a technology missing from this
                // callback leaves no stale reading behind.
                currentCell.clearCellValues();
                int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                try {
                    networkType = telephonyManager.getNetworkType();
                } catch (Exception ex) {
                }
                // Falls back to the connection's network subtype when the telephony manager
                // reports unknown or throws; a null subtype keeps unknown. Only the pre-API-29
                // branch uses networkType.
                if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    try {
                        Integer nt = SdkUtils.getNetworkSubtype(context);
                        if (nt == null) {
                            networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                        } else {
                            networkType = nt.intValue();
                        }
                    } catch (Exception ex) {
                    }
                }
                try {
                    currentCell.signalStrengthStr = ss.toString();
                    // On API 29 and later each technology's CellSignalStrength is read, and the
                    // flags keep only the first entry of each type, so a later duplicate cannot
                    // overwrite it. Each validate call returns null for an out-of-range value, and
                    // a field is set only when the result is not null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        boolean bNr = false;
                        boolean bLte = false;
                        boolean bWcdma = false;
                        boolean bCdma = false;
                        boolean bTdsCdma = false;
                        boolean bGsm = false;
                        for (android.telephony.CellSignalStrength wCellSS : ss.getCellSignalStrengths()) {
                            if (wCellSS instanceof android.telephony.CellSignalStrengthNr) {
                                if (!bNr) {
                                    android.telephony.CellSignalStrengthNr cSSNr = (android.telephony.CellSignalStrengthNr) wCellSS;
                                    if (SignalRanges.NrSignal.validateSsSinr((int) cSSNr.getSsSinr()) != null) {
                                        currentCell.nrSsSinr = cSSNr.getSsSinr();
                                    }
                                    if (SignalRanges.NrSignal.validateSsRsrq((int) cSSNr.getSsRsrq()) != null) {
                                        currentCell.nrSsRsrq = cSSNr.getSsRsrq();
                                    }
                                    // RSRP falls back to getDbm when SS-RSRP fails validation; if
                                    // both fail, the cleared value stays.
                                    if (SignalRanges.NrSignal.validateRsrp((int) cSSNr.getSsRsrp()) != null) {
                                        currentCell.nrSsRsrp = cSSNr.getSsRsrp();
                                    } else {
                                        if (SignalRanges.NrSignal.validateRsrp(cSSNr.getDbm()) != null) {
                                            currentCell.nrSsRsrp = cSSNr.getDbm();
                                        }
                                    }
                                    if (SignalRanges.NrSignal.validateCsiSinr((int) cSSNr.getCsiSinr()) != null) {
                                        currentCell.nrCsiSinr = cSSNr.getCsiSinr();
                                    }
                                    if (SignalRanges.NrSignal.validateRsrq((int) cSSNr.getCsiRsrq()) != null) {
                                        currentCell.nrCsiRsrq = cSSNr.getCsiRsrq();
                                    }
                                    if (SignalRanges.NrSignal.validateRsrp((int) cSSNr.getCsiRsrp()) != null) {
                                        currentCell.nrCsiRsrp = cSSNr.getCsiRsrp();
                                    }
                                    if (SignalRanges.NrSignal.validateLevel((int) cSSNr.getLevel()) != null) {
                                        currentCell.nrLevel = cSSNr.getLevel();
                                    }
                                    bNr = true;
                                }
                            } else if (wCellSS instanceof android.telephony.CellSignalStrengthLte) {
                                if (!bLte) {
                                    android.telephony.CellSignalStrengthLte cSSLte = (android.telephony.CellSignalStrengthLte) wCellSS;
                                    // The raw values are stored unchecked, next to the validated
                                    // ones.
                                    currentCell.lteRsrpRaw = cSSLte.getRsrp();
                                    currentCell.lteRsrqRaw = cSSLte.getRsrq();
                                    if (SignalRanges.LteSignal.validateRsrp(cSSLte.getRsrp()) != null)  {
                                        currentCell.lteRsrp = cSSLte.getRsrp();
                                    } else {
                                        // An invalid RSRP is rebuilt from the ASU level; if
                                        // conversion or validation fails, Integer.MAX_VALUE is
                                        // stored.
                                        Integer dbm = SignalRanges.LteSignal.toDbm(cSSLte.getAsuLevel());
                                        if (dbm != null) {
                                            dbm = SignalRanges.LteSignal.validateRsrp(dbm);
                                        }
                                        if (dbm == null) {
                                            dbm = Integer.MAX_VALUE;
                                        }
                                        currentCell.lteRsrp = dbm;
                                    }
                                    if (SignalRanges.LteSignal.validateRsrq(cSSLte.getRsrq()) != null) {
                                        currentCell.lteRsrq = cSSLte.getRsrq();
                                    }
                                    // RSSNR is divided by 10 with integer division before
                                    // validation, so 135 becomes 13 and -25 becomes -2.
                                    if (SignalRanges.LteSignal.validateSnr(cSSLte.getRssnr() / 10) != null) {
                                        currentCell.lteRssnr = cSSLte.getRssnr() / 10;
                                    }
                                    if (SignalRanges.LteSignal.validateCqi(cSSLte.getCqi()) != null) {
                                        currentCell.lteCqi = cSSLte.getCqi();
                                    }
                                    if (SignalRanges.LteSignal.validateRssi(cSSLte.getRssi()) != null) {
                                        currentCell.lteRssi = cSSLte.getRssi();
                                    }
                                    if (SignalRanges.LteSignal.validateLevel(cSSLte.getLevel()) != null) {
                                        currentCell.lteLevel = cSSLte.getLevel();
                                    }
                                    if (SignalRanges.LteSignal.validateTimingAdvance(cSSLte.getTimingAdvance()) != null) {
                                        currentCell.lteTimingAdvance = cSSLte.getTimingAdvance();
                                    }
                                    bLte = true;
                                }
                            } else if (wCellSS instanceof android.telephony.CellSignalStrengthWcdma) {
                                if (!bWcdma) {
                                    android.telephony.CellSignalStrengthWcdma cSSWcdma = (android.telephony.CellSignalStrengthWcdma) wCellSS;
                                    currentCell.wcdmaRscpRaw = cSSWcdma.getDbm();
                                    if (SignalRanges.WcdmaSignal.validateRscp(cSSWcdma.getDbm()) != null) {
                                        currentCell.wcdmaRscp = cSSWcdma.getDbm();
                                    } else {
                                        Integer dbm = SignalRanges.WcdmaSignal.toDbm(cSSWcdma.getAsuLevel());
                                        if (dbm != null) {
                                            dbm = SignalRanges.WcdmaSignal.validateRscp(dbm);
                                        }
                                        if (dbm == null) {
                                            dbm = Integer.MAX_VALUE;
                                        }
                                        currentCell.wcdmaRscp = dbm;
                                    }
                                    bWcdma = true;
                                }
                            } else if (wCellSS instanceof android.telephony.CellSignalStrengthCdma) {
                                if (!bCdma) {
                                    android.telephony.CellSignalStrengthCdma cSSCdma = (android.telephony.CellSignalStrengthCdma) wCellSS;
                                    // The first valid value among CDMA dBm, EVDO dBm and generic
                                    // dBm wins; for Ec/Io, CDMA is tried before EVDO.
                                    if (SignalRanges.CdmaSignal.validateDbm(cSSCdma.getCdmaDbm()) != null) {
                                        currentCell.cdmaDbm = cSSCdma.getCdmaDbm();
                                    } else if (SignalRanges.CdmaSignal.validateDbm(cSSCdma.getEvdoDbm()) != null) {
                                        currentCell.cdmaDbm = cSSCdma.getEvdoDbm();
                                    } else if (SignalRanges.CdmaSignal.validateDbm(cSSCdma.getDbm()) != null) {
                                        currentCell.cdmaDbm = cSSCdma.getDbm();
                                    }
                                    if (SignalRanges.CdmaSignal.validateEcio(cSSCdma.getCdmaEcio()) != null) {
                                        currentCell.cdmaEcio = cSSCdma.getCdmaEcio();
                                    } else if (SignalRanges.CdmaSignal.validateEcio(cSSCdma.getEvdoEcio()) != null) {
                                        currentCell.cdmaEcio = cSSCdma.getEvdoEcio();
                                    }
                                    if (SignalRanges.CdmaSignal.validateSnr(cSSCdma.getEvdoSnr()) != null) {
                                        currentCell.evdoSnr = cSSCdma.getEvdoSnr();
                                    }
                                    if (SignalRanges.CdmaSignal.validateLevel(cSSCdma.getLevel()) != null) {
                                        currentCell.cdmaLevel = cSSCdma.getLevel();
                                    }
                                    bCdma = true;
                                }
                            } else if (wCellSS instanceof android.telephony.CellSignalStrengthTdscdma) {
                                if (!bTdsCdma) {
                                    android.telephony.CellSignalStrengthTdscdma cSSTdsCdma = (android.telephony.CellSignalStrengthTdscdma) wCellSS;
                                    // RSCP falls back to getDbm, and the result is kept in the
                                    // field named tdscdmaRsrp.
                                    if (SignalRanges.TdscdmaSignal.validateRscp(cSSTdsCdma.getRscp()) != null) {
                                        currentCell.tdscdmaRsrp = cSSTdsCdma.getRscp();
                                    } else if (SignalRanges.TdscdmaSignal.validateRscp(cSSTdsCdma.getDbm()) != null) {
                                        currentCell.tdscdmaRsrp = cSSTdsCdma.getDbm();
                                    }
                                    if (SignalRanges.TdscdmaSignal.validateLevel(cSSTdsCdma.getLevel()) != null) {
                                        currentCell.tdscdmaLevel = cSSTdsCdma.getLevel();
                                    }
                                    bTdsCdma = true;
                                }
                            } else if (wCellSS instanceof android.telephony.CellSignalStrengthGsm) {
                                if (!bGsm) {
                                    android.telephony.CellSignalStrengthGsm cSSGsm = (android.telephony.CellSignalStrengthGsm) wCellSS;
                                    currentCell.gsmRssiRaw = cSSGsm.getDbm();
                                    currentCell.gsmBerRaw = cSSGsm.getBitErrorRate();
                                    if (SignalRanges.GsmSignal.validateRssi(cSSGsm.getDbm()) != null) {
                                        currentCell.gsmRssi = cSSGsm.getDbm();
                                    } else {
                                        Integer dbm = SignalRanges.GsmSignal.toDbm(cSSGsm.getAsuLevel());
                                        if (dbm != null) {
                                            dbm = SignalRanges.GsmSignal.validateRssi(dbm);
                                        }
                                        if (dbm == null) {
                                            dbm = Integer.MAX_VALUE;
                                        }
                                        currentCell.gsmRssi = dbm;
                                    }
                                    if (SignalRanges.GsmSignal.validateBer(cSSGsm.getBitErrorRate()) != null) {
                                        currentCell.gsmBer = cSSGsm.getBitErrorRate();
                                    }
                                    if (SignalRanges.GsmSignal.validateLevel(cSSGsm.getLevel()) != null) {
                                        currentCell.gsmLevel = cSSGsm.getLevel();
                                    }
                                    if (SignalRanges.GsmSignal.validateTimingAdvance(cSSGsm.getTimingAdvance()) != null) {
                                        currentCell.gsmTimingAdvance = cSSGsm.getTimingAdvance();
                                    }
                                    bGsm = true;
                                }
                            }
                        }
                    } else {
                        // Before API 29 only the legacy getters exist. The GSM strength is
                        // converted to dBm once, with Integer.MAX_VALUE when conversion fails, and
                        // the network type decides which fields receive it.
                        Integer dbm = SignalRanges.GsmSignal.toDbm(ss.getGsmSignalStrength());
                        if (dbm == null) {
                            dbm = Integer.MAX_VALUE;
                        }
                        if (SdkUtils.isGsmNetwork(networkType)) {
                            currentCell.gsmRssiRaw = dbm;
                            currentCell.gsmBer = ss.getGsmBitErrorRate();
                            // Out-of-range values are stored as Integer.MAX_VALUE here, instead of
                            // being skipped as in the other branches.
                            currentCell.gsmRssi = (SignalRanges.GsmSignal.validateRssi(dbm.intValue()) == null)
                                    ? Integer.MAX_VALUE : dbm.intValue();
                            currentCell.gsmBer = (SignalRanges.GsmSignal.validateBer(ss.getGsmBitErrorRate()) == null)
                                    ? Integer.MAX_VALUE : ss.getGsmBitErrorRate();
                            currentCell.cdmaDbm = (SignalRanges.CdmaSignal.validateDbm(ss.getCdmaDbm()) == null)
                                    ? Integer.MAX_VALUE : ss.getCdmaDbm();
                            currentCell.cdmaEcio = (SignalRanges.CdmaSignal.validateEcio(ss.getCdmaEcio()) != null)
                                    ? ss.getCdmaEcio() : Integer.MAX_VALUE;
                        } else if (SdkUtils.is3gNetwork(networkType)) {
                            // The same converted GSM value is used for WCDMA; it is stored raw
                            // and, only if it passes validation, as RSCP.
                            currentCell.wcdmaRscpRaw = dbm;
                            if (SignalRanges.WcdmaSignal.validateRscp(dbm) != null) {
                                currentCell.wcdmaRscp = dbm;
                            }
                        } else if (SdkUtils.isLteNetwork(networkType)) {
                            // LTE values are read through hidden SignalStrength getters
                            try {
                                // getLteRsrp, getLteRsrq, getLteRssnr and getLteCqi are looked up
                                // by name. Any failure, including a missing method, ends the reads
                                // at that point and keeps the values already set.
                                Class clazz = ss.getClass();
                                Method method = clazz.getMethod("getLteRsrp");
                                int lteRsrp = (int) method.invoke(ss);
                                currentCell.lteRsrpRaw = lteRsrp;
                                if (SignalRanges.LteSignal.validateRsrp(lteRsrp) != null) {
                                    currentCell.lteRsrp = lteRsrp;
                                }
                                method = clazz.getMethod("getLteRsrq");
                                int lteRsrq = (int) method.invoke(ss);
                                currentCell.lteRsrqRaw = lteRsrq;
                                if (SignalRanges.LteSignal.validateRsrq(lteRsrq) != null) {
                                    currentCell.lteRsrq = lteRsrq;
                                }
                                method = clazz.getMethod("getLteRssnr");
                                int lteRssnr = (int) method.invoke(ss);
                                // The same scaling as the API 29 branch, so a reading of 135 gives
                                // 13.
                                lteRssnr = lteRssnr / 10;
                                if (SignalRanges.LteSignal.validateSnr(lteRssnr) != null) {
                                    currentCell.lteRssnr = lteRssnr;
                                }
                                method = clazz.getMethod("getLteCqi");
                                int lteCqi = (int) method.invoke(ss);
                                if (SignalRanges.LteSignal.validateCqi(lteCqi) != null) {
                                    currentCell.lteCqi = lteCqi;
                                }
                            } catch (Throwable e) {
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

        };
        try {
            // The listener stays registered until stopSampling passes 0 for the events; the
            // watchdog starts only when listen does not throw.
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
            startWatchdog();
        } catch (Exception ex) {
        }
    }

    /**
     * Runs on the handler thread and blocks it until the polling thread has ended, interrupting it
     * again every 50 ms in case an interrupt is absorbed. Then the listener and watchdog are
     * stopped, every worker is released and, after 100 ms, one last record is logged for the
     * interval so far.
     */
    private void stopSampling(int mode) {
        try {
            if (sampleThread != null) {
                sampleThread.interrupt();
                while (sampleThread.getState() != Thread.State.TERMINATED) {
                    sampleThread.interrupt();
                    Thread.sleep(50);
                }
                sampleThread = null;
            }
        } catch(Exception ex) {
        }
        try {
            // Only mode 1 stops traffic counting, so other modes keep the counters running for a
            // later start.
            if (mode == 1) {
                TrafficStatsManager.getInstance().stop();
            }
            if (phoneListener != null) {
                // Passing 0 means no events, which unregisters the listener; clearing the field
                // lets the next start register a new one.
                telephonyManager.listen(phoneListener, 0);
                phoneListener = null;
                watchdogThread.interrupt();
            }
        } catch(Exception ex) {
        }
        // Workers are released before the final record, and logSample then writes only those for
        // which hasData still reports data.
        for (SignalWorker worker : modules) {
            worker.release();
        }
        // Gives the released workers 100 ms before the final record is built.
        SdkUtils.sleep(100L);
        /* backup sample */
        handleSample(null);
    }

    private void handleStop(int mode) {
        stopSampling(mode);
    }

    /**
     * Writes one record covering StartTimestamp to now. Whatever the outcome, the traffic counters
     * and start time are reset afterwards to begin the next interval. The sampling flag pauses the
     * polling thread's cell reads meanwhile, and the lock keeps lastCell from being overwritten.
     */
    private synchronized void logSample(Bundle b) {
        try {
            sampling = true;
            JSONObject obj = new JSONObject();
            /*Worker names filter*/
            Set<String> filters = null;
            try {
                // A "MODULES" list in the bundle becomes the filter; a missing list, a null bundle
                // or a failure leaves it null, which means no filtering.
                filters = (b != null && b.getStringArrayList("MODULES") != null) ? new HashSet<String>(b.getStringArrayList("MODULES")) : null;
            } catch (Exception ex) {
            }
            /*Location*/
            Location location = null;
            if (!modules.isEmpty()) {
                // The first worker's location is used; whether the record is saved depends on the
                // Location key ending up present.
                location = modules.get(0).getLocation();
            }
            // The interval runs from startTime, set by the previous record or the polling start,
            // until now.
            obj.put("StartTimestamp", startTime);
            obj.put("FinishTimestamp", System.currentTimeMillis());
            JSONObject jLocation = PassiveLocationTracker.locationToJson(location);
            obj.put("Location", jLocation);
            /*Cell*/
            if (lastCell != null) {
                lastCell.toJson(obj);
                String acString = lastCell.activeConnType;
                // The event is counted only for a mobile connection type, not for an empty value,
                // "-", "?", "WIFI" or any "UNKNOWN_" value.
                if (acString != null && !acString.isEmpty() && !acString.contentEquals("-") && !acString.contentEquals("?") && !acString.contentEquals("WIFI") && !acString.startsWith("UNKNOWN_")) {
                    SdkUtils.logEvent(context, "PW_valid_sample_CAC");
                }
            }
            /*Worker Modules*/
            for (SignalWorker worker : modules) {
                // An empty list also means no filtering. With a one-name list, only the worker
                // whose getName matches is written; all others are reset, so their data for this
                // interval is dropped.
                if (filters != null) {
                    if (!filters.isEmpty() && !filters.contains(worker.getName())) {
                        worker.reset();
                        continue;
                    }
                }
                if (worker.hasData()) {
                    try {
                        // A failing writeTo is ignored and the worker is still reset, so its data
                        // is not retried.
                        worker.writeTo(obj, false);
                    } catch(Exception ex) {
                    }
                    worker.reset();
                }
            }
            /* Statistics */
            if (obj.length() > 0) {
                try {
                    Long[] trafficStats = TrafficStatsManager.getInstance().getTrafficStats();
                    if (trafficStats[0] > 0) {
                        obj.put("TotalRxBytes", trafficStats[0]);
                    }
                    if (trafficStats[1] > 0) {
                        obj.put("TotalTxBytes", trafficStats[1]);
                    }
                    if (trafficStats[2] > 0) {
                        obj.put("MobileTotalRxBytes", trafficStats[2]);
                    }
                    if (trafficStats[3] > 0) {
                        obj.put("MobileTotalTxBytes", trafficStats[3]);
                    }
                } catch (Exception ex) {
                }
                try {
                    Integer ipp = IndoorProbabilityDetector.getInstance().getIndoorProbability();
                    if (ipp != null) {
                        obj.put("IndoorProbability", ipp);
                    }
                } catch (Exception ex) {
                }
                try {
                    if (deviceId == null) {
                        deviceId = UniqueIdProvider.getInstance(context.getApplicationContext()).getUniqueId();
                    }
                } catch (Exception ex) {
                }
                try {
                    if (deviceId == null || deviceId.isEmpty()) {
                        deviceId = "ERROR";
                    }
                    // The EU check takes the record's location, and an EU result writes "NONE"
                    // instead of the device id.
                    String uniqueId = EuCountryChecker.isEuCountryAt(context, location) ? "NONE" : deviceId;
                    obj.put("Roaming", SdkUtils.isRoaming(context));
                    obj.put("SDK", "4.2.118-demo-2");
                    obj.put("App", context.getPackageName() + "|" + AppInfo.getAppVersion(context));
                    obj.put("UniqueID", uniqueId);
                    obj.put("Brand", Build.BRAND);
                    obj.put("Device", Build.DEVICE);
                    obj.put("Hardware", Build.HARDWARE);
                    obj.put("BuildId", Build.ID);
                    obj.put("Manufacturer", Build.MANUFACTURER);
                    obj.put("Model", Build.MODEL);

                    final int version = Build.VERSION.SDK_INT;
                    final String versionStr = Build.VERSION.RELEASE;
                    obj.put("OSVersion", version + "|" + versionStr);
                    String os = versionStr;
                    if (version >= 23) {
                        os = os + "-" + Build.VERSION.SECURITY_PATCH;
                    }
                    obj.put("OS", os);
                } catch (Exception ex) {
                }

                // A record is stored only when a Location entry exists; org.json removes a key
                // whose value is put as null, so a null from locationToJson means no record is
                // stored.
                if (obj.has("Location")) {
                    saveSample(SdkUtils.normalizeJson(obj).toString());
                }
            }
        } catch (Exception ex) {
        }
        /* Start new sampling lifecycle */
        TrafficStatsManager.getInstance().resetCounters();
        startTime = System.currentTimeMillis();
        sampling = false;
    }

    /**
     * Both the handler thread and the polling thread come through here.
     */
    private void handleSample(Bundle b) {
        logSample(b);
    }

    /**
     * Synchronized on this like logSample, which already holds the lock when it calls here.
     */
    private synchronized void saveSample(String sampleStr) {
        // An empty record is counted as an event and never stored.
        if (sampleStr == null || sampleStr.isEmpty()) {
            SdkUtils.logEvent(context, "PW_empty_sample");
            return;
        }
        try {
            LogEntity entity = new LogEntity();
            entity.timestamp = System.currentTimeMillis();
            entity.type = "logPassive";
            entity.data = sampleStr;
            database.logDao().insert(new LogEntity[]{entity});
            SdkUtils.logEvent(context, "PW_valid_sample");
            try {
                if (SdkUtils.isDebugLogging(context)) {
                    // The same entity object is inserted a second time with only its type changed,
                    // giving a debug copy with the same timestamp and data.
                    entity.type = "logPassiveDebug";
                    database.logDao().insert(new LogEntity[]{entity});
                }
            } catch (Exception ex) {
            }
            Bundle b = new Bundle();
            b.putString("state", "MHT_VALID_SAMPLE");
            // The full record is included in the broadcast only when sample reporting is on.
            if (SdkUtils.isSampleReporting(context)) {
                b.putString("sample", sampleStr);
            }
            SdkUtils.sendStateBroadcast(context, b);

            // These counters are updated only after the main insert and the broadcast have
            // completed without an exception.
            DebugLogger.getInstance().countEvent(context, DebugLogger.LogEvent.LOG_PM_BACKUP_RESULT);
            DebugLogger.getInstance().countEvent(context, DatabaseLogger.LogEventType.DB_LOG_PM);
        } catch (Exception ex) {
        }
    }
}
