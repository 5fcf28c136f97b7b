/*
 * Adapts Android's SQLiteDatabase and Cursor to the shared Database and ResultSet interfaces.
 * openDatabase wraps an existing file, and createDatabase makes the file first and then goes
 * through openDatabase, so both return the same wrapper or null. Each wrapper counts its users:
 * incrementRefCount and close are meant to be paired, and the connection is closed only by the
 * close that brings the count to zero or below. Queries return a result set that owns its Cursor
 * until closed, while executeSQL compiles, binds, runs and closes a statement in one call.
 */
package com.zaltavik.ondago.engine.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.raldelio.ondagocommon.database.sql.SQLiteSystem;

public class SQLiteSystemImpl implements SQLiteSystem {

    public static class SQLiteDatabaseImpl implements Database {

        private SQLiteDatabase database;
        /**
         * Starts at 0, so a close with no prior incrementRefCount closes the connection at once.
         * After two increments the count is 2: the first close leaves 1 and keeps the connection
         * open, and the second drops it to 0 and closes it.
         */
        private int refCount = 0;

        public SQLiteDatabaseImpl(SQLiteDatabase database) {
            this.database = database;
        }

        @Override
        public void incrementRefCount() {
            refCount++;
        }

        @Override
        public boolean isClosed() {
            return !database.isOpen();
        }

        @Override
        public void close() {
            // The count is lowered before the test, so the call that takes it from 1 to 0 is the
            // one that shuts the connection.
            if (--refCount <= 0) {
                // End transaction if there is one
                if (this.database.inTransaction()) {
                    // The open transaction ends without setTransactionSuccessful, so its
                    // uncommitted changes are discarded before the close.
                    this.database.endTransaction();
                }

                this.database.close();
            }
        }

        @Override
        public void threadSafeExecuteBlock(ExecutionBlock executionBlock, Object... parameters) {
            // Runs the block on the calling thread with this wrapper, then hands whatever it
            // returned to its done callback; a block that throws never reaches done.
            executionBlock.done(executionBlock.run(this, parameters));
        }

        @Override
        public ResultSet executeQuery(String query, Object... parameters) {
            // rawQuery accepts only string arguments, so each parameter is turned into text; for
            // example Integer 5 becomes "5".
            String[] stringParameters = new String[parameters.length];

            for (int ii = 0; ii < parameters.length; ++ii) {
                Object object = parameters[ii];
                if (object instanceof String) {
                    stringParameters[ii] = (String) object;
                } else {
                    stringParameters[ii] = object.toString();
                }
            }

            Cursor cursor = database.rawQuery(query, stringParameters);
            // The cursor stays open inside the returned result set, and the caller must close that
            // result set to release it.
            return new SQLiteResultSetImpl(cursor);
        }

        @Override
        public boolean executeSQL(String query, Object... parameters) {
            // Failure is reported by returning false rather than by throwing; only SQLException is
            // caught.
            boolean success = true;
            SQLiteStatement statement = null;

            try {
                statement = database.compileStatement(query);

                if (parameters != null) {
                    // Statement bindings are 1-indexed, hence ii + 1.
                    for (int ii = 0; ii < parameters.length; ++ii) {
                        Object object = parameters[ii];
                        if (object == null) {
                            statement.bindNull(ii + 1);
                        } else if (object instanceof byte[]) {
                            statement.bindBlob(ii + 1, (byte[]) object);
                        } else if (object instanceof Double || object instanceof Float) {
                            statement.bindDouble(ii + 1, ((Number) object).doubleValue());
                        } else if (object instanceof Number) {
                            statement.bindLong(ii + 1, ((Number) object).longValue());
                        } else {
                            statement.bindString(ii + 1, object.toString());
                        }
                    }
                }

                statement.execute();

            } catch (SQLException e) {
                success = false;
            } finally {
                // The statement is closed on success and on failure alike; it is still null only
                // if compileStatement itself threw.
                if (statement != null) {
                    statement.close();
                }
            }

            return success;
        }

        @Override
        public void startTransaction() {
            this.database.beginTransaction();
            Log.d("SQLiteSystemImpl", "Transaction started.");
        }

