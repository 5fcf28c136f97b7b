/*
 * Builds the text of one SQL statement and can run it. A static factory starts a query and sets
 * one target table name. Chained with* calls then collect column definitions, foreign keys, bound
 * values and a where clause. toString picks the statement by testing the table-name fields in the
 * order create, drop, insert-or-replace, update. Bound values are never written into the text:
 * each becomes a '?' placeholder, and executeOnDatabase converts them in list order so the nth
 * value binds the nth placeholder.
 */
package com.raldelio.ondagocommon.database.sql;

import com.raldelio.ondagocommon.platform.DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SQLQuery {

    /**
     * One column definition as given to withNewColumn; toString emits these in the order they were
     * added.
     */
    private class NewColumnHolder{
        String columnName;
        Class<?> forType;
        boolean nullable;
        boolean primaryKey;
    }

    /**
     * One foreign key, which toString renders after all column definitions as a constraint named
     * fk_ plus the local column.
     */
    private class NewForeignKeyHolder{
        String columnName;
        String foreignTableName;
        String foreignColumnName;
        boolean onDeleteCascade;
    }

    /**
     * A column name with its value; its position in columnValues decides which placeholder the
     * value binds to.
     */
    private class ColumnValue{
        String columnName;
        Object value;
    }

    /**
     * Each factory sets exactly one of these four name fields, and toString reads only the first
     * non-null one in the order create, delete, insert-or-replace, update.
     */
    private String createTableName;
    private String deleteTableName;
    private String insertOrReplaceTableName;
    private List<ColumnValue> columnValues;
    private String updateTableName;
    private String whereClause;

    /**
     * These lists are created on first add, so a non-null list holds at least one entry; toString
     * relies on that when it trims the trailing separator.
     */
    private List<NewColumnHolder> newColumns;
    private List<NewForeignKeyHolder> newForeignKeys;

    private SQLQuery() {}

    public static SQLQuery createTable(String tableName){
        SQLQuery query = new SQLQuery();
        query.createTableName = tableName;
        return query;
    }

    public static SQLQuery deleteTable(String tableName){
        SQLQuery query = new SQLQuery();
        query.deleteTableName = tableName;
        return query;
    }

    public static SQLQuery insertOrReplaceIntoTable(String tableName){
        SQLQuery query = new SQLQuery();
        query.insertOrReplaceTableName = tableName;
        return query;
    }

    public static SQLQuery updateTable(String tableName){
        SQLQuery query = new SQLQuery();
        query.updateTableName = tableName;
        return query;
    }

    /**
     * canBeNull false appends NOT NULL and isPrimary appends PRIMARY KEY. The type is mapped by
     * getTypeString only when the text is built, so an unsupported type fails at toString time.
     */
    public SQLQuery withNewColumn(String columnName, Class<?> type, boolean canBeNull, boolean isPrimary) {
        if (this.newColumns == null) {
            this.newColumns = new ArrayList<>();
        }
        NewColumnHolder newColumn = new NewColumnHolder();
        newColumn.columnName = columnName;
        newColumn.forType = type;
        newColumn.nullable = canBeNull;
        newColumn.primaryKey = isPrimary;
        this.newColumns.add(newColumn);
        return this;
    }

    /**
     * foreignKeyName is the referenced column in foreignTableName, not the constraint name; the
     * constraint is always named from columnName.
     */
    public SQLQuery withForeignKey(String columnName, String foreignTableName, String foreignKeyName, boolean onDeleteCascade) {
        if (this.newForeignKeys == null) {
            this.newForeignKeys = new ArrayList<>();
        }
        NewForeignKeyHolder newForeignKey = new NewForeignKeyHolder();
        newForeignKey.columnName = columnName;
        newForeignKey.foreignTableName = foreignTableName;
        newForeignKey.foreignColumnName = foreignKeyName;
        newForeignKey.onDeleteCascade = onDeleteCascade;
        this.newForeignKeys.add(newForeignKey);
        return this;
    }

    /**
     * Values bind to placeholders in the order of these calls, and a value's type is checked only
     * when executeOnDatabase calls prepareValue.
     */
    public SQLQuery withColumnValue(String columnName, Object value) {
        if (this.columnValues == null) {
            this.columnValues = new ArrayList<>();
        }
        ColumnValue columnValue = new ColumnValue();
        columnValue.columnName = columnName;
        columnValue.value = value;
        this.columnValues.add(columnValue);
        return this;
    }

    /**
     * The clause is appended verbatim and used only by the update branch of toString; nothing in
     * it is bound as a parameter.
     */
    public SQLQuery withWhereClause(String whereClause) {
        this.whereClause = whereClause;
        return this;
    }

    /**
     * Maps a Java class to a SQLite column type. Date maps to TEXT and Boolean to INTEGER to match
     * how prepareValue stores them. null falls back to TEXT, Object gives NONE, and any other
     * class, for example Long, throws a RuntimeException.
     */
    private String getTypeString(Class<?> type) {
        if (type == null) {
            return "TEXT";
        }
        if (type.equals(String.class)) {
            return "TEXT";
        } else if (type.equals(Integer.class)) {
            return "INTEGER";
        } else if (type.equals(Double.class) || type.equals(Float.class)) {
            return "REAL";
        } else if (type.equals(Date.class)) {
            return "TEXT";
        } else if (type.equals(Boolean.class)) {
            return "INTEGER";
        } else if (type.equals(Object.class)) {
            return "NONE";
        } else {
            throw new RuntimeException("Unsupported SQL column type for " + type.getCanonicalName());
        }
    }

    /**
     * Turns a value into something the database layer can bind. null and the String, Integer,
     * Double and Float types pass through unchanged, a Date becomes formatted text, and any other
     * type throws.
     */
    private Object prepareValue(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof String) {
            return value;
        } else if (value instanceof Integer) {
            return value;
        } else if (value instanceof Double) {
            return value;
        } else if (value instanceof Float) {
            return value;
        } else if (value instanceof Date) {
            return DateFormatter.getInstance().format((Date)value, "YYYY-MM-DD HH:MM:SS.SSS");
        } else if (value instanceof Boolean) {
            // SQLite doesn't support booleans, we need to convert it to int
            return value.equals(Boolean.TRUE) ? 1 : 0;
        } else {
            throw new RuntimeException("Unsupported SQL Type for " + value.getClass().getName());
        }
    }

    /**
     * Renders the statement text without values. For example, createTable("t") with columns id
     * (String, primary, not nullable) and n (Integer, nullable) gives CREATE TABLE IF NOT EXISTS t
     * (id TEXT PRIMARY KEY NOT NULL, n INTEGER).
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (createTableName != null) {
            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(createTableName);
            sb.append(" (");
            if (newColumns != null) {
                for (NewColumnHolder columnHolder : newColumns) {
                    final String typeString = getTypeString(columnHolder.forType);
                    sb.append(columnHolder.columnName);
                    sb.append(" ");
                    sb.append(typeString);

                    if (columnHolder.primaryKey) {
                        sb.append(" PRIMARY KEY");
                    }

                    if (!columnHolder.nullable) {
                        sb.append(" NOT NULL");
                    }
                    sb.append(", ");
                }
                sb.delete(sb.length() - 2, sb.length());
            }
            if (newForeignKeys != null) {
                for (NewForeignKeyHolder foreignKeyHolder : newForeignKeys) {
                    // Each constraint starts with its own ", " so it follows the last column
                    // definition.
                    sb.append(", CONSTRAINT fk_");
                    sb.append(foreignKeyHolder.columnName);
                    sb.append(" FOREIGN KEY (");
                    sb.append(foreignKeyHolder.columnName);
                    sb.append(") REFERENCES ");
                    sb.append(foreignKeyHolder.foreignTableName);
                    sb.append("(");
                    sb.append(foreignKeyHolder.foreignColumnName);
                    sb.append(")");
                    if (foreignKeyHolder.onDeleteCascade) {
                        sb.append(" ON DELETE CASCADE");
                    }
                }
            }
            sb.append(")");

        } else if (deleteTableName != null) {
            sb.append("DROP TABLE ");
            sb.append(deleteTableName);
        } else if (insertOrReplaceTableName != null) {
            sb.append("INSERT OR REPLACE INTO ");
            sb.append(insertOrReplaceTableName);
            if (columnValues != null) {
                // Column names and placeholders come from the same list, so their counts match.
                // With values a and b the text is INSERT OR REPLACE INTO t(a, b) VALUES (?, ?).
                sb.append("(");
                for (ColumnValue columnValue : columnValues) {
                    sb.append(columnValue.columnName);
                    sb.append(", ");
                }
                sb.delete(sb.length() - 2, sb.length());
                sb.append(")");

                sb.append(" VALUES (");
                for (int i = 0; i < columnValues.size(); i++) {
                    sb.append("?");
                    if (i + 1 < columnValues.size()) {
                        sb.append(", ");
                    }
                }
            }
            sb.append(")");
        } else if (updateTableName != null) {
            sb.append("UPDATE ");
            sb.append(updateTableName);
            sb.append(" SET ");
            // Each column becomes "col = ?". With values a and b and the where clause id = 1, the
            // text is UPDATE t SET a = ?, b = ? WHERE id = 1.
            if (columnValues != null) {
                for (ColumnValue columnValue : columnValues) {
                    sb.append(columnValue.columnName);
                    sb.append(" = ?, ");
                }
                sb.delete(sb.length() - 2, sb.length()); // delete the last unnecessary ", " end
            }
            if (whereClause != null) {
                sb.append(" WHERE ");
                sb.append(whereClause);
            }
        }
        return sb.toString();
    }

    /**
     * Renders the text, converts each bound value with prepareValue in list order, and runs the
     * statement directly on the given SQLiteSystem.Database, outside the lock that
     * SQLiteDatabase.execute uses.
     */
    public boolean executeOnDatabase(SQLiteSystem.Database database) {
        final String query = toString();
        List<Object> objects = new ArrayList<>();
        if (this.columnValues != null) {
            for (ColumnValue columnValue : this.columnValues) {
                objects.add(prepareValue(columnValue.value));
            }
        }
        database.executeSQL(query, objects.toArray(new Object[objects.size()]));
        return false;
    }

}
