/*
 * Tallies samples of the serving access technology, each split into idle, voice or data activity.
 * Each call to setLocation with a non-null location copies that location and posts a task to a
 * HandlerThread that is started on demand. The task reads data state, network type and call state
 * from PassiveSampler.lastCell. It then raises the matching counters for GSM, UMTS, HSPA, HSPAP,
 * LTE and NR, and independently for Wi-Fi. hasData, writeTo and getData read the counters on the
 * caller's thread; writeTo clears only the timestamps, so totals build up until reset.
 */
package com.bradania.android.sdk.Workers.callblock;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import org.json.JSONObject;

import com.bradania.android.sdk.location.PassiveLocationTracker;
import com.bradania.android.sdk.telephony.state.PhoneState;
import com.bradania.android.sdk.utils.SdkUtils;

public class DominatingNetworksWorker implements SignalWorker {

	/**
	 * Null until the first non-null setLocation; hasData stays false while it is null.
	 */
	private Location location;
	/**
	 * Every counter is a number of processed samples, one per posted task, not a duration.
	 */
	private int gsmIdleCount;
	private int gsmVoiceCount;
	private int gsmDataCount;
	private int umtsIdleCount;
	private int umtsVoiceCount;
	private int umtsDataCount;
	private int hspaIdleCount;
	private int hspaVoiceCount;
	private int hspaDataCount;
	private int hspapIdleCount;
	private int hspapVoiceCount;
	private int hspapDataCount;
	private int lteIdleCount;
	private int lteVoiceCount;
	private int lteDataCount;
	private int nrIdleCount;
	private int nrVoiceCount;
	private int nrDataCount;
	private int wifiIdleCount;
	private int wifiDataCount;
	/**
	 * startTime is set by the first valid sample and writeTime during writeTo. Both return to -1
	 * after each write and on reset, and they are volatile because the handler thread and callers
	 * both write them.
	 */
	@SuppressWarnings("all")
	private volatile long startTime;
	@SuppressWarnings("all")
	private volatile long writeTime;
	/**
	 * The sampling task passes this to SdkUtils.isWifiConnected.
	 */
	private Context context;

	private HandlerThread thread;

	public DominatingNetworksWorker(Context context) {

		// reset below sets the timestamps again and zeroes every counter; location stays null.
		this.location = null;
		this.startTime = -1;
		this.writeTime = -1;
		this.context = context.getApplicationContext();
		reset();
	}


	// write methods
	private String toJson() {
		// Writes all twenty counters, zeros included, so the key set never varies; returns null if
		// a put throws.
		JSONObject object = new JSONObject();
		try {

			object.put("access_netw_gsm_idle", gsmIdleCount);
			object.put("access_netw_gsm_voice", gsmVoiceCount);
			object.put("access_netw_gsm_data", gsmDataCount);
			object.put("access_netw_3g_idle", umtsIdleCount);
			object.put("access_netw_3g_voice", umtsVoiceCount);
			object.put("access_netw_3g_data", umtsDataCount);
			object.put("access_netw_hspa_idle", hspaIdleCount);
			object.put("access_netw_hspa_voice", hspaVoiceCount);
			object.put("access_netw_hspa_data", hspaDataCount);
			object.put("access_netw_hspap_idle", hspapIdleCount);
			object.put("access_netw_hspap_voice", hspapVoiceCount);
			object.put("access_netw_hspap_data", hspapDataCount);
			object.put("access_netw_lte_idle", lteIdleCount);
			object.put("access_netw_lte_voice", lteVoiceCount);
			object.put("access_netw_lte_data", lteDataCount);
			object.put("access_netw_wifi_idle", wifiIdleCount);
			object.put("access_netw_wifi_data", wifiDataCount);
			object.put("access_netw_5g_idle", nrIdleCount);
			object.put("access_netw_5g_voice", nrVoiceCount);
			object.put("access_netw_5g_data", nrDataCount);
		} catch (Exception e) {
			object = null;
		}
		return object != null ? object.toString() : null;
	}

