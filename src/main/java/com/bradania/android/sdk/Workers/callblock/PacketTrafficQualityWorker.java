/*
 * Tallies packet-data connection states and downlink/uplink quality buckets for a telephony
 * sampling worker, tied to the most recent location. Each setLocation call copies the location and
 * posts one sampling task to a dedicated HandlerThread. That task reads PassiveSampler.lastCell
 * and TrafficStatsManager and adds to counters in each category. Callers read the tallies by
 * merging non-zero counters into a JSONObject with writeTo, or through getData in one of three
 * formats. Counters keep growing until reset is called; writeTo clears only the timestamps.
 */
package com.bradania.android.sdk.Workers.callblock;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import org.json.JSONObject;

import com.bradania.android.sdk.location.PassiveLocationTracker;
import com.bradania.android.sdk.location.TrafficStatsManager;
import com.bradania.android.sdk.utils.SdkUtils;

public class PacketTrafficQualityWorker implements SignalWorker {
    /**
     * Copy of the last location passed to setLocation; hasData stays false while it is null, and
     * reset does not clear it.
     */
    private Location location = null;
    /**
     * Set by the first sample after construction, reset or writeTo; -1 means no sample has been
     * taken in the current window.
     */
    private volatile long startTime = -1;
    private volatile long lastUpdateTime = -1;
    private Context context;
    /**
     * Background thread that runs the sampling tasks; setLocation creates it when first needed and
     * release stops it.
     */
    private HandlerThread handlerThread;

    /**
     * Downlink quality buckets, each counting samples whose integer quality fell in that range;
     * the uplink set below works the same way.
     */
    private int dlMipExcel;
    private int dlMipGood;
    private int dlMipMod;
    private int dlMipPoor;
    private int ulMipExcel;
    private int ulMipGood;
    private int ulMipMod;
    private int ulMipPoor;
    /**
     * Counts of samples per TelephonyManager data state; a sample whose state is unset or outside
     * these five adds to none of them.
     */
    private int psConnected;
    private int psConnecting;
    private int psDisconnected;
    private int psSuspended;
    private int psUnknown;

    /**
     * Traffic stats source fetched on the latest sample, written from the handler thread.
     */
    private TrafficStatsManager snapshot;

    /**
     * Keeps the application context rather than the passed one and starts with every counter at
     * zero.
     */
    public PacketTrafficQualityWorker(Context context) {
        this.context = context.getApplicationContext();
        this.reset();
    }

