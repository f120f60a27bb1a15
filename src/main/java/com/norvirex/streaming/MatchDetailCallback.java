/*
 * Handles the match-detail reply: it converts the Gson payload into an org.json object and hands
 * it to the activity as scorecard data. Half a second later it runs DelayedStartTask, which reads
 * this callback's activity and usePrimaryAction to choose the scorecard.
 */
package com.norvirex.streaming;

import android.os.Handler;

import app.logging.AppLogger;
import app.network.api.ApiResponseCallback;

import com.norvirex.streaming.api.response.BaseResponse;
import com.norvirex.streaming.api.response.ErrorResponse;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchDetailCallback extends ApiResponseCallback {

    public final StreamingActivity activity;
    public final boolean usePrimaryAction;

    public MatchDetailCallback(StreamingActivity activity, boolean usePrimaryAction) {
        this.activity  = activity;
        this.usePrimaryAction = usePrimaryAction;
    }


    @Override
    public void onResult(ErrorResponse err, BaseResponse response) {
        // An error is only logged, so the activity gets no data and no scorecard opens; a null
        // payload is skipped silently as well.
        if (err != null) {
            AppLogger.log("err " + err);
            return;
        }
        JsonObject jsonObject = (JsonObject) response.getData();
        if (jsonObject != null) {
            AppLogger.log("getMatchDetail " + jsonObject);
            try {
                JSONObject json = new JSONObject(jsonObject.toString());
                activity.setScorecardData(json);
                // The scorecard is opened only after setScorecardData has stored the data, so it
                // has data to show.
                new Handler().postDelayed(new DelayedStartTask(this), 500);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


}
