/*
 * Holds the debug command list and the sendUniqueID string parsed by Gson. Both stay null when
 * their keys are absent, and there are no setters.
 */
package com.bradania.android.sdk.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DebugSettings {
    @SerializedName("debugCommands")
    @Expose
    private List<DebugCmd> debugCommands;
    @SerializedName("sendUniqueID")
    @Expose
    private String sendUniqueID;

    public List<DebugCmd> getDebugCommands() {
        return debugCommands;
    }

    public String getSendUniqueID() {
        return sendUniqueID;
    }
}
