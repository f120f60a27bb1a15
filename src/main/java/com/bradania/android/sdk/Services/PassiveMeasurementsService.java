/*
 * Runs a bound background service that, once its start checks pass, keeps the process-wide
 * PassiveSampler worker running on fresh locations until a deadline passes. onCreate checks the
 * feature switch, start condition, device id and location permission, then fixes two static
 * deadlines, one for normal use and one for charging, from config or a nine-minute default. After
 * that it registers three broadcast receivers and starts activity transitions, the minute-based
 * pulse thread, the worker and the passive location tracker. Every location reaches the worker
 * through locationListener, which the message handler, the receivers, the fallback thread and the
 * pulse loop all call. Clients bind through a Messenger, receive a pulse message each minute, and
 * every shutdown path ends in stopService.
 */
package com.bradania.android.sdk.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.bradania.android.sdk.Workers.callblock.PassiveSampler;
import com.bradania.android.sdk.location.CrashHandler;
import com.bradania.android.sdk.location.IndoorProbabilityDetector;
import com.bradania.android.sdk.location.LocationTracker;
import com.bradania.android.sdk.location.PassiveLocationTracker;
import com.bradania.android.sdk.location.ProbeManager;
import com.bradania.android.sdk.model.ActivityTransitionRecord;
import com.bradania.android.sdk.model.LocationRecord;
import com.bradania.android.sdk.config.Config;
import com.bradania.android.sdk.settings.FeatureSettings;
import com.bradania.android.sdk.utils.DebugLogger;
import com.bradania.android.sdk.utils.Logger;
import com.bradania.android.sdk.utils.SdkUtils;
import com.bradania.android.sdk.utils.UniqueIdProvider;

import java.util.concurrent.CopyOnWriteArrayList;

public class PassiveMeasurementsService extends Service {

    /**
     * The no-argument Handler constructor binds this handler to the Looper of the thread that
     * builds the service, so every client message is handled there, one at a time. Codes: 1
     * registers a client, 2 unregisters it, 4 answers a status query, 5 asks for an immediate
     * sample, 6 moves both deadlines, and any other code goes to the default handler.
     */
    public class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                //register client, apply passed location and device id
                case 1: {
                    try {
                        // msg.obj must be a Bundle. Any other type throws a ClassCastException
                        // that the catch below swallows, but the second try block still registers
                        // replyTo.
                        String uniqueID = ((Bundle) msg.obj).getString("uniqueID");
                        String locationStr = ((Bundle) msg.obj).getString("locationStr");
                        boolean forceStart = ((Bundle) msg.obj).getBoolean("isForceStart", false);

                        // The location arrives as LocationRecord JSON. Text that fails to parse is
                        // treated the same as no location at all.
                        if (locationStr != null && !locationStr.isEmpty()) {

                            Location loc = null;
                            try {
                                LocationRecord locationRecord = new Gson().fromJson(locationStr, LocationRecord.class);
                                loc = locationRecord.toLocation();
                            } catch (Exception ignored) {
                                loc = null;
                            }

                            if (loc != null) {

                                PassiveLocationTracker.OnLocationFoundListener listener = locationListener;
                                if (listener != null) {
                                    // false marks the location as passive. The listener stamps the
                                    // time, stores the location and restarts the worker with it.
                                    // If onCreate stopped early, locationListener is null and the
                                    // location is dropped.
                                    listener.onLocationFound(loc, false);
                                }
                            }
                        }

                        // Only the first registering client decides forceStart. Startup has
                        // already called requestLocation(false) while it was null, so a true value
                        // first takes effect at the next Wi-Fi broadcast or pulse. The listener
                        // and requestLocation set it back to false.
                        if (PassiveMeasurementsService.this.forceStart == null) {
                            PassiveMeasurementsService.this.forceStart = forceStart;
                        }

                        PassiveSampler worker = mainWorker;
                        if (worker != null) {
                            // uniqueID may be null if the Bundle lacks the key. It is passed to
                            // the worker as is.
                            worker.setDeviceId(uniqueID);
                        }
                    } catch (Exception ignored) {

                    }

                    try {
                        if (msg.replyTo != null) {
                            // add does not filter duplicates, so a Messenger that registers twice
                            // gets each pulse twice until it is removed.
                            registeredClients.add(msg.replyTo);
                        }

                        for (Messenger mes : registeredClients) {
                        }
                    } catch (Exception ignored) {

                    }

                    break;
                }

