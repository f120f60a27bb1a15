/*
 * Defines a Room database with one table of LogEntity rows. It hands out one process-wide
 * instance, created on first use through double-checked locking.
 */
package com.bradania.android.sdk.Room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * At version 1 with no migrations, any change to LogEntity's columns needs a version bump and a
 * migration, or Room fails when it opens the file.
 */
@Database(entities = {LogEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    // volatile makes the double-checked locking publish a fully built instance to other threads.
    private static volatile AppDatabase instance;

    public abstract LogDao logDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // Uses the application context so the singleton does not hold an Activity;
                    // since the builder does not allow main-thread queries, DAO calls must run off
                    // the main thread.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "bradania_sdk.db").build();
                }
            }
        }
        return instance;
    }
}
