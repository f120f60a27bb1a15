/*
 * Reads and writes LogEntity rows in the logs table, grouped by their type column.
 */
package com.bradania.android.sdk.Room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LogDao {
    /**
     * Rows whose id is 0 get a new generated id; several rows go in one call.
     */
    @Insert
    void insert(LogEntity... entities);

    /** The counter row (a whole-table read would parse stored records as counters). */
    @Query("SELECT * FROM logs WHERE type = 'debugCounters' ORDER BY timestamp DESC LIMIT 1")
    LogEntity getLast();

    /** Clears one single-row kind before its new row; other kinds and stored records stay. */
    @Query("DELETE FROM logs WHERE type = :type")
    void deleteAll(String type);

    /**
     * Returns the rows of one type, oldest timestamp first; the list is empty when none match.
     */
    @Query("SELECT * FROM logs WHERE type = :type ORDER BY timestamp")
    List<LogEntity> getByType(String type);

    /**
     * Deletes by primary key, so only the id of each entity matters.
     */
    @Delete
    void delete(List<LogEntity> entities);
}