        @Override
        public void commitTransaction() {
            // Marking the transaction successful must come before endTransaction; ending without
            // it, as rollbackTransaction does, discards the changes.
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
            Log.d("SQLiteSystemImpl", "Transaction commited.");
        }

        @Override
        public void rollbackTransaction() {
            this.database.endTransaction();
            Log.d("SQLiteSystemImpl", "Transaction rollbacked.");
        }

        @Override
        public boolean isTransactionStarted() {
            return this.database.inTransaction();
        }
    }

    /**
     * Wraps a Cursor that starts before its first row, so nextRow must return true once before any
     * getter can read a value.
     */
    public static class SQLiteResultSetImpl implements ResultSet {

        private Cursor cursor;

        public SQLiteResultSetImpl(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public boolean nextRow() {
            return this.cursor.moveToNext();
        }

        @Override
        public void close() {
            this.cursor.close();
        }

        @Override
        public int getInt(int index) {
            return this.cursor.getInt(index);
        }

        @Override
        public long getLong(int index) {
            return this.cursor.getLong(index);
        }

        @Override
        public String getString(int index) {
            return this.cursor.getString(index);
        }

        @Override
        public byte[] getBlob(int index) {
            return this.cursor.getBlob(index);
        }

        @Override
        public double getDouble(int index) {
            return this.cursor.getDouble(index);
        }

        @Override
        public Object getObject(int index) {
            int type = this.cursor.getType(index);
            switch (type) {
                case Cursor.FIELD_TYPE_NULL:
                    return null;

                case Cursor.FIELD_TYPE_INTEGER:
                    // INTEGER columns come back as Integer when the value fits in an int, as
                    // callers cast it, and otherwise as Long, so all 64 bits are kept.
                    long value = getLong(index);
                    // For example, 42 survives the int cast and comes back as Integer, while
                    // 3000000000 does not and comes back as Long.
                    if (value == (int) value) {
                        return (int) value;
                    }
                    return value;

                case Cursor.FIELD_TYPE_FLOAT:
                    return getDouble(index);

                case Cursor.FIELD_TYPE_STRING:
                    return getString(index);

                case Cursor.FIELD_TYPE_BLOB:
                    return getBlob(index);
            }

            return null;
        }

        @Override
        public int getInt(String columnName) {
            // getColumnIndex returns -1 for an unknown column name, and that -1 is passed
            // unchanged to the index-based getter; the same holds for every name-based getter
            // below.
            return getInt(this.cursor.getColumnIndex(columnName));
        }

        @Override
        public long getLong(String columnName) {
            return getLong(this.cursor.getColumnIndex(columnName));
        }

        @Override
        public String getString(String columnName) {
            return getString(this.cursor.getColumnIndex(columnName));
        }

        @Override
        public byte[] getBlob(String columnName) {
            return getBlob(this.cursor.getColumnIndex(columnName));
        }

        @Override
        public double getDouble(String columnName) {
            return getDouble(this.cursor.getColumnIndex(columnName));
        }

        @Override
        public Object getObject(String columnName) {
            return getObject(this.cursor.getColumnIndex(columnName));
        }
    }

    @Override
    public Database openDatabase(String filePath) {
        Database db = null;
        try {
            // Flags 0 opens an existing file read-write without creating it, so a missing file
            // throws and the catch below turns that into a null return.
            SQLiteDatabase database = SQLiteDatabase.openDatabase(filePath, null, 0);
            if (database != null) {
                db = new SQLiteDatabaseImpl(database);
            }
        } catch (SQLiteCantOpenDatabaseException e) { }

        return db;
    }

    @Override
    public Database createDatabase(String filePath) {
        try {
            // Creates the file if it is missing, closes it at once and reopens it through
            // openDatabase, so new and existing files get the same wrapper. Returns null on
            // failure. The file's folder is made first: on a first start it does not exist yet.
            new java.io.File(filePath).getParentFile().mkdirs();
            // This handle is opened only to make the file exist and is closed at once, so the one
            // from openDatabase is the only one left open.
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(filePath, null);
            if (database != null) {
                database.close();
                return this.openDatabase(filePath);
            }
        } catch (SQLiteCantOpenDatabaseException e) { }

        return null;
    }
}
