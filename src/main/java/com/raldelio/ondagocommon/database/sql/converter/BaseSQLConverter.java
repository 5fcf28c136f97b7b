/*
 * Turns SQLite query results into model objects in two passes. Each row of the main result set is
 * converted by the subclass. Then each row of an optional multilingual result set is matched by id
 * to an object that has already been converted, and its text is merged into that object.
 * Subclasses supply the id column name and both per-row conversions, and the protected helpers
 * read dates, booleans and per-language strings from a row.
 */
package com.raldelio.ondagocommon.database.sql.converter;

import com.raldelio.ondagocommon.database.sql.SQLSupportedModel;
import com.raldelio.ondagocommon.database.sql.SQLiteSystem;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.platform.DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BaseSQLConverter<TYPE extends SQLSupportedModel> {
    public List<TYPE> convertResultSet(SQLiteSystem.ResultSet resultSet, SQLiteSystem.ResultSet multilingualResultSet) {
        List<TYPE> result = new ArrayList<>();
        // Rows that the subclass converts to null are dropped, so the list can be shorter than the
        // result set.
        while (resultSet.nextRow()) {
            TYPE convertedObject = convertCurrentRow(resultSet);
            if (convertedObject != null) {
                result.add(convertedObject);
            }
        }

        // This pass must run after the first one because it looks objects up in the list just
        // built. Multilingual rows whose id matches no converted object are ignored.
        if (multilingualResultSet != null) {
            String idColumn = getIdColumnName();
            while (multilingualResultSet.nextRow()) {
                String id = multilingualResultSet.getString(idColumn);
                TYPE object = findObjectById(id, result);
                if (object != null) {
                    convertCurrentMultilingualRow(object, multilingualResultSet);
                }
            }
        }

        return result;
    }

    /**
     * A linear scan that returns the first object with an equal id, so with duplicate ids only the
     * first object receives the translations.
     */
    private TYPE findObjectById(String id, List<TYPE> objectList) {
        for (TYPE object : objectList) {
            if (id.equals(object.getId())) {
                return object;
            }
        }
        return null;
    }

    /**
     * Creates the MultiValue on first use, so a subclass can pass a field that is still null and
     * store the returned value back into it.
     */
    protected MultiValue<String> setStringToMultiValue(MultiValue<String> currentValue, String language, String text) {
        MultiValue<String> localName = currentValue;
        if (localName == null) {
            localName = new MultiValue<>();
        }
        localName.set(language, text);
        return localName;
    }

    protected abstract String getIdColumnName();

    protected abstract TYPE convertCurrentRow(SQLiteSystem.ResultSet resultSet);

    protected abstract void convertCurrentMultilingualRow(TYPE object, SQLiteSystem.ResultSet multilingualResultSet);

    protected Date getDate(String columnName,SQLiteSystem.ResultSet resultSet) {
        String dateString = resultSet.getString(columnName);
        // A null column yields a null date instead of a parse attempt.
        if (dateString != null) {
            return DateFormatter.getInstance().parse(dateString, "YYYY-MM-DD HH:MM:SS.SSS");
        }
        return null;
    }

    /**
     * Any positive integer reads as true, while zero and negative values read as false.
     */
    protected boolean getBoolean(String column, SQLiteSystem.ResultSet resultSet) {
        return resultSet.getInt(column) > 0;
    }
}
