package com.raldelio.ondagocommon.application.core;

import com.raldelio.ondagocommon.application.data.migration.SQLMigration_001_CreateNotificationTables;
import com.raldelio.ondagocommon.database.sql.SQLiteDatabase;
import com.raldelio.ondagocommon.database.sql.SQLiteManager;
import com.raldelio.ondagocommon.file.FileLocator;

/**
 * Manager in charge of initializing the application
 */
public class ApplicationManager {
    private final SQLiteManager sqliteManager;
    private final FileLocator fileLocator;

    /**
     * Instanciates a new application manager
     */
    public ApplicationManager(SQLiteManager sqliteManager,
                              FileLocator fileLocator) {
        this.sqliteManager = sqliteManager;
        this.fileLocator = fileLocator;
    }

    /**
     * Starts the application
     */
    public void start() {
        // Currently we only run the migrations on start
        runMigrations();
    }

    private void runMigrations() {
        // The main database is opened before migrating, so migrations always target the file at
        // the main database path.
        SQLiteDatabase database = sqliteManager.openDatabase(fileLocator.mainDatabasePath());
        // Migrations are handed over in version order; SQLMigration_001 declares version 1.
        sqliteManager.runMigrationsIfNecessary(database,
                new SQLMigration_001_CreateNotificationTables());
    }
}
