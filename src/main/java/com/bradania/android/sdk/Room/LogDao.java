package com.bradania.android.sdk.Room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface LogDao {
    @Insert
    void insert(LogEntity... entities);

    @Query("SELECT * FROM logs ORDER BY timestamp DESC LIMIT 1")
    LogEntity getLast();

    @Query("DELETE FROM logs")
    void deleteAll();
}