                //unregister client
                case 2: {
                    // Messenger.equals compares the underlying binders, so a new Messenger
                    // wrapping the same client binder still matches. A null replyTo removes
                    // nothing.
                    registeredClients.remove(msg.replyTo);
                    break;
                }

                // The reply uses code 4 with arg1 and arg2 both set to 1. If replyTo is null the
                // send throws, and the exception is ignored.
                case 4: {
                    try {
                        //we are here so it means that we are started
                        msg.replyTo.send(Message.obtain(null, 4, 1, 1));
                    } catch (Exception e) {
                    }
                    break;
                }

                // Before startMainWorker has run, mainWorker is null and the request is dropped.
                case 5: {
                    PassiveSampler worker = PassiveMeasurementsService.this.mainWorker;
                    if (worker != null) {
                        worker.requestSampleNow();
                    }
                    break;
                }

                // Both deadlines become service start time plus serviceLivingTime in milliseconds.
                // Example: a value of 600000 ends both deadlines ten minutes after onCreate,
                // replacing the config values. A missing key gives 0, and 0 or a negative value
                // leaves the deadlines unchanged.
                case 6: {
                    Bundle config = (Bundle) msg.obj;
                    long serviceLivingTime = config.getLong("serviceLivingTime");
                    if (serviceLivingTime > 0) {
                        setPassiveEndTime(startTimeMillis + serviceLivingTime);
                        setChargingEndTime(startTimeMillis + serviceLivingTime);
                    }
                    break;
                }

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Static, so it is shared by every instance in the process. Only stopService clears it.
     * Copy-on-write, as the main thread adds and removes clients while the pulse thread walks it.
     */
    static CopyOnWriteArrayList<Messenger> registeredClients = new CopyOnWriteArrayList<Messenger>();
    /**
     * onBind hands every binding client this same binder.
     */
    Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Set once in onCreate. It is the base that message 6 adds serviceLivingTime to.
     */
    long startTimeMillis;
    /**
     * Runs until it is interrupted or finds a deadline passed. Only this thread sends pulse
     * messages.
     */
    Thread pulseThread = null;
    /**
     * Holds at most one pending fallback. Starting a new one interrupts the previous thread.
     * requestLocation skips its stored-location path while this thread is alive.
     */
    Thread locationFallbackThread = null;
    Thread workerThread = null;
    PassiveSampler mainWorker = null;
    PassiveLocationTracker locationProvider = null;
    PassiveLocationTracker.OnLocationFoundListener locationListener = null;
    /**
     * Epoch milliseconds. They are static and only filled in while null, so the first instance in
     * a process fixes them unless message 6 or the setters change them.
     */
    private static Long passiveEndTime;
    private static Long chargingEndTime;
    /**
     * In seconds: 9 * 60 = 540, used as 540000 ms after onCreate.
     */
    private static int defaultPassiveLifetime = 9 * 60;
    private static int defaultChargingLifetime = 9 * 60;
    /**
     * Result of the last locationProvider.requestLocation(). The pulse loop retries every minute
     * while it is false.
     */
    boolean locationRequested = false;
    public static int locationDistanceLimit = 200;
    /**
     * In seconds. The default 30 makes the fallback thread sleep 30000 ms.
     */
    public static int locationFallbackDelaySeconds = 30;
    public static boolean featureEnabled = true;
    /**
     * null turns off refreshStaleLocation. Otherwise it is the largest accepted age, in seconds,
     * of the last location stamp.
     */
    public static Integer locationMaxAgeSeconds = null;
    BroadcastReceiver wifiReceiver = null;
    BroadcastReceiver activeTestReceiver = null;
    BroadcastReceiver stateReceiver = null;
    /**
     * volatile so that writes made by the receivers on the main thread are seen by other threads
     * without locking.
     */
    public static volatile String connectedBssid = null;
    public static volatile boolean wstRunning = false;
    public static volatile boolean activeTestRunning = false;
    /**
     * Three states: null means no client has decided yet, true means run one active location
     * request, and false means do not.
     */
    Boolean forceStart = null;
    /**
     * Static and set by the LOCATION_REQUIRED broadcast. While true, a missing location stops the
     * worker with code 1.
     */
    public static boolean locationRequired = true;
    /**
     * Together with lastTransition, this is what IndoorProbabilityDetector receives on each
     * location, transition or Wi-Fi event.
     */
    Location lastLocation = null;
    ActivityTransitionRecord lastTransition = null;
    /**
     * Only the pulse thread changes it. It is sent as arg1 of each code 3 message, so clients see
     * a count that rises once per minute.
     */
    int messageCounter = 0;

