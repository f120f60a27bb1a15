/*
 * Declares what each signal worker provides: location get and set, a data check, output into a
 * JSON object or three formats, plus reset and release.
 */
package com.bradania.android.sdk.Workers.callblock;

import android.location.Location;

import org.json.JSONObject;

public interface SignalWorker {

	public boolean hasData();

	public String getName();

	public void release();

	public void reset();

	public void onRelease();

	public Location getLocation();

	// format: 0 non-zero JSON, 1 map, 2 full JSON
	public Object getData(int format);

	public void setLocation(Location location);

	public void writeTo(JSONObject object, boolean writeLocation);

}
