/*
 * Counts each sample under a data-on or data-off key, and also under a roaming key when the device
 * is roaming.
 */
package com.bradania.android.sdk.Workers.callblock;

import android.content.Context;

import com.bradania.android.sdk.telephony.state.PhoneState;
import com.bradania.android.sdk.utils.SdkUtils;

/**
 * Counts samples with mobile data switched on or off (Service_DataOn / Service_DataOff) and
 * samples taken while roaming (Service_Roaming).
 */
public class ServiceModule extends CountingWorker {

    public ServiceModule(Context context) {
        super(context, "Service");
    }

    @Override
    void count(PhoneState state) {
        add(state.isDataEnabled ? "Service_DataOn" : "Service_DataOff");
        // Roaming is counted on top of the data state, so one sample can add two keys.
        if (SdkUtils.isRoaming(context)) {
            add("Service_Roaming");
        }
    }
}
