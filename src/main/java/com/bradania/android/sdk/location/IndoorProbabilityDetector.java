package com.bradania.android.sdk.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.bradania.android.sdk.BroadcastReceivers.ActivityTransitionReceiver;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.model.ActivityTransitionRecord;
import com.bradania.android.sdk.model.IndoorSample;
import com.bradania.android.sdk.utils.SdkUtils;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton helper that fuses Google Activity Recognition transitions with network/location signals
 * to produce a coarse indoor probability in the [-2..100] range.
 * <p>
 * The latest value is kept for one minute and returned by {@link #getIndoorProbability()}.
 */
public class IndoorProbabilityDetector {

    private Context appContext;

    private Gson gson;

    private PendingIntent transitionPendingIntent = null;

    /**
     * True while a computation thread runs. Updates that arrive meanwhile are dropped, not queued.
     */
    private volatile boolean busy = false;

    private AppDatabase database = null;
    private android.location.Location lastLocation = null;
    private boolean transitionsRegistered = false;
    /**
     * Null both before the first computation and after a sample that had no activity type.
     */
    private Integer indoorProbability = null;
    /**
     * -1 makes the freshness check fail until a value has been computed.
     */
    private long lastUpdateMillis = -1;

    private static IndoorProbabilityDetector instance = null;

    private IndoorProbabilityDetector(){}

    /** Called after a new probability is calculated. */
    private void onProbabilityComputed(IndoorSample sample, Context ctx) {

    }

    /**
     * Lazily creates or returns the shared {@link PendingIntent} that delivers activity
     * transitions to {@link ActivityTransitionReceiver}.
     */
    private PendingIntent getTransitionPendingIntent(Context ctx){
        if (transitionPendingIntent != null)
            return transitionPendingIntent;

        Intent intent = new Intent(ctx, ActivityTransitionReceiver.class);
        // Built from the first context passed and reused afterwards, with request code 1,
        // FLAG_UPDATE_CURRENT and FLAG_MUTABLE (the transition extras are filled in when sent).
        transitionPendingIntent = PendingIntent.getBroadcast(ctx, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return transitionPendingIntent;
    }

    public void stopActivityTransitions(Context ctx){
        try {
            ActivityRecognitionClient client = ActivityRecognition.getClient(ctx);
            // Removes updates only for the cached intent, which exists only after
            // startActivityTransitions ran.
            Task<Void> task = client.removeActivityTransitionUpdates(transitionPendingIntent);

            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                }
            });

            // Cleared right after the removal is submitted, so the next getIndoorProbability call
            // registers again.
            transitionsRegistered = false;

        }catch (Exception ex){

        }
    }

    /**
     * Returns the last computed probability if it is younger than one minute, otherwise null.
     * Registers for activity transitions first if that has not happened yet.
     */
    public Integer getIndoorProbability(){
        if(!transitionsRegistered){
            if(appContext != null){
                startActivityTransitions(appContext);
            }
        }
        // Example: a value computed 59 s ago is returned, and one from 61 s ago gives null.
        if(System.currentTimeMillis() - lastUpdateMillis < 60 * 1000){
            return indoorProbability;
        }
        return null;
    }

    public static IndoorProbabilityDetector getInstance(){
        if(instance == null){
            // Double-checked creation so that concurrent first calls build a single instance.
            synchronized (IndoorProbabilityDetector.class){
                if(instance == null){
                    instance = new IndoorProbabilityDetector();
                }
            }
        }
        return instance;
    }

    private Integer computeProbability(IndoorSample sample, Context context){
        if(sample == null)
            return null;

        Integer probability = null;
        try {
            // The numbers tested below are DetectedActivity type constants. Without a type, no
            // probability is given.
            Integer detectedActivity = sample.getActivityType();

            if(detectedActivity == null){
                return null;
            }

            // Rules are tried top to bottom and the first match wins. A null accuracy (no usable
            // fix) skips every accuracy rule. Example: still, offline allowed, accuracy 15 m gives
            // 80. Still, offline not allowed, accuracy 25 m gives 70. Walking under the same
            // conditions gives -2.
            if ((sample.getManualLocationRequired() != null && sample.getManualLocationRequired())
                || (sample.getWifi5Ghz() != null && sample.getWifi5Ghz()))
                probability = 100;
            else if ((detectedActivity == 7 || detectedActivity == 3)       // walking or still
                    && (sample.getAllowOffline() != null && sample.getAllowOffline())
                    && (sample.getAccuracy() != null && sample.getAccuracy() > 10.0f))
                probability = 80;
            else if (detectedActivity == 3 && (sample.getAccuracy() != null && sample.getAccuracy() > 20.0f)) // still
                probability = 70;
            else if ((detectedActivity == 7 || detectedActivity == 3)       // walking or still
                        && (sample.getAllowOffline() != null && !sample.getAllowOffline())
                        && (sample.getAccuracy() != null && sample.getAccuracy() >= 10.0f && sample.getAccuracy() < 20.0f))
                probability = 30;
            else if ((detectedActivity == 7 || detectedActivity == 3)       // walking or still
                        && (sample.getAllowOffline() != null && !sample.getAllowOffline())
                        && (sample.getAccuracy() != null && sample.getAccuracy() < 10.0f))
                probability = 20;
            else if (detectedActivity == 0 || detectedActivity == 1 || detectedActivity == 8) // in vehicle, on bicycle, running
                probability = 0;
            else
                probability = -2;//any other activity

            int errorCode = probability;
        }catch (Exception ex){

        }

        return probability;
    }

    /**
     * Requests enter transitions for in vehicle, walking, on bicycle, running and still,
     * and logs whether the activity recognition permission is granted.
     * <p>
     * Requires the {@link android.Manifest.permission#ACTIVITY_RECOGNITION} runtime permission.
     */
    public void startActivityTransitions(Context context){
        try {
            context = context.getApplicationContext();
            appContext = context;

            gson = new Gson();

            // Before Android 10, activity recognition is not a runtime permission, so it is logged
            // as state 0. Granted logs 1; denied logs -1 plus IndoorProbability_-1. The request
            // below is sent in every case.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int ret = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACTIVITY_RECOGNITION);
                if (ret == PackageManager.PERMISSION_GRANTED) {
                    SdkUtils.logEvent(context, "ActivityRecPerm_1");
                }else{
                    SdkUtils.logEvent(context, "ActivityRecPerm_-1");
                    SdkUtils.logEvent(context, "IndoorProbability_-1");
                }
            }else{
                SdkUtils.logEvent(context, "ActivityRecPerm_0");
            }

            // Only enter transitions are requested, one per activity type, so exits are never
            // delivered.
            List<ActivityTransition> transitions = new ArrayList<>();
            transitions.add(new ActivityTransition.Builder()
                    .setActivityType(DetectedActivity.IN_VEHICLE)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                    .build());
            transitions.add(new ActivityTransition.Builder()
                    .setActivityType(DetectedActivity.WALKING)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                    .build());
            transitions.add(new ActivityTransition.Builder()
                    .setActivityType(DetectedActivity.ON_BICYCLE)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                    .build());
            transitions.add(new ActivityTransition.Builder()
                    .setActivityType(DetectedActivity.RUNNING)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                    .build());
            transitions.add(new ActivityTransition.Builder()
                    .setActivityType(DetectedActivity.STILL)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                    .build());

            ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

            Task<Void> task =
                    ActivityRecognition.getClient(context)
                            .requestActivityTransitionUpdates(request, getTransitionPendingIntent(context));

            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                }
            });
            // Set once the request is submitted, before any answer, so getIndoorProbability does
            // not register again even if the request fails.
            transitionsRegistered = true;
        } catch (Exception e){
        }

    }

    /**
     * Updates the detector with the latest activity transition and location.
     *
     * @param transition Activity transition that triggered the update; when null only the distance
     * to the previous location is checked.
     * @param location Latest location (may be {@code null}; ignored when older than 1 minute
     * unless it comes from a "_DB" provider).
     * @param appCtx Context used for system services and logging.
     */
    public void onLocationUpdate(ActivityTransitionRecord transition, android.location.Location location, Context appCtx){

        // Without a transition, only movement is checked. Moving more than 100 m from the last
        // accepted location logs IndoorProbability_-3 and leaves lastLocation unchanged.
        if(transition == null) {
            if (lastLocation != null && location != null && lastLocation.distanceTo(location) > 100.0f)
                SdkUtils.logEvent(appCtx, "IndoorProbability_-3");
            return;
        }

        if(busy){
            return;
        }
        busy = true;
        appContext = appCtx.getApplicationContext();

        // Updated only for updates that start a computation, so the 100 m check compares against
        // the last computed sample's location.
        lastLocation = location;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    android.location.Location sampleLocation = location;

                    Boolean manualLocationRequired = SdkUtils.isManualLocationRequired(appCtx);

                    boolean allowOffline =  SdkUtils.isOfflineAllowed(appCtx);

                    // Provider names containing "_DB" are accepted only when offline use is
                    // allowed.
                    if(sampleLocation != null && !allowOffline && sampleLocation.getProvider().contains("_DB")){
                        sampleLocation = null;//do not allow db location
                    }

                    if(sampleLocation != null && !sampleLocation.getProvider().contains("_DB") && System.currentTimeMillis() - sampleLocation.getTime() > 60 * 1000)
                        sampleLocation = null;//if db location - keep, if not db location - only keep if younger than 1 min

                    // These stay null when no usable fix remains. For example, a non-DB fix 90 s
                    // old is dropped.
                    Float locSpeedAccuracy = null;
                    Float locSpeed = null;
                    String locProvider = null;
                    Float locAccuracy  = null;
                    if(sampleLocation != null){
                        // Speed accuracy exists only from Android 8.0 (API 26). On older devices
                        // it stays null.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            locSpeedAccuracy = sampleLocation.getSpeedAccuracyMetersPerSecond();
                        }

                        locSpeed = sampleLocation.getSpeed();
                        locProvider = sampleLocation.getProvider();
                        locAccuracy = sampleLocation.getAccuracy();
                    }

                    Integer frequency = null;
                    Integer rssi = null;
                    Boolean is5Ghz = null;
                    WifiInfo info = SdkUtils.getWifiInfo(appCtx);
                    if(info != null){
                        frequency = info.getFrequency();
                        rssi = info.getRssi();
                        // -127 is stored as null so it is never taken for a reading.
                        if(rssi == -127)
                            rssi = null;
                    }

                    //frequency check is here to ensure that wifi data is actually available
                    if(frequency != null && frequency >= 0){
                        // Frequency is in MHz: 2412 gives false and 5180 gives true. A negative
                        // value leaves is5Ghz null.
                        is5Ghz = frequency > 5000;
                    }

                    Integer gsmSig = null;
                    Integer nonGsmSig = null;
                    Integer registeredGsmSig = null;
                    Integer registeredNonGsmSig = null;
                    Integer maxGsmSig = null;
                    Integer maxNonGsmSig = null;
                    try {
                        TelephonyManager man = (TelephonyManager)appCtx.getSystemService(Context.TELEPHONY_SERVICE);
                        // Any exception here, such as one from a missing permission, stops the
                        // scan and keeps whatever signal values were set before it.
                        List<CellInfo> cellInfos = man.getAllCellInfo();
                        // CDMA is grouped with GSM; LTE, WCDMA, NR and TD-SCDMA count as non-GSM.
                        // The NR and TD-SCDMA cell types exist only from Android 10, hence the
                        // version checks.
                        for (CellInfo cellInfo : cellInfos){
                            if(cellInfo instanceof CellInfoGsm){
                                gsmSig = ((CellInfoGsm)cellInfo).getCellSignalStrength().getDbm();
                            }else if(cellInfo instanceof CellInfoCdma){
                                gsmSig = ((CellInfoCdma)cellInfo).getCellSignalStrength().getDbm();
                            }else if(cellInfo instanceof CellInfoLte){
                                nonGsmSig = ((CellInfoLte)cellInfo).getCellSignalStrength().getDbm();
                            }else if(cellInfo instanceof CellInfoWcdma){
                                nonGsmSig = ((CellInfoWcdma)cellInfo).getCellSignalStrength().getDbm();
                            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr){
                                nonGsmSig = ((CellInfoNr)cellInfo).getCellSignalStrength().getDbm();
                            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma){
                                nonGsmSig = ((CellInfoTdscdma) cellInfo).getCellSignalStrength().getDbm();
                            }

                            // Only the first registered cell is recorded. Once either value is
                            // set, later registered cells are ignored.
                            if(cellInfo.isRegistered() && registeredGsmSig == null && registeredNonGsmSig == null){
                                //remember the signals of the first registered cell
                                registeredGsmSig = gsmSig;
                                registeredNonGsmSig = nonGsmSig;
                            }

                            if(maxGsmSig == null) {
                                maxGsmSig = gsmSig;
                            }

                            if(maxNonGsmSig == null){
                                maxNonGsmSig = nonGsmSig;
                            }

                            // dBm values are negative, so larger means stronger: -85 replaces -100
                            // as the maximum. The first non-null value seeds each maximum.
                            if(maxGsmSig != null && gsmSig != null && gsmSig > maxGsmSig){
                                maxGsmSig = gsmSig;
                            }

                            if(maxNonGsmSig != null && nonGsmSig != null && nonGsmSig > maxNonGsmSig){
                                maxNonGsmSig = nonGsmSig;
                            }

                        }
                    }catch (Exception ex){

                    }

                    IndoorSample sample = new IndoorSample();
                    sample.setSpeedAccuracy(locSpeedAccuracy);
                    sample.setSpeed(locSpeed);

                    sample.setWifiRssi(rssi);

                    sample.setRegisteredGsmSignal(registeredGsmSig);
                    sample.setRegisteredNonGsmSignal(registeredNonGsmSig);

                    sample.setMaxGsmSignal(maxGsmSig);
                    sample.setMaxNonGsmSignal(maxNonGsmSig);

                    sample.setProvider(locProvider);
                    sample.setAccuracy(locAccuracy);

                    sample.setWifiFrequency(frequency);

                    sample.setManualLocationRequired(manualLocationRequired);
                    sample.setWifi5Ghz(is5Ghz);
                    sample.setAllowOffline(allowOffline);

                    sample.setTimestamp(System.currentTimeMillis());

                    sample.setActivityType(transition.activityType);
                    sample.setTransitionType(transition.transitionType);
                    sample.setTransitionTime(transition.elapsedTime);

                    // A null result is still stamped with the time, so getIndoorProbability
                    // returns null for the next minute.
                    indoorProbability = computeProbability(sample, appCtx);

                    lastUpdateMillis = System.currentTimeMillis();

                    // A null probability is logged as "IndoorProbability_null".
                    logIndoorProbability(indoorProbability, appCtx);

                    onProbabilityComputed(sample, appCtx);
                }catch (Exception ex){

                }

                // Reached even after a failure, because the body catches every exception, so one
                // bad sample never blocks later updates.
                busy = false;
            }
        });

        // The computation runs off the calling thread, so the caller returns before
        // indoorProbability changes.
        t.start();

    }

    private void logIndoorProbability(Integer probability, Context context){
        try {
            SdkUtils.logEvent(context, "IndoorProbability_" + probability);
        }catch (Exception ex){

        }
    }

}
