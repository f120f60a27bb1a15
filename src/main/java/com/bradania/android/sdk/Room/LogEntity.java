/*
 * Maps one row of the logs table.
 */
package com.bradania.android.sdk.Room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One stored record: its type ("logS", "logPassive", "debugCounters"...) and its JSON payload.
 */
@Entity(tableName = "logs")
public class LogEntity {
    /**
     * Leave it at 0 on insert so that Room generates the id.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    /**
     * Filled in by the caller; getLast and getByType sort on it.
     */
    public long timestamp;
    public String type;
    public String data;
}