    @Override
    public void onCreate() {
        Logger.initLogFile(getApplicationContext());
        this.startTimeMillis = System.currentTimeMillis();
        super.onCreate();

        // Replaces the default handler for every thread in the process, not only for this service.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(getApplicationContext()));

        try {
            // Each failed gate calls stopService and returns before any receiver, thread or
            // deadline is set up, so stopService finds only null references. If a check throws
            // instead, the catch skips the remaining gates and startup continues with the defaults
            // below.
            if (!FeatureSettings.getInstance(getApplicationContext()).isPassiveMeasurementsEnabled()) {

                SdkUtils.logEvent(getApplicationContext(), "PW_do_work_disabled_feature");
                stopService();
                return;
            }

            if (FeatureSettings.getInstance(getApplicationContext()).isStartConditionRequired()) {

                if (!SdkUtils.isStartConditionMet(this.getApplicationContext())) {

                    stopService();
                    return;
                }
            }

            if (!UniqueIdProvider.getInstance(this.getApplicationContext()).hasUniqueId()) {
                stopService();
                return;
            }

            if (!PassiveLocationTracker.hasLocationPermission(this.getApplicationContext())) {
                stopService();
                return;
            }

            Config config = ProbeManager.loadConfig(this.getApplicationContext(), null);
            if (config != null) {

                if (config.getSettings() != null) {

                    if (config.getSettings().getPassiveMeasurement() != null) {
                        if (passiveEndTime == null) {
                            // The session time is multiplied by 1000, so it is treated as seconds.
                            // Example: 300 gives a deadline 300000 ms from now. The null guard
                            // keeps a deadline already set earlier in the same process.
                            passiveEndTime = System.currentTimeMillis() + (config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTime(this.getApplicationContext()) * 1000);
                        }

                        if (chargingEndTime == null) {
                            chargingEndTime = System.currentTimeMillis() + (config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTimeInCharging(this.getApplicationContext()) * 1000);
                        }
                    }
                }
            }

        } catch (Exception ignored) {

        }


        // Covers a missing config, missing settings or an exception above. Both deadlines then
        // fall 540000 ms after now.
        if (passiveEndTime == null) {
            passiveEndTime = System.currentTimeMillis() + (defaultPassiveLifetime * 1000);
        }

        if (chargingEndTime == null) {
            chargingEndTime = System.currentTimeMillis() + (defaultChargingLifetime * 1000);
        }

        Bundle bundle = new Bundle();
        bundle.putString("state", "PMS_STARTED");
        SdkUtils.sendStateBroadcast(getApplicationContext(), bundle);

        DebugLogger.getInstance().countEvent(this.getApplicationContext(), DebugLogger.LogEvent.PASSIVE_SERVICE_START);

        //INIT WIFI RECEIVER
        registerWifiReceiver();

        //INIT ACTIVE TEST RECEIVER
        registerActiveTestReceiver();

        registerStateReceiver();

        startCollector();

        logLocationStatus();

        // The pulse loop checks the deadline first and then sleeps 60 s, so its first location
        // request comes after the worker and provider below are ready.
        startMonitorThread();

        // Must come before setupLocationProvider, because the listener calls mainWorker directly
        // without a null check.
        startMainWorker();

        setupLocationProvider();

        // forceStart is still null here, so this call can only take the stored-location path.
        requestLocation(false);
    }

