/*
 * Hands out SQLiteDatabase wrappers keyed by file path and reuses the cached wrapper for a path
 * while its database is open. Every open or create first drops cached entries whose database
 * reports closed. Each wrapper returned has its reference count incremented once per call.
 * Migrations are applied in the order given.
 */
package com.raldelio.ondagocommon.database.sql;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.database.sql.migration.BaseSQLMigration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLiteManager {

    private final SQLiteSystem sqliteSystem;
    private final AsyncManager asyncManager;

    private final Map<String, SQLiteDatabase> openedDatabases;

    public SQLiteManager(SQLiteSystem sqliteSystem, AsyncManager asyncManager) {
        this.sqliteSystem = sqliteSystem;
        this.asyncManager = asyncManager;
        this.openedDatabases = new HashMap<>();
    }

    /**
     * After cleanUp any cached wrapper is open and is reused; otherwise a new one is opened.
     * Returns null when nothing is cached and the system returns null.
     */
    public synchronized SQLiteDatabase openDatabase(String path) {
        cleanUp();
        SQLiteDatabase database = this.openedDatabases.get(path);
        if (database == null || database.isClosed()) {
            SQLiteSystem.Database newDatabase = this.sqliteSystem.openDatabase(path);
            if (newDatabase != null) {
                database = new SQLiteDatabase(newDatabase, this.asyncManager);
                this.openedDatabases.put(path, database);
            }
        }
        if (database != null) {
            database.incrementRefCount();
        }
        return database;
    }

    /**
     * Always asks the system to create the database, and replaces any cached wrapper for the same
     * path.
     */
    public synchronized SQLiteDatabase createDatabase(String path) {
        cleanUp();
        SQLiteSystem.Database newDatabase = this.sqliteSystem.createDatabase(path);
        SQLiteDatabase database = null;
        if (newDatabase != null) {
            database = new SQLiteDatabase(newDatabase, this.asyncManager);
            this.openedDatabases.put(path, database);
        }
        if (database != null) {
            database.incrementRefCount();
        }
        return database;
    }

    public void runMigrationsIfNecessary(SQLiteDatabase database, BaseSQLMigration... migrations) {
        if (database != null && migrations != null && migrations.length > 0) {
            for (final BaseSQLMigration migration : migrations) {
                migration.execute(database);
            }
        }
    }

    /**
     * Keys are collected first and removed afterwards, since removing from a HashMap while
     * iterating its key set would throw ConcurrentModificationException.
     */
    private void cleanUp() {
        List<String> toRemove = new ArrayList<>();
        for (String key : this.openedDatabases.keySet()) {
            if (this.openedDatabases.get(key).isClosed()) {
                toRemove.add(key);
            }
        }
        for (String key : toRemove) {
            this.openedDatabases.remove(key);
        }
    }

}
