/*
 * Nine independent counters in three groups (stored in the database, sent, cleared), each group
 * split by log kind S, PM and C. Setters overwrite rather than add, so a caller counting up reads,
 * adds and writes back. Each LogEventType constant names one of the nine counters.
 */
package com.bradania.android.sdk.telephony;

/**
 * Counters of logs sent, stored in the database and cleared from it, kept as one JSON row
 * ("debugCounters") by DebugLogger.
 */
public class DatabaseLogger {
    public enum LogEventType {
        DB_LOG_S, DB_LOG_PM, DB_LOG_C,
        SENT_LOG_S, SENT_LOG_PM, SENT_LOG_C,
        DB_CLEAR_LOG_S, DB_CLEAR_LOG_C, DB_CLEAR_LOG_PM
    }

    private long dbLogS, dbLogPm, dbLogC;
    private long sentLogS, sentLogPm, sentLogC;
    private long dbClearLogS, dbClearLogC, dbClearLogPm;

    public long getDbLogS() { return dbLogS; }
    public void setDbLogS(long v) { dbLogS = v; }
    public long getDbLogPm() { return dbLogPm; }
    public void setDbLogPm(long v) { dbLogPm = v; }
    public long getDbLogC() { return dbLogC; }
    public void setDbLogC(long v) { dbLogC = v; }
    public long getSentLogS() { return sentLogS; }
    public void setSentLogS(long v) { sentLogS = v; }
    public long getSentLogPm() { return sentLogPm; }
    public void setSentLogPm(long v) { sentLogPm = v; }
    public long getSentLogC() { return sentLogC; }
    public void setSentLogC(long v) { sentLogC = v; }
    public long getDbClearLogS() { return dbClearLogS; }
    public void setDbClearLogS(long v) { dbClearLogS = v; }
    public long getDbClearLogC() { return dbClearLogC; }
    public void setDbClearLogC(long v) { dbClearLogC = v; }
    public long getDbClearLogPm() { return dbClearLogPm; }
    public void setDbClearLogPm(long v) { dbClearLogPm = v; }

    // "S|PM|C" per group
    public String getSentCountersStr() {
        // Example: sentLogS 3, sentLogPm 0 and sentLogC 7 give "3|0|7".
        return sentLogS + "|" + sentLogPm + "|" + sentLogC;
    }

    public String getDbCountersStr() {
        return dbLogS + "|" + dbLogPm + "|" + dbLogC;
    }

    public String getDbClearCountersStr() {
        // The string order is S, PM, C even though the fields and the enum list the clear counters
        // as S, C, PM.
        return dbClearLogS + "|" + dbClearLogPm + "|" + dbClearLogC;
    }
}