    private void registerStateReceiver() {
        this.stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                try {
                    // A state broadcast with no "state" extra is ignored.
                    if (intent == null || intent.getExtras() == null || intent.getExtras().getString("state", null) == null) {
                        return;
                    }

                    String state = intent.getExtras().getString("state", "");

                    if (state.contentEquals("WST_STARTED")) {

                        PassiveMeasurementsService.wstRunning = true;

                    } else if (state.contentEquals("WST_FINISHED")) {

                        PassiveMeasurementsService.wstRunning = false;
                    } else if (state.contentEquals("ARE")) {

                        Bundle extras = intent.getExtras();
                        // Missing extras default to -1. The record is kept so that later location
                        // and Wi-Fi events pass the latest transition to
                        // IndoorProbabilityDetector.
                        lastTransition = new ActivityTransitionRecord(extras.getInt("at", -1), extras.getInt("tt", -1), extras.getLong("ertn", -1));

                        IndoorProbabilityDetector.getInstance().onLocationUpdate(lastTransition, lastLocation, getApplicationContext());
                    }

                } catch (Exception ignored) {

                }


            }
        };

        registerAppReceiver(this.stateReceiver, new IntentFilter("com.bradania.android.sdk.STATE"));
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 the not-exported flag is passed, so these SDK action receivers take
        // broadcasts only from within the app. The Wi-Fi receiver registers without it because its
        // action is a system broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void registerActiveTestReceiver() {
        this.activeTestReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null || intent.getAction() == null) {
                    return;
                }

                Bundle data = intent.getExtras();

                if ( intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION")) {

                    PassiveMeasurementsService.activeTestRunning = true;

                } else if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION")) {

                    PassiveMeasurementsService.activeTestRunning = false;

                } else if (intent.getAction().contentEquals("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION")) {


                    if (data != null) {

                        // A missing extra means location is required.
                        locationRequired = data.getBoolean("isLocation", true);


                        if (locationRequired) {
                            // A null location makes the listener stop the worker with code 1. The
                            // fallback thread then retries from the stored location after
                            // locationFallbackDelaySeconds.
                            locationListener.onLocationFound(null, false);
                            startLocationFallback(PassiveMeasurementsService.this);
                        }
                        else {
                            // A non-null placeholder Location counts as a new location, so the
                            // listener restarts the worker without a real fix.
                            locationListener.onLocationFound(new Location("DEBUG"), false);
                        }
                    }

                }
            }
        };



        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION");
        intentFilter.addAction("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION");
        intentFilter.addAction("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION");

        registerAppReceiver(this.activeTestReceiver, intentFilter);
    }

    private void registerWifiReceiver() {
        this.wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                try {
                    // Runs before the Wi-Fi data is read, so the detector also hears about network
                    // changes that carry no Wi-Fi info.
                    IndoorProbabilityDetector.getInstance().onLocationUpdate(lastTransition, lastLocation, getApplicationContext());

                    WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    // If the extra is absent, this call throws, and the catch skips the
                    // requestLocation below for that broadcast.
                    connectedBssid = wifiInfo.getBSSID();

                    requestLocation(false);
                } catch (Exception ignored) {

                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(this.wifiReceiver, intentFilter);

        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.reconnect();
        } catch (Exception ignored) {

        }
    }

    /**
     * Only logs events. No service state depends on it.
     */
    private void logLocationStatus() {

        boolean permitted = false;
        boolean locEnabled = false;

        boolean freshMlsLocationFound = false;
        boolean lastLocFound = false;

        permitted = PassiveLocationTracker.hasLocationPermission(this.getApplicationContext());
        locEnabled = PassiveLocationTracker.isLocationEnabled(this.getApplicationContext());

        //if location is not permitted or not enabled
        if (!permitted || !locEnabled) {

            // The MLS and stored-location lookups run only when permission or the location service
            // is missing. Otherwise both found flags stay false.
            PassiveLocationTracker lt = new PassiveLocationTracker(this.getApplicationContext());


            freshMlsLocationFound = lt.isLocationFresh(lt.getLocation());

            //get last stored location
            Location loc = PassiveLocationTracker.getStoredLocation(this.getApplicationContext());
            if (loc != null) {
                lastLocFound = true;
            }
        }

        if (!permitted) {
            SdkUtils.logEvent(this.getApplicationContext(), "PMServ_disallowed_location_perm");
        }

        if (!locEnabled) {
            SdkUtils.logEvent(this.getApplicationContext(), "PMServ_location_not_enabled");
        }

        if (freshMlsLocationFound) {
            SdkUtils.logEvent(this.getApplicationContext(), "PMServ_mls_location");
        }

        if (lastLocFound) {
            SdkUtils.logEvent(this.getApplicationContext(), "PMServ_db_location");
        }

        // Logged only when location is unavailable and neither the fresh tracker location nor a
        // stored one exists.
        if ((!permitted || !locEnabled) && !freshMlsLocationFound && !lastLocFound) {
            SdkUtils.logEvent(this.getApplicationContext(), "PMServ_none_location");
        }
    }

    private void refreshStaleLocation() {
        if (PassiveMeasurementsService.locationMaxAgeSeconds == null) {
            return;
        }

        UniqueIdProvider uidp = UniqueIdProvider.getInstance(this.getApplicationContext());

        long time = uidp.getLastLocationTime();

        // Example: with a maximum age of 120 s and a last stamp 200 s ago, 200000 > 120000, so an
        // active request is made.
        if ((System.currentTimeMillis() - time) > (PassiveMeasurementsService.locationMaxAgeSeconds * 1000)) {

            //if we here it means that our location is too old
            if (this.locationListener != null) {

                LocationTracker tracker = new LocationTracker(this.getApplicationContext());
                tracker.requestLocationWith(new LocationTracker.LocationReceiver() {
                    @Override
                    public void onLocationReceived(Location location) {

                        PassiveLocationTracker.OnLocationFoundListener listener = PassiveMeasurementsService.this.locationListener;
                        if (listener != null) {

                            listener.onLocationFound(location, true);
                        }
                    }
                });

                // The stamp is updated when the request is made, not when a result comes back, so
                // the next stale refresh waits a full maximum age even if this request yields
                // nothing.
                UniqueIdProvider.getInstance(this.getApplicationContext()).setLastLocationTime((System.currentTimeMillis()));
            }
        }
    }

    private void setupLocationProvider() {
        // Stamping here makes the first stale check measure age from service start.
        UniqueIdProvider.getInstance(this.getApplicationContext()).setLastLocationTime((System.currentTimeMillis()));
        this.locationProvider = new PassiveLocationTracker(getApplicationContext());
        this.locationListener = new PassiveLocationTracker.OnLocationFoundListener() {
            @Override
            public void onLocationFound(final Location location, boolean activeTest) {

                if (location != null) {

                    UniqueIdProvider.getInstance(PassiveMeasurementsService.this.getApplicationContext()).setLastLocationTime((System.currentTimeMillis()));
                    PassiveMeasurementsService.this.lastLocation = location;
                    IndoorProbabilityDetector.getInstance().onLocationUpdate(lastTransition, lastLocation, getApplicationContext());
                    SdkUtils.logEvent(PassiveMeasurementsService.this.getApplicationContext(), "PW_new_location");
                    if(activeTest) {
                        SdkUtils.logEvent(PassiveMeasurementsService.this.getApplicationContext(), "PW_new_location_active");
                    }
                    // Cleared so that a later requestLocation does not start a second active
                    // request after a location has already arrived.
                    PassiveMeasurementsService.this.forceStart = false;

                    Bundle bundle = new Bundle();
                    bundle.putString("state", "PMS_NL");
                    SdkUtils.sendStateBroadcast(getApplicationContext(), bundle);
                    SdkUtils.logEvent(PassiveMeasurementsService.this.getApplicationContext(), "PW_new_location");

                    // mainWorker is set by startMainWorker, which onCreate runs first. Stopping
                    // with code 2 and then starting again makes the worker restart on the new
                    // location.
                    mainWorker.setLocation(location);
                    mainWorker.requestStop(2);
                    mainWorker.requestStart();

                    // Each new location re-arms the fallback. When a stored location exists, the
                    // fallback thread calls this listener again, so the stored location is fed
                    // back every locationFallbackDelaySeconds until the service stops.
                    startLocationFallback(PassiveMeasurementsService.this);
                } else {
                    if (locationRequired) {
                        mainWorker.requestStop(1);
                    }
                }
            }
        };

        this.locationProvider.setListener(locationListener);

        // A false result is retried by the pulse loop once a minute.
        locationRequested = this.locationProvider.requestLocation();
    }

    private void startLocationFallbackThread() {

        Thread previous = this.locationFallbackThread;
        if (previous != null) {
            // The interrupt ends the old thread's sleep with an InterruptedException, so it never
            // delivers its stored location.
            previous.interrupt();
        }

        this.locationFallbackThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(PassiveMeasurementsService.locationFallbackDelaySeconds * 1000);

                    Location loc = PassiveLocationTracker.getStoredLocation(PassiveMeasurementsService.this.getApplicationContext());

                    if (loc != null && PassiveMeasurementsService.this.locationListener != null) {
                        SdkUtils.logEvent(PassiveMeasurementsService.this.getApplicationContext(), "PMServ_db_location_2");
                        PassiveMeasurementsService.this.locationListener.onLocationFound(loc, false);
                    } else {

                        if (locationRequired) {
                            // If there is no stored location and location is required, the worker
                            // is stopped with code 1 until some later location restarts it.
                            mainWorker.requestStop(1);
                        }
                    }

                } catch (InterruptedException e) {

                } catch (Exception e) {

                } finally {
                    Thread worker = PassiveMeasurementsService.this.workerThread;
                    if (worker != null) {
                        worker.interrupt();
                    }
                }
            }
        });

        try {
            this.locationFallbackThread.start();
        } catch (Exception ignored) {

            // Clearing the reference lets requestLocation treat the fallback as not running and
            // take its stored-location path.
            if (this.locationFallbackThread != null) {
                this.locationFallbackThread.interrupt();
                this.locationFallbackThread = null;
            }
        }
    }

    private void startCollector() {

        try {
            // Failures are ignored, so the service runs without activity transitions and
            // lastTransition stays null.
            IndoorProbabilityDetector.getInstance().startActivityTransitions(this.getApplicationContext());
        } catch (Exception ignored) {

        }
    }

    private void startMainWorker() {
        // PassiveSampler is a process-wide instance. The same worker is reused by any later
        // service instance in the process.
        mainWorker = PassiveSampler.getInstance();
        mainWorker.setContext(getApplicationContext());

        try {
            mainWorker.start();

            // Polls every 10 ms on the calling thread, so onCreate does not continue until the
            // worker reports that it is running. An exception, including an interrupt, ends the
            // wait early.
            while (!mainWorker.isRunning()) {
                Thread.sleep(10);
            }
        } catch (Exception ignored) {
        }

        SdkUtils.logEvent(this.getApplicationContext(), "PW_start_MainHandlerThread");
    }

    private void startMonitorThread() {

        pulseThread = new Thread(new Runnable() {
            public void run() {
                while (!Thread.interrupted()) {
                    messageCounter++;

                    boolean timeout = false;

                    // A null result counts as not charging, so the passive deadline applies.
                    Boolean charging = SdkUtils.isCharging(getApplicationContext());
                    if(charging != null && charging){
                        // The charging state is read once per loop and reused for the recheck
                        // after the sleep. A change therefore only takes effect on the next
                        // iteration.
                        timeout = System.currentTimeMillis() > getChargingEndTime();
                    }
                    else{
                        timeout = System.currentTimeMillis() > getPassiveEndTime();
                    }

                    // Example: with the default 540 s, the check about nine minutes in finds now
                    // past passiveEndTime and shuts down from this thread, which waits 3 s before
                    // stopService.
                    if (timeout) {
                        shutdownFromMonitor(PassiveMeasurementsService.this);
                        return;
                    }

                    try {
                        // An interrupt from releaseThreads during the sleep ends the loop here.
                        Thread.sleep(60000);
                    } catch (Exception e) {
                        return;
                    }

                    try {


                        //recheck
                        boolean timeoutTwo = false;
                        if(charging != null && charging){
                            timeoutTwo = System.currentTimeMillis() > getChargingEndTime();
                        }
                        else{
                            timeoutTwo = System.currentTimeMillis() > getPassiveEndTime();
                        }

                        if (timeoutTwo) {
                            shutdownFromMonitor(PassiveMeasurementsService.this);
                            return;
                        }

                        requestLocation(true);

                        // Retries the passive provider registration that failed in
                        // setupLocationProvider or on an earlier pulse.
                        if (!PassiveMeasurementsService.this.locationRequested) {
                            PassiveMeasurementsService.this.locationRequested = PassiveMeasurementsService.this.locationProvider.requestLocation();
                        }

                    } catch (Exception ignored) {

                    }

                    // iterate backwards so that dead clients can be removed
                    for (int i = registeredClients.size() - 1; i >= 0; i--) {
                        try {
                            // A RemoteException means the client process is gone, so it is
                            // dropped. Walking backwards keeps lower indexes valid after a
                            // removal. The outer catch absorbs index errors if the list shrinks
                            // concurrently.
                            try {
                                registeredClients.get(i).send(Message.obtain(null, 3, messageCounter, 0));
                            } catch (RemoteException e) {
                                registeredClients.remove(i);
                            }
                        } catch (Exception ignored) {

                        }
                    }
                }
            }
        });

        pulseThread.start();
    }

    /**
     * Two paths. When forceStart is true, a thread makes a single active request, and its result
     * is delivered with activeTest true. Otherwise, and only while no fallback thread is alive, a
     * thread feeds the stored location to the listener. If there is none, it does a stale-location
     * refresh, but on pulses only.
     */
    private void requestLocation(final boolean isPulse) {

        if (PassiveMeasurementsService.this.forceStart != null && PassiveMeasurementsService.this.forceStart && PassiveMeasurementsService.this.locationListener != null) {

            Thread activeLocationThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    LocationTracker tracker = new LocationTracker(PassiveMeasurementsService.this.getApplicationContext());
                    tracker.requestLocationWith(new LocationTracker.LocationReceiver() {
                        @Override
                        public void onLocationReceived(Location loc) {

                            PassiveLocationTracker.OnLocationFoundListener listener = PassiveMeasurementsService.this.locationListener;
                            if (listener != null) {
                                listener.onLocationFound(loc, true);
                            }
                        }
                    });
                }
            });

            activeLocationThread.start();
            // Cleared right after the thread starts, so a second call before the result arrives
            // takes the other path.
            PassiveMeasurementsService.this.forceStart = false;

        }
        //location fallback thread is not running
        else if (PassiveMeasurementsService.this.locationFallbackThread == null ||
                PassiveMeasurementsService.this.locationFallbackThread.getState() == Thread.State.TERMINATED) {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    Location latestLocationFromDB = PassiveLocationTracker.getStoredLocation(PassiveMeasurementsService.this.getApplicationContext());
                    if (latestLocationFromDB != null && PassiveMeasurementsService.this.locationListener != null) {

                        SdkUtils.logEvent(PassiveMeasurementsService.this.getApplicationContext(), "PMServ_db_location_3");
                        // Returning here skips the stale refresh, because the listener has just
                        // stamped a new location time.
                        PassiveMeasurementsService.this.locationListener.onLocationFound(latestLocationFromDB, false);
                        return;

                    }

                    if (PassiveMeasurementsService.this.locationListener != null && isPulse) {
                        PassiveMeasurementsService.refreshStaleLocationFor(PassiveMeasurementsService.this);
                    }
                }
            });

            thread.start();

        }
    }

    /**
     * Runs on the pulse thread. It asks for one last sample, gives it 3 s, and then tears down.
     * stopService runs on both the normal path and the exception path.
     */
    private void stopMainWorker() {
        try {
            if (this.mainWorker != null) {
                this.mainWorker.requestSampleNow();
                Thread.sleep(3000);
            }

            stopService();
        } catch (Exception ignored) {

            stopService();
        }
    }

    private void quitMainThread() {
        if (this.mainWorker != null) {
            this.mainWorker.quit();
        }
    }

    /**
     * Can run more than once: on timeout, low memory or task removal. Receivers are not nulled
     * after unregistering, so a repeat call throws IllegalArgumentException in each try block, and
     * those exceptions are ignored.
     */
    private void stopService() {
        //destroy all threads, uninit collector listeners, unregister broadcasts, self stop


        try {

            PassiveMeasurementsService.connectedBssid = null;

            // The worker is stopped before the threads and receivers, so no new location restarts
            // it during teardown.
            quitMainThread();

            releaseThreads();

            try {
                if (this.wifiReceiver != null) {
                    unregisterReceiver(this.wifiReceiver);
                }
            } catch (Exception ignored) {

            }

            try {
                if (this.activeTestReceiver != null) {
                    unregisterReceiver(this.activeTestReceiver);
                }
            } catch (Exception ignored) {

            }

            try {
                if (this.stateReceiver != null) {
                    unregisterReceiver(this.stateReceiver);
                }
            } catch (Exception ignored) {

            }



            try {
                IndoorProbabilityDetector.getInstance().stopActivityTransitions(PassiveMeasurementsService.this.getApplicationContext());
            } catch (Exception ignored) {

            }

            // The list is static, so this also drops clients that any other instance in the
            // process registered.
            PassiveMeasurementsService.registeredClients.clear();

        } catch (Exception e) {
        }


        try {
            stopSelf();
        } catch (Exception ignored) {

        }
    }

    private void releaseThreads() {

        if (this.locationProvider != null) {
            // Stops passive location updates so that the provider no longer calls
            // locationListener.
            this.locationProvider.stopUpdates();
        }

        if (this.pulseThread != null) {

            // When called from the pulse thread itself, this only sets its interrupt flag; that
            // thread returns right after stopService.
            this.pulseThread.interrupt();
            this.pulseThread = null;
        }

        if (this.workerThread != null) {
            this.workerThread.interrupt();
            this.workerThread = null;
        }

        if (this.locationFallbackThread != null) {
            this.locationFallbackThread.interrupt();
            this.locationFallbackThread = null;
        }
    }

    /**
     * The static wrappers give the anonymous Runnable and listener classes a way to call the
     * private instance methods.
     */
    public static void shutdownFromMonitor(PassiveMeasurementsService service) {

        service.stopMainWorker();
    }

    public static void startLocationFallback(PassiveMeasurementsService service) {
        service.startLocationFallbackThread();
    }

    public static void refreshStaleLocationFor(PassiveMeasurementsService service) {
        service.refreshStaleLocation();
    }

    public static void requestLocationFor(PassiveMeasurementsService service, boolean isPulse) {
        service.requestLocation(isPulse);
    }

    /**
     * onCreate fills both deadlines before the pulse thread starts, so the unboxing comparisons in
     * the loop see non-null values.
     */
    public static Long getChargingEndTime() {
        return chargingEndTime;
    }

    public static Long getPassiveEndTime() {
        return passiveEndTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Low memory ends the whole session instead of trimming caches.
        stopService();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        try {
            DebugLogger.getInstance().countEvent(this.getApplicationContext(), DebugLogger.LogEvent.PASSIVE_SERVICE_ON_DESTROY);
            // Ending the process after onDestroy also resets the static fields. passiveEndTime and
            // chargingEndTime are only filled in while null, so without this a later service
            // instance in the same process would inherit the old deadlines.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

        // Removing the app's task ends the service through the same teardown path as a timeout.
        stopService();
    }

    /**
     * Returns the value it stores. The pulse loop reads the deadline each minute, so a later value
     * keeps the service alive, and an earlier one ends it at the next check, within about 60 s.
     */
    public static Long setPassiveEndTime(Long time) {
        return passiveEndTime = time;
    }

    public static Long setChargingEndTime(Long time) {
        return chargingEndTime = time;
    }
}