	private HashMap<String, Object> toMap() {
		// Values go in as decimal strings and zero counters are skipped, so nothing counted gives
		// an empty map rather than null.
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			if (gsmIdleCount != 0) {
				map.put("access_netw_gsm_idle", String.valueOf(gsmIdleCount));
			}

			if (gsmVoiceCount != 0) {
				map.put("access_netw_gsm_voice", String.valueOf(gsmVoiceCount));
			}

			if (gsmDataCount != 0) {
				map.put("access_netw_gsm_data", String.valueOf(gsmDataCount));
			}

			if (umtsIdleCount != 0) {
				map.put("access_netw_3g_idle", String.valueOf(umtsIdleCount));
			}

			if (umtsVoiceCount != 0) {
				map.put("access_netw_3g_voice", String.valueOf(umtsVoiceCount));
			}

			if (umtsDataCount != 0) {
				map.put("access_netw_3g_data", String.valueOf(umtsDataCount));
			}

			if (hspaIdleCount != 0) {
				map.put("access_netw_hspa_idle", String.valueOf(hspaIdleCount));
			}

			if (hspaVoiceCount != 0) {
				map.put("access_netw_hspa_voice", String.valueOf(hspaVoiceCount));
			}

			if (hspaDataCount != 0) {
				map.put("access_netw_hspa_data", String.valueOf(hspaDataCount));
			}

			if (hspapIdleCount != 0) {
				map.put("access_netw_hspap_idle", String.valueOf(hspapIdleCount));
			}

			if (hspapVoiceCount != 0) {
				map.put("access_netw_hspap_voice", String.valueOf(hspapVoiceCount));
			}

			if (hspapDataCount != 0) {
				map.put("access_netw_hspap_data", String.valueOf(hspapDataCount));
			}

			if (lteIdleCount != 0) {
				map.put("access_netw_lte_idle", String.valueOf(lteIdleCount));
			}

			if (lteVoiceCount != 0) {
				map.put("access_netw_lte_voice", String.valueOf(lteVoiceCount));
			}

			if (lteDataCount != 0) {
				map.put("access_netw_lte_data", String.valueOf(lteDataCount));
			}

			if (wifiIdleCount != 0) {
				map.put("access_netw_wifi_idle", String.valueOf(wifiIdleCount));
			}

			if (wifiDataCount != 0) {
				map.put("access_netw_wifi_data", String.valueOf(wifiDataCount));
			}

			if (nrIdleCount != 0) {
				map.put("access_netw_5g_idle", String.valueOf(nrIdleCount));
			}

			if (nrVoiceCount != 0) {
				map.put("access_netw_5g_voice", String.valueOf(nrVoiceCount));
			}

			if (nrDataCount != 0) {
				map.put("access_netw_5g_data", String.valueOf(nrDataCount));
			}
		} catch (Exception e) {

		}
		return map;
	}

	private String toJsonNonZero() {
		// Same keys as toJson but only for non-zero counters, so nothing counted gives "{}";
		// returns null if a put throws.
		JSONObject object = new JSONObject();
		try {
			if (gsmIdleCount != 0) {
				object.put("access_netw_gsm_idle", gsmIdleCount);
			}
			if (gsmVoiceCount != 0) {
				object.put("access_netw_gsm_voice", gsmVoiceCount);
			}
			if (gsmDataCount != 0) {
				object.put("access_netw_gsm_data", gsmDataCount);
			}

			if (umtsIdleCount != 0) {
				object.put("access_netw_3g_idle", umtsIdleCount);
			}

			if (umtsVoiceCount != 0) {
				object.put("access_netw_3g_voice", umtsVoiceCount);
			}

			if (umtsDataCount != 0) {
				object.put("access_netw_3g_data", umtsDataCount);
			}

			if (hspaIdleCount != 0) {
				object.put("access_netw_hspa_idle", hspaIdleCount);
			}

			if (hspaVoiceCount != 0) {
				object.put("access_netw_hspa_voice", hspaVoiceCount);
			}

			if (hspaDataCount != 0) {
				object.put("access_netw_hspa_data", hspaDataCount);
			}

			if (hspapIdleCount != 0) {
				object.put("access_netw_hspap_idle", hspapIdleCount);
			}

			if (hspapVoiceCount != 0) {
				object.put("access_netw_hspap_voice", hspapVoiceCount);
			}

			if (hspapDataCount != 0) {
				object.put("access_netw_hspap_data", hspapDataCount);
			}

			if (lteIdleCount != 0) {
				object.put("access_netw_lte_idle", lteIdleCount);
			}


			if (lteVoiceCount != 0) {
				object.put("access_netw_lte_voice", lteVoiceCount);
			}


			if (lteDataCount != 0) {
				object.put("access_netw_lte_data", lteDataCount);
			}


			if (wifiIdleCount != 0) {
				object.put("access_netw_wifi_idle", wifiIdleCount);
			}


			if (wifiDataCount != 0) {
				object.put("access_netw_wifi_data", wifiDataCount);
			}


			if (nrIdleCount != 0) {
				object.put("access_netw_5g_idle", nrIdleCount);
			}


			if (nrVoiceCount != 0) {
				object.put("access_netw_5g_voice", nrVoiceCount);
			}


			if (nrDataCount != 0) {
				object.put("access_netw_5g_data", nrDataCount);
			}


		} catch (Exception e) {
			object = null;
		}
		return object != null ? object.toString() : null;
	}

	@Override
	public void release() {
		// Null when setLocation has never run with a non-null location.
		if (thread != null) {
			thread.quit();
		}
		onRelease();
	}

	@Override
	public void reset() {
		// Leaves location and the thread as they are, so sampling resumes on the same thread with
		// the next setLocation.
		startTime = -1;
		writeTime = -1;
		gsmIdleCount = 0;
		gsmVoiceCount = 0;
		gsmDataCount = 0;
		umtsIdleCount = 0;
		umtsVoiceCount = 0;
		umtsDataCount = 0;
		hspaIdleCount = 0;
		hspaVoiceCount = 0;
		hspaDataCount = 0;
		hspapIdleCount = 0;
		hspapVoiceCount = 0;
		hspapDataCount = 0;
		lteIdleCount = 0;
		lteVoiceCount = 0;
		lteDataCount = 0;
		wifiIdleCount = 0;
		wifiDataCount = 0;
		nrIdleCount = 0;
		nrVoiceCount = 0;
		nrDataCount = 0;

	}

	@Override
	public void onRelease() {
	}

	@Override
	public String getName() {
		return "DominatingNetworks";
	}

	@Override
	public Location getLocation() {
		return location;
	}

	@Override
	public void writeTo(JSONObject object, boolean writeLocation) {
		// Needs a positive counter sum and a stored location, so locationToJson is only reached
		// with a non-null fix.
		if (!hasData()) {
			return;
		}
		writeTime = System.currentTimeMillis();
		try {
			if (writeLocation) {
				object.put("Location", PassiveLocationTracker.locationToJson(location));
			}

			// Same keys and zero-skipping as toJsonNonZero, written straight into the caller's
			// object.
			if (gsmIdleCount != 0) {
				object.put("access_netw_gsm_idle", gsmIdleCount);
			}
			if (gsmVoiceCount != 0) {
				object.put("access_netw_gsm_voice", gsmVoiceCount);
			}
			if (gsmDataCount != 0) {
				object.put("access_netw_gsm_data", gsmDataCount);
			}

			if (umtsIdleCount != 0) {
				object.put("access_netw_3g_idle", umtsIdleCount);
			}

			if (umtsVoiceCount != 0) {
				object.put("access_netw_3g_voice", umtsVoiceCount);
			}

			if (umtsDataCount != 0) {
				object.put("access_netw_3g_data", umtsDataCount);
			}

			if (hspaIdleCount != 0) {
				object.put("access_netw_hspa_idle", hspaIdleCount);
			}

			if (hspaVoiceCount != 0) {
				object.put("access_netw_hspa_voice", hspaVoiceCount);
			}

			if (hspaDataCount != 0) {
				object.put("access_netw_hspa_data", hspaDataCount);
			}

			if (hspapIdleCount != 0) {
				object.put("access_netw_hspap_idle", hspapIdleCount);
			}

			if (hspapVoiceCount != 0) {
				object.put("access_netw_hspap_voice", hspapVoiceCount);
			}

			if (hspapDataCount != 0) {
				object.put("access_netw_hspap_data", hspapDataCount);
			}

			if (lteIdleCount != 0) {
				object.put("access_netw_lte_idle", lteIdleCount);
			}


			if (lteVoiceCount != 0) {
				object.put("access_netw_lte_voice", lteVoiceCount);
			}


			if (lteDataCount != 0) {
				object.put("access_netw_lte_data", lteDataCount);
			}


			if (wifiIdleCount != 0) {
				object.put("access_netw_wifi_idle", wifiIdleCount);
			}


			if (wifiDataCount != 0) {
				object.put("access_netw_wifi_data", wifiDataCount);
			}


			if (nrIdleCount != 0) {
				object.put("access_netw_5g_idle", nrIdleCount);
			}


			if (nrVoiceCount != 0) {
				object.put("access_netw_5g_voice", nrVoiceCount);
			}


			if (nrDataCount != 0) {
				object.put("access_netw_5g_data", nrDataCount);
			}


		} catch (Exception e) {

		}
		// The counters stay, so the next write repeats the running totals plus any new samples.
		startTime = writeTime = -1;
	}

	@Override
	public boolean hasData() {
		// Sum of all twenty counters; any single sample makes it positive once a location is
		// stored.
		return (gsmIdleCount + gsmVoiceCount + gsmDataCount + umtsIdleCount + umtsVoiceCount + umtsDataCount + hspaIdleCount
				+ hspaVoiceCount + hspaDataCount + hspapIdleCount + hspapVoiceCount + hspapDataCount + lteIdleCount +
				lteVoiceCount + lteDataCount + nrIdleCount + nrVoiceCount + nrDataCount + wifiDataCount + wifiIdleCount)
				> 0 && location != null;
	}

	@Override
	public void setLocation(Location location) {
		// A null location is ignored outright: nothing is copied, no thread is started and no
		// sample is taken.
		if (location == null) return;
		// A terminated thread cannot be restarted, so after release a fresh HandlerThread is
		// created.
		if (thread == null || thread.getState() == Thread.State.TERMINATED) {
			thread = new HandlerThread("DominatingNetworks");
			thread.start();
		}

		// Keeps a copy so later changes to the caller's Location object don't alter the stored
		// fix.
		this.location = new Location(location);
		// Every call posts to the same looper, so tasks run one at a time in posting order and
		// counter updates never overlap.
		Handler handler = new Handler(thread.getLooper());
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					// The phone state is read when the task runs, not when it was posted, so a
					// delayed task sees the newer state.
					PhoneState phoneState = PassiveSampler.lastCell;
					int dataState = phoneState.dataState;
					int network_type = phoneState.networkType;
					int callState = phoneState.callState;

					// Integer.MAX_VALUE marks an unknown value; if any of the three is unknown the
					// sample is dropped and startTime stays as it was.
					if (dataState == Integer.MAX_VALUE || network_type == Integer.MAX_VALUE || callState == Integer.MAX_VALUE) {
						return;
					}


					if (startTime == -1) {
						startTime = System.currentTimeMillis();
					}

					// one sample for the current access network, split into idle, voice and data by call and data state

					if ((network_type == TelephonyManager.NETWORK_TYPE_GSM|| network_type == TelephonyManager.NETWORK_TYPE_GPRS|| network_type == TelephonyManager.NETWORK_TYPE_EDGE) && callState == 0 && dataState != TelephonyManager.DATA_CONNECTED) {
						// The buckets are exclusive: idle is callState 0 with data not connected,
						// voice is any other callState with data not connected, and data is
						// callState 0 with data connected. A sample with a call and connected data
						// raises no counter for its technology.
						gsmIdleCount++;
					}


					if ((network_type == TelephonyManager.NETWORK_TYPE_GSM|| network_type == TelephonyManager.NETWORK_TYPE_GPRS|| network_type == TelephonyManager.NETWORK_TYPE_EDGE) && callState != 0 && dataState != TelephonyManager.DATA_CONNECTED) {
						gsmVoiceCount++;
					}

					// A data session counts with no call and data connected.
					if ((network_type == TelephonyManager.NETWORK_TYPE_GSM|| network_type == TelephonyManager.NETWORK_TYPE_GPRS|| network_type == TelephonyManager.NETWORK_TYPE_EDGE) && callState == 0 && dataState == TelephonyManager.DATA_CONNECTED) {
						gsmDataCount++;
					}


					// Only NETWORK_TYPE_UMTS counts here; HSDPA, HSUPA and HSPA go to the hspa
					// counters and HSPAP to its own.
					if (network_type == TelephonyManager.NETWORK_TYPE_UMTS&& callState == 0 && dataState != TelephonyManager.DATA_CONNECTED) {
						umtsIdleCount++;
					}

					if (network_type == TelephonyManager.NETWORK_TYPE_UMTS&& callState != 0 && dataState != TelephonyManager.DATA_CONNECTED) {
						umtsVoiceCount++;
					}


					if (network_type == TelephonyManager.NETWORK_TYPE_UMTS&& callState == 0 && dataState == TelephonyManager.DATA_CONNECTED) {
						umtsDataCount++;
					}

					// These checks are separate ifs, not else-if, so every technology group whose
					// test matches the sample is counted.
					if (SdkUtils.isNrNetworkType(network_type) && callState == 0 && dataState != TelephonyManager.DATA_CONNECTED) {
						nrIdleCount++;
					}


					if (SdkUtils.isNrNetworkType(network_type) && callState != 0 && dataState != TelephonyManager.DATA_CONNECTED) {
						nrVoiceCount++;
					}


					if (SdkUtils.isNrNetworkType(network_type) && callState == 0 && dataState == TelephonyManager.DATA_CONNECTED) {
						nrDataCount++;
					}

					// HSDPA, HSUPA and HSPA are pooled into one set of counters.
					if ((network_type == TelephonyManager.NETWORK_TYPE_HSDPA|| network_type == TelephonyManager.NETWORK_TYPE_HSUPA|| network_type == TelephonyManager.NETWORK_TYPE_HSPA) && callState == 0 && dataState != TelephonyManager.DATA_CONNECTED) {
						hspaIdleCount++;
					}


					if ((network_type == TelephonyManager.NETWORK_TYPE_HSDPA|| network_type == TelephonyManager.NETWORK_TYPE_HSUPA|| network_type == TelephonyManager.NETWORK_TYPE_HSPA) && callState != 0 && dataState != TelephonyManager.DATA_CONNECTED) {
						hspaVoiceCount++;
					}


					if ((network_type == TelephonyManager.NETWORK_TYPE_HSDPA|| network_type == TelephonyManager.NETWORK_TYPE_HSUPA|| network_type == TelephonyManager.NETWORK_TYPE_HSPA) && callState == 0 && dataState == TelephonyManager.DATA_CONNECTED) {
						hspaDataCount++;
					}

					if (network_type == TelephonyManager.NETWORK_TYPE_HSPAP && callState == 0 && dataState != TelephonyManager.DATA_CONNECTED) {
						hspapIdleCount++;
					}


					if (network_type == TelephonyManager.NETWORK_TYPE_HSPAP && callState != 0 && dataState != TelephonyManager.DATA_CONNECTED) {
						hspapVoiceCount++;
					}


					if (network_type == TelephonyManager.NETWORK_TYPE_HSPAP && callState == 0 && dataState == TelephonyManager.DATA_CONNECTED) {
						hspapDataCount++;
					}


					if (network_type == TelephonyManager.NETWORK_TYPE_LTE && callState == 0 && dataState != TelephonyManager.DATA_CONNECTED) {
						lteIdleCount++;
					}


					if (network_type == TelephonyManager.NETWORK_TYPE_LTE && callState != 0 && dataState != TelephonyManager.DATA_CONNECTED) {
						lteVoiceCount++;
					}


					if (network_type == TelephonyManager.NETWORK_TYPE_LTE && callState == 0 && dataState == TelephonyManager.DATA_CONNECTED) {
						lteDataCount++;
					}

					// Wi-Fi is tested apart from network_type, so one sample can count twice.
					// Example: LTE, callState 0, DATA_CONNECTED and Wi-Fi connected raise both
					// lteDataCount and wifiDataCount by one.
					if (SdkUtils.isWifiConnected(context) && callState == 0 && dataState != TelephonyManager.DATA_CONNECTED) {
						wifiIdleCount++;
					}

					// There is no Wi-Fi voice counter; Wi-Fi data needs no call and a connected
					// cellular data state.
					if (SdkUtils.isWifiConnected(context) && callState == 0 && dataState == TelephonyManager.DATA_CONNECTED) {
						wifiDataCount++;
					}

				} catch (Exception e) {

				}
			}
		};
		// Returns at once; the counters change later on the handler thread.
		handler.post(r);
	}

	@Override
	public Object getData(int format) {

		// The codes follow SignalWorker.getData; any other value yields null.
		switch (format) {
			case 0:
				return toJsonNonZero();
			case 1:
				return toMap();
			case 2:
				return toJson();
		}
		return null;
	}
}
