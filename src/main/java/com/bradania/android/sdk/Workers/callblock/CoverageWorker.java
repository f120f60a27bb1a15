/*
 * Tallies phone service-state samples, one per setLocation call. Each call copies the location and
 * posts a task to a HandlerThread that is started on demand. The task reads
 * PassiveSampler.lastCell.listenerServiceState and raises one of four per-state counters, plus a
 * count of entries into state 1. hasData, writeTo and getData read the counters from the caller's
 * thread. writeTo clears only the timestamps, so totals keep growing until reset.
 */
package com.bradania.android.sdk.Workers.callblock;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;

import org.json.JSONObject;

import com.bradania.android.sdk.location.PassiveLocationTracker;

public class CoverageWorker implements SignalWorker {

	private int outOfServiceNum;
	/**
	 * Each *Time field is a sample count, raised by one per processed task, not elapsed time.
	 */
	private int outOfServiceTime;
	private int inServiceTime;
	private int emergencyOnlyTime;
	private int powerOffTime;
	private Location location = null;
	/**
	 * Set by the first processed sample and set back to -1 by writeTo and reset. It is volatile
	 * because both the handler thread and callers write it.
	 */
	private volatile long startTime = -1;
	@SuppressWarnings("all")
	private volatile long writeTime = -1;
	private Context context;

	private int currentState;
	/**
	 * reset never clears this and it starts at 0, so the first sample ever taken in state 1 counts
	 * as an entry. Right after a reset, a state-1 sample counts only if the last sample before the
	 * reset was in another state.
	 */
	private int previousState;

	private HandlerThread thread;

	public CoverageWorker(Context context) {
		this.context = context.getApplicationContext();
		reset();
	}

	/**
	 * Emits only the non-zero counters, giving "{}" when all are zero and null if a put throws.
	 */
	private String toJsonNonZero() {
		JSONObject object = new JSONObject();
		try {
			if (outOfServiceNum != 0) {
				object.put("out_of_serv_state_num", outOfServiceNum);
			}

			if (outOfServiceTime != 0) {
				object.put("out_of_serv_state_tim", outOfServiceTime);
			}

			if (inServiceTime != 0) {
				object.put("in_serv_state_tim", inServiceTime);
			}

			if (emergencyOnlyTime != 0) {
				object.put("emerg_only_state_tim", emergencyOnlyTime);
			}

			if (powerOffTime != 0) {
				object.put("power_off_state_tim", powerOffTime);
			}
		} catch (Exception e) {
			object = null;
		}
		return object != null ? object.toString() : null;
	}

	// write methods
	private String toJson() {
		// Emits all five counters, zeros included, so the key set never varies; returns null if a
		// put throws.
		JSONObject object = new JSONObject();
		try {
			object.put("out_of_serv_state_num", outOfServiceNum);
			object.put("out_of_serv_state_tim", outOfServiceTime);
			object.put("in_serv_state_tim", inServiceTime);
			object.put("emerg_only_state_tim", emergencyOnlyTime);
			object.put("power_off_state_tim", powerOffTime);
		} catch (Exception e) {
			object = null;
		}
		return object != null ? object.toString() : null;
	}

	/**
	 * Stores values as decimal strings and skips zero counters, so it returns an empty map, not
	 * null, when nothing was counted.
	 */
	private HashMap<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			if (outOfServiceNum != 0) {
				map.put("out_of_serv_state_num", String.valueOf(outOfServiceNum));
			}

			if (outOfServiceTime != 0) {
				map.put("out_of_serv_state_tim", String.valueOf(outOfServiceTime));
			}

			if (inServiceTime != 0) {
				map.put("in_serv_state_tim", String.valueOf(inServiceTime));
			}

			if (emergencyOnlyTime != 0) {
				map.put("emerg_only_state_tim", String.valueOf(emergencyOnlyTime));
			}

			if (powerOffTime != 0) {
				map.put("power_off_state_tim", String.valueOf(powerOffTime));
			}
		} catch (Exception e) {

		}
		return map;
	}

	@Override
	public void release() {
		if (thread != null) {
			thread.quit();
		}
		onRelease();
	}

	@Override
	public void reset() {
		currentState = -1;
		startTime = -1;
		writeTime = -1;
		outOfServiceNum = 0;
		outOfServiceTime = 0;
		inServiceTime = 0;
		emergencyOnlyTime = 0;
		powerOffTime = 0;
	}

	@Override
	public void onRelease() {
	}

	@Override
	public String getName() {
		return "Coverage";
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

			if (outOfServiceNum != 0) {
				object.put("out_of_serv_state_num", outOfServiceNum);
			}

			if (outOfServiceTime != 0) {
				object.put("out_of_serv_state_tim", outOfServiceTime);
			}

			if (inServiceTime != 0) {
				object.put("in_serv_state_tim", inServiceTime);
			}

			if (emergencyOnlyTime != 0) {
				object.put("emerg_only_state_tim", emergencyOnlyTime);
			}

			if (powerOffTime != 0) {
				object.put("power_off_state_tim", powerOffTime);
			}

		} catch (Exception e) {

		}
		// The counters stay, so the next write reports the same running totals plus any new
		// samples.
		startTime = writeTime = -1;
	}

	@Override
	public boolean hasData() {
		return (outOfServiceNum + outOfServiceTime + inServiceTime + emergencyOnlyTime + powerOffTime)
				> 0 && location != null;
	}

	@Override
	public void setLocation(Location location) {
		// Keeps a copy so later changes to the caller's Location object don't alter the stored
		// fix.
		this.location = new Location(location);

		// A terminated thread cannot be restarted, so after release a fresh HandlerThread is made
		// here.
		if (thread == null || thread.getState() == Thread.State.TERMINATED) {
			thread = new HandlerThread("Coverage");
			thread.start();
		}

		// Every call posts to the same looper, so tasks run one at a time in posting order and
		// counter updates never overlap.
		Handler handler = new Handler(thread.getLooper());
		Runnable r = new Runnable() {
			@Override
			public void run() {

				try {
					currentState = PassiveSampler.lastCell.listenerServiceState;

					// Integer.MAX_VALUE marks an unknown state; the sample is dropped without
					// touching startTime, the counters or previousState.
					if (currentState == Integer.MAX_VALUE) {
						return;
					}

					if (startTime == -1) {
						startTime = System.currentTimeMillis();
					}

					// count each entry into the out-of-service state
					if (previousState != currentState && currentState == 1) {
						// Example: samples 0, 1, 1, 0, 1 give outOfServiceNum 2 and
						// outOfServiceTime 3.
						outOfServiceNum++;
					}

					// 0 in service, 1 out of service, 2 emergency only, 3 power off
					switch (currentState) {
						case 0:
							inServiceTime++;
							break;
						case 1:
							outOfServiceTime++;
							break;
						case 2:
							emergencyOnlyTime++;
							break;
						case 3:
							powerOffTime++;
							break;
					}

					// Runs for states outside 0 to 3 too, which match no case but still become the
					// previous state.
					previousState = currentState;
				} catch (Exception e) {

				}
			}
		};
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