    /**
     * Serializes all thirteen counters, zeros included, for getData format 2; returns null if any
     * put throws.
     */
    private String buildJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("DL_MIP_Excel", dlMipExcel);
            json.put("DL_MIP_Good", dlMipGood);
            json.put("DL_MIP_Mod", dlMipMod);
            json.put("DL_MIP_Poor", dlMipPoor);
            json.put("UL_MIP_Excel", ulMipExcel);
            json.put("UL_MIP_Good", ulMipGood);
            json.put("UL_MIP_Mod", ulMipMod);
            json.put("UL_MIP_Poor", ulMipPoor);
            json.put("PS_Connected", psConnected);
            json.put("PS_Connecting", psConnecting);
            json.put("PS_Disconnected", psDisconnected);
            json.put("PS_Suspended", psSuspended);
            json.put("PS_Unknown", psUnknown);
        } catch (Exception e) {
            json = null;
        }

        return json != null ? json.toString() : null;
    }

    /**
     * Result for getData format 1: only non-zero counters, each turned into its decimal string, so
     * an all-zero worker yields an empty map rather than null.
     */
    private HashMap<String, Object> buildNonZeroMap() {
        HashMap<String, Object> map = new HashMap<>();
        try {
            if (dlMipExcel != 0) {
                map.put("DL_MIP_Excel", String.valueOf(dlMipExcel));
            }
            if (dlMipGood != 0) {
                map.put("DL_MIP_Good", String.valueOf(dlMipGood));
            }
            if (dlMipMod != 0) {
                map.put("DL_MIP_Mod", String.valueOf(dlMipMod));
            }
            if (dlMipPoor != 0) {
                map.put("DL_MIP_Poor", String.valueOf(dlMipPoor));
            }
            if (ulMipExcel != 0) {
                map.put("UL_MIP_Excel", String.valueOf(ulMipExcel));
            }
            if (ulMipGood != 0) {
                map.put("UL_MIP_Good", String.valueOf(ulMipGood));
            }
            if (ulMipMod != 0) {
                map.put("UL_MIP_Mod", String.valueOf(ulMipMod));
            }
            if (ulMipPoor != 0) {
                map.put("UL_MIP_Poor", String.valueOf(ulMipPoor));
            }
            if (psConnected != 0) {
                map.put("PS_Connected", String.valueOf(psConnected));
            }
            if (psConnecting != 0) {
                map.put("PS_Connecting", String.valueOf(psConnecting));
            }
            if (psDisconnected != 0) {
                map.put("PS_Disconnected", String.valueOf(psDisconnected));
            }
            if (psSuspended != 0) {
                map.put("PS_Suspended", String.valueOf(psSuspended));
            }
            if (psUnknown != 0) {
                map.put("PS_Unknown", String.valueOf(psUnknown));
            }
        } catch (Exception ignored) {
        }

        return map;
    }

    /**
     * Same keys as buildJson but skips zero counters, so an all-zero worker produces the string {}
     * and a failed put returns null.
     */
    private String buildNonZeroJson() {
        JSONObject json = new JSONObject();
        try {
            if (dlMipExcel != 0) {
                json.put("DL_MIP_Excel", dlMipExcel);
            }
            if (dlMipGood != 0) {
                json.put("DL_MIP_Good", dlMipGood);
            }
            if (dlMipMod != 0) {
                json.put("DL_MIP_Mod", dlMipMod);
            }
            if (dlMipPoor != 0) {
                json.put("DL_MIP_Poor", dlMipPoor);
            }
            if (ulMipExcel != 0) {
                json.put("UL_MIP_Excel", ulMipExcel);
            }
            if (ulMipGood != 0) {
                json.put("UL_MIP_Good", ulMipGood);
            }
            if (ulMipMod != 0) {
                json.put("UL_MIP_Mod", ulMipMod);
            }
            if (ulMipPoor != 0) {
                json.put("UL_MIP_Poor", ulMipPoor);
            }
            if (psConnected != 0) {
                json.put("PS_Connected", psConnected);
            }
            if (psConnecting != 0) {
                json.put("PS_Connecting", psConnecting);
            }
            if (psDisconnected != 0) {
                json.put("PS_Disconnected", psDisconnected);
            }
            if (psSuspended != 0) {
                json.put("PS_Suspended", psSuspended);
            }
            if (psUnknown != 0) {
                json.put("PS_Unknown", psUnknown);
            }
        } catch (Exception e) {
            json = null;
        }

        return json != null ? json.toString() : null;
    }

    @Override
    public String getName() {
        return "PacketTrafficAndQuality";
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void release() {
        if (handlerThread != null)
            handlerThread.quit();
        onRelease();
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void reset() {
        dlMipExcel = dlMipGood = dlMipMod = dlMipPoor = ulMipExcel = ulMipGood = ulMipMod = ulMipPoor = 0;
        psConnected = psConnecting = psDisconnected = psSuspended = psUnknown = 0;
        startTime = -1;
        lastUpdateTime = -1;
    }

    @Override
    public void writeTo(JSONObject json, boolean appendLocation) {
        if (!hasData()) {
            return;
        }

        lastUpdateTime = System.currentTimeMillis();
        try {
            if (appendLocation) {
                json.put("Location", PassiveLocationTracker.locationToJson(location));
            }

            if (dlMipExcel != 0) {
                json.put("DL_MIP_Excel", dlMipExcel);
            }
            if (dlMipGood != 0) {
                json.put("DL_MIP_Good", dlMipGood);
            }
            if (dlMipMod != 0) {
                json.put("DL_MIP_Mod", dlMipMod);
            }
            if (dlMipPoor != 0) {
                json.put("DL_MIP_Poor", dlMipPoor);
            }
            if (ulMipExcel != 0) {
                json.put("UL_MIP_Excel", ulMipExcel);
            }
            if (ulMipGood != 0) {
                json.put("UL_MIP_Good", ulMipGood);
            }
            if (ulMipMod != 0) {
                json.put("UL_MIP_Mod", ulMipMod);
            }
            if (ulMipPoor != 0) {
                json.put("UL_MIP_Poor", ulMipPoor);
            }
            if (psConnected != 0) {
                json.put("PS_Connected", psConnected);
            }
            if (psConnecting != 0) {
                json.put("PS_Connecting", psConnecting);
            }
            if (psDisconnected != 0) {
                json.put("PS_Disconnected", psDisconnected);
            }
            if (psSuspended != 0) {
                json.put("PS_Suspended", psSuspended);
            }
            if (psUnknown != 0) {
                json.put("PS_Unknown", psUnknown);
            }
        } catch (Exception ignored) {
        }

        // Only the timestamps are cleared, which opens a new timing window for the next sample.
        startTime = -1;
        lastUpdateTime = -1;
    }

    @Override
    public boolean hasData() {
        int sum = dlMipExcel + dlMipGood + dlMipMod + dlMipPoor + ulMipExcel + ulMipGood + ulMipMod + ulMipPoor + psConnected + psConnecting + psDisconnected + psSuspended + psUnknown;
        return sum > 0 && location != null;
    }

    @Override
    public void setLocation(final Location location) {
        // Creates the thread on first use or after release and otherwise reuses the live one, so
        // samples run one at a time on the same looper.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("PacketTrafficAndQuality");
            handlerThread.start();
        }
        // Location's copy constructor detaches the stored value from the caller's object; the copy
        // is made on the caller's thread before the posted sample runs.
        this.location = new Location(location);
        // A new Handler is built per call, but every one posts to the same looper, so samples
        // queue in call order.
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Any exception thrown while sampling is swallowed: counters already bumped in
                // this run stay counted and the rest of the sample is lost.
                try {
                    // startTime is recorded even for samples that the checks below then drop.
                    if (startTime == -1) {
                        startTime = System.currentTimeMillis();
                    }
                    // On API 26 and above, a sample taken while lastCell reports mobile data
                    // disabled counts nothing.
                    if (Build.VERSION.SDK_INT >= 26) {
                        if (!PassiveSampler.lastCell.isDataEnabled) {
                            return;
                        }
                    }
                    // A true result from SdkUtils.isBlocked also drops the whole sample, quality
                    // buckets included.
                    if (SdkUtils.isBlocked(context)) return;

                    int dataState = PassiveSampler.lastCell.dataState;
                    // Integer.MAX_VALUE marks an unknown state in lastCell; such a sample skips
                    // the data-state tallies but still reaches the quality buckets.
                    if (dataState != Integer.MAX_VALUE) {
                        if (dataState == TelephonyManager.DATA_CONNECTED) {
                            psConnected++;
                        }
                        if (dataState == TelephonyManager.DATA_CONNECTING) {
                            psConnecting++;
                        }
                        if (dataState == TelephonyManager.DATA_DISCONNECTED) {
                            psDisconnected++;
                        }
                        if (dataState == TelephonyManager.DATA_SUSPENDED) {
                            psSuspended++;
                        }
                        if (dataState == TelephonyManager.DATA_UNKNOWN) {
                            psUnknown++;
                        }
                    }

                    snapshot = TrafficStatsManager.getInstance();
                    // Bucket the reported quality: >=5 excellent, >=3 good, >=1 moderate, else poor; negative is skipped
                    int mip = (int) snapshot.getDlMip();
                    // For example a cast value of 4 falls to good, 1 to moderate and 0 to poor;
                    // the int cast drops any fractional part before bucketing.
                    if (mip >= 0) {
                        if (mip >= 5) {
                            dlMipExcel++;
                        } else if (mip >= 3) {
                            dlMipGood++;
                        } else if (mip >= 1) {
                            dlMipMod++;
                        } else {
                            dlMipPoor++;
                        }
                    }
                    // Uplink quality reuses the mip variable and applies the same thresholds.
                    mip = (int) snapshot.getUlMip();
                    if (mip >= 0) {
                        if (mip >= 5) {
                            ulMipExcel++;
                        } else if (mip >= 3) {
                            ulMipGood++;
                        } else if (mip >= 1) {
                            ulMipMod++;
                        } else {
                            ulMipPoor++;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public Object getData(int format) {
        if (format == 0) {
            return buildNonZeroJson();
        } else if (format == 1) {
            return buildNonZeroMap();
        } else if (format == 2) {
            return buildJson();
        } else
            return null;
    }
}
