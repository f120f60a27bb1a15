package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bradania.android.sdk.utils.SdkUtils;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

/**
 * Activity Recognition transitions, handed on as the "ARE" state broadcast (at, tt, ertn) that the
 * passive service turns into an indoor probability update.
 */
public class ActivityTransitionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ActivityTransitionResult.hasResult(intent)) {
            return;
        }
        for (ActivityTransitionEvent event : ActivityTransitionResult.extractResult(intent).getTransitionEvents()) {
            Bundle bundle = new Bundle();
            bundle.putString("state", "ARE");
            bundle.putInt("at", event.getActivityType());
            bundle.putInt("tt", event.getTransitionType());
            bundle.putLong("ertn", event.getElapsedRealTimeNanos());
            SdkUtils.sendStateBroadcast(context, bundle);
        }
    }
}
