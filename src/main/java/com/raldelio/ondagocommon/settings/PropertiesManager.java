/*
 * Base for settings stores that keep a java.util.Properties snapshot of one file, with subclasses
 * choosing the file through getValuesFromFile and setValuesToFile. loadValues replaces the
 * snapshot, and the typed getters and setters read and change only the snapshot. Nothing reaches
 * the file until saveValues. Values are kept as strings and parsed back on each read.
 */
package com.raldelio.ondagocommon.settings;

import com.raldelio.ondagocommon.file.FileManager;

import java.util.Properties;

@Deprecated
public abstract class PropertiesManager {

    private Properties values;
    private final FileManager fileManager;

    public PropertiesManager(FileManager fileManager) {
        this.fileManager = fileManager;
        // Calls the subclass's getValuesFromFile during construction, so the snapshot is set
        // before any getter or setter is used.
        loadValues();
    }

    protected abstract Properties getValuesFromFile(FileManager fileManager);

    protected abstract void setValuesToFile(Properties values, FileManager fileManager);

    public void loadValues() {
        // Replacing the snapshot discards any unsaved changes made through the setters.
        values = getValuesFromFile(fileManager);
    }

    public void saveValues() {
        setValuesToFile(values, fileManager);
    }

    public int getInteger(String key, int defaultIntegerValue) {
        // The default is turned into a string so one getProperty call covers both cases; a stored
        // value that is not a valid integer throws NumberFormatException.
        String stringValue = Integer.toString(defaultIntegerValue);

        String value = values.getProperty(key, stringValue);
        return Integer.parseInt(value);
    }

    public void setInteger(String key, int value) {
        values.setProperty(key, Integer.toString(value));
    }

    public float getFloat(String key, float defaultFloatValue) {
        String stringValue = Float.toString(defaultFloatValue);

        String value = values.getProperty(key, stringValue);
        return Float.parseFloat(value);
    }

    public void setFloat(String key, float value) {
        values.setProperty(key, Float.toString(value));
    }

    public double getDouble(String key, double defaultDoubleValue) {
        String stringValue = Double.toString(defaultDoubleValue);

        String value = values.getProperty(key, stringValue);
        return Double.parseDouble(value);
    }

    public void setDouble(String key, double value) {
        values.setProperty(key, Double.toString(value));
    }

    public Boolean getBoolean(String key, Boolean defaultBooleanValue) {
        String value = values.getProperty(key, "");
        // A missing key and a key stored as empty text both give the default. Other text is true
        // only if it equals "true" ignoring case, e.g. "yes" gives false.
        if (value.isEmpty()) {
            return defaultBooleanValue;
        } else {
            return Boolean.parseBoolean(value);
        }
    }

    public void setBoolean(String key, boolean value) {
        values.setProperty(key, Boolean.toString(value));
    }

    public String getString(String key, String defaultStringValue) {
        return values.getProperty(key, defaultStringValue);
    }

    public void setString(String key, String value) {
        // Properties cannot hold a null value, so null removes the key and a later getString
        // returns the caller's default.
        if (value == null) {
            values.remove(key);
        } else{
            values.setProperty(key, value);
        }
    }

    public long getLong(String key, long defaultLongValue) {
        String stringValue = Long.toString(defaultLongValue);

        String value = values.getProperty(key, stringValue);
        return Long.parseLong(value);
    }

    public void setLong(String key, long value) {
        values.setProperty(key, Long.toString(value));
    }

    public void removeProperty(String key) {
        values.remove(key);
    }

}
