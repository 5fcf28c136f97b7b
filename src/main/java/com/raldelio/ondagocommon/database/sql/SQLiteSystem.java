/*
 * Platform boundary the database package codes against: it opens or creates a Database by path. A
 * Database runs prepared SQL with positional parameters, controls transactions and a reference
 * count, and can run a block through threadSafeExecuteBlock. A ResultSet reads the current row's
 * columns by name or index and moves on with nextRow.
 */
package com.raldelio.ondagocommon.database.sql;

public interface SQLiteSystem {

    interface ResultSet {

        boolean nextRow();
        void close();

        String getString(String columnName);
        String getString(int columnIndex);

        byte[] getBlob(String columnName);
        byte[] getBlob(int columnIndex);

        int getInt(String columnName);
        int getInt(int columnIndex);

        long getLong(String columnName);
        long getLong(int columnIndex);

        double getDouble(String columnName);
        double getDouble(int columnIndex);

        Object getObject(String columnName);
        Object getObject(int columnIndex);

    }

    interface ExecuteQueryCallback {

        void handleDone(ResultSet resultSet);

    }


    interface ExecuteSQLCallback {

        void handleDone(boolean done);

    }

    interface ExecutionBlock<RESULT> {

        RESULT run(Database database, Object... params);
        void done(RESULT result);

    }

    interface Database {

        /**
         * SQLiteDatabase and SQLQuery pass SQL with '?' placeholders here, with parameters in
         * placeholder order.
         */
        ResultSet executeQuery(String preparedSQL, Object... params);
        boolean executeSQL(String preparedSQL, Object... params);

        void startTransaction();
        boolean isTransactionStarted();
        void commitTransaction();
        void rollbackTransaction();

        void incrementRefCount();
        boolean isClosed();
        void close();

        void threadSafeExecuteBlock(ExecutionBlock<?> executionBlock, Object... params);

    }

    Database openDatabase(String path);
    Database createDatabase(String path);

}
