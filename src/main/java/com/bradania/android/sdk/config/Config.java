package com.bradania.android.sdk.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;

/**
 * Root of the parsed configuration. The list and Settings fields start as null and stay null when
 * the JSON omits them, so every non-primitive getter can return null.
 */
public class Config {

    @SerializedName("version")
    @Expose
    private long version;
    @SerializedName("lastModified")
    @Expose
    private long lastModified;
    @SerializedName("checkInterval")
    @Expose
    private long checkInterval;
    @SerializedName("maxMobileMB")
    @Expose
    private long maxMobileMB;
    @SerializedName("sendAdID")
    @Expose
    private boolean sendAdID = false;
    @SerializedName("jobs")
    @Expose
    private List<Job> jobs = null;
    @SerializedName("settings")
    @Expose
    private Settings settings = null;
    @SerializedName("maxMobileMBPerApp")
    @Expose
    private List<MaxMobileMBPerApp> maxMobileMBPerApp = null;

    /**
     * Unlike the fields above, it has no SerializedName or Expose annotation and is set through
     * setCountryCode.
     */
    String countryCode = null;

    public String getCountryCode() {
        return countryCode;
    }

    public long getCheckInterval() {
        return checkInterval;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public long getMaxMobileMB() {
        return maxMobileMB;
    }

    public boolean getSendAdID() {
        return sendAdID;
    }

    public Settings getSettings() {
        return settings;
    }

    public List<MaxMobileMBPerApp> getMaxMobileMBPerApp() {
        return maxMobileMBPerApp;
    }

    @Override
    public String toString() {
        return "Config{" +
                "version=" + version +
                ", lastModified=" + lastModified +
                ", checkInterval=" + checkInterval +
                ", maxMobileMB=" + maxMobileMB +
                ", sendAdID=" + sendAdID +
                ", jobs=" + jobs +
                ", settings=" + settings +
                ", maxMobileMBPerApp=" + maxMobileMBPerApp +
                ", countryCode='" + countryCode + '\'' +
                '}';
    }

    /**
     * Upper-cases a non-empty code, so "de" becomes "DE". Null and "" are stored unchanged.
     * toUpperCase uses Locale.ROOT, so a Turkish device default still gives "I" for "i".
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode != null && !countryCode.isEmpty() ? countryCode.toUpperCase(Locale.ROOT) : countryCode;
    }
}
