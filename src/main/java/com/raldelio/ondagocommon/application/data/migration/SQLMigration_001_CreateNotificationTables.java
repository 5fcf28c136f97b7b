/*
 * Migration version 1 creates the Notification table and the NotificationML table, which holds
 * per-notification text under the same id. The queries are built once as static SQL queries.
 * doExecute runs them in order on the given database and drops the first table if the second
 * cannot be created.
 */
package com.raldelio.ondagocommon.application.data.migration;

import com.raldelio.ondagocommon.database.sql.SQLQuery;
import com.raldelio.ondagocommon.database.sql.SQLiteSystem;
import com.raldelio.ondagocommon.database.sql.migration.BaseSQLMigration;

import java.util.Date;

/**
 * Migration in charge of creating the notification tables
 */
public class SQLMigration_001_CreateNotificationTables extends BaseSQLMigration {

    final static SQLQuery CREATE_NOTIFICATION_TABLE_QUERY =
            SQLQuery.createTable("Notification").
                    withNewColumn("id", String.class, false, true).
                    withNewColumn("mapBundleId", String.class, true, false).
                    withNewColumn("mapId", String.class, true, false).
                    withNewColumn("mapObjectId", String.class, true, false).
                    withNewColumn("type", String.class, false, false).
                    withNewColumn("frequency", String.class, true, false).
                    withNewColumn("when", String.class, true, false).
                    withNewColumn("linkTo", String.class, true, false).
                    withNewColumn("startTime", Date.class, true, false).
                    withNewColumn("endTime", Date.class, true, false).
                    withNewColumn("nearRadius", Integer.class, true, false).
                    withNewColumn("centerPointLatitude", Double.class, true, false).
                    withNewColumn("centerPointLongitude", Double.class, true, false).
                    withNewColumn("logVisitForUser", Boolean.class, true, false);

    /**
     * NotificationML's id is a foreign key to Notification.id, so this table is created after
     * Notification.
     */
    final static SQLQuery CREATE_NOTIFICATION_ML_TABLE_QUERY =
            SQLQuery.createTable("NotificationML").
                    withNewColumn("id", String.class, false, true).
                    withNewColumn("mapBundleName", String.class, true, false).
                    withNewColumn("title", String.class, true, false).
                    withNewColumn("message", String.class, true, false).
            withForeignKey("id", "Notification", "id", true);

    /**
     * Used only to drop the Notification table when creating NotificationML fails.
     */
    final static SQLQuery DELETE_NOTIFICATION_TABLE_QUERY =
            SQLQuery.deleteTable("Notification");

    @Override
    public int getMigrationVersion() {
        return 1;
    }

    @Override
    protected boolean doExecute(SQLiteSystem.Database database) {
        boolean notificationTableCreated = false;
        boolean notificationMLTableCreated = false;

        // NotificationML is attempted only if Notification was created, and success of both
        // returns true at once.
        if(database.executeSQL(CREATE_NOTIFICATION_TABLE_QUERY.toString())) {
            notificationTableCreated = true;
            if(database.executeSQL(CREATE_NOTIFICATION_ML_TABLE_QUERY.toString())) {
                notificationMLTableCreated = true;
                return true;
            }
        }

        // Reached only on failure. If Notification exists but NotificationML does not,
        // Notification is dropped so the migration leaves neither table. The result of this delete
        // is not checked, and false is returned either way.
        if(notificationTableCreated && !notificationMLTableCreated) {
            database.executeSQL(DELETE_NOTIFICATION_TABLE_QUERY.toString());
        }

        return false;
    }
}
