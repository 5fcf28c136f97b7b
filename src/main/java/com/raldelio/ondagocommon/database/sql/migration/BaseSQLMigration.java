/*
 * Runs one versioned schema migration inside the database's execution block and records the
 * applied version in a one-row Migration table. Each subclass supplies its target version and the
 * migration work. The work runs only when the target version is above the stored one.
 */
package com.raldelio.ondagocommon.database.sql.migration;

import com.raldelio.ondagocommon.database.sql.SQLiteDatabase;
import com.raldelio.ondagocommon.database.sql.SQLiteSystem;

public abstract class BaseSQLMigration {


    public void execute(SQLiteDatabase database) {
        database.execute(new SQLiteDatabase.ExecutionBlock<Void>() {
            @Override
            public String getDebugInfo() {
                return "sql migration " + getMigrationVersion();
            }

            @Override
            public void execute(SQLiteSystem.Database database, SQLiteDatabase.ExecuteCallback<Void> callback) {
                // Creating the table and seeding it with version 0 first means the read below
                // finds a row even on a fresh database.
                createMigrationTableIfNotPresent(database);
                int currentVersion = getMigrationVersion();

                int databaseVersion = getDatabaseCurrentMigrationVersion(database);

                // Example: with stored version 2, a migration with version 3 runs and then stores
                // 3, and with stored version 3 it is skipped. The version is stored only if
                // doExecute returns true, so a migration that returns false runs again on the next
                // execute.
                if (currentVersion > databaseVersion && doExecute(database)) {
                    database.executeSQL("UPDATE Migration set version = ?", currentVersion);
                }
                // The callback is signalled whether or not the migration ran.
                if (callback != null) {
                    callback.handleDone(null);
                }
            }
        }, null);
    }

    private void createMigrationTableIfNotPresent(SQLiteSystem.Database database) {
        SQLiteSystem.ResultSet tableResult = database.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='Migration'");
        boolean tableExists = tableResult.nextRow();
        tableResult.close();
        if (!tableExists) {
            database.executeSQL("CREATE TABLE Migration (version INTEGER)");
            database.executeSQL("INSERT INTO Migration (version) VALUES (0)");
        }
    }

    private int getDatabaseCurrentMigrationVersion(SQLiteSystem.Database database) {
        SQLiteSystem.ResultSet resultSet = database.executeQuery("SELECT version FROM Migration");
        int version = 0;
        if (resultSet.nextRow()) {
            // Reads the first column, and an empty table counts as version 0.
            version = resultSet.getInt(0);
        }
        resultSet.close();
        return version;
    }

    public abstract int getMigrationVersion();
    protected abstract boolean doExecute(SQLiteSystem.Database database);

}
