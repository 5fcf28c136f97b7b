/*
 * Keeps per-file cache expiry records, each holding a file path, the time it was set and a delay
 * in milliseconds, persisted as a JSON list through the file manager. Records are loaded once on
 * construction into a map keyed by path. Every query or update first drops expired records.
 * Updates always rewrite the file, while queries rewrite it only when something was actually
 * removed.
 */
package com.amazonaws;

import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AWSS3CachePolicy {

    public static final String FIELD_FILE_PATH = "filePath";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_EXPIRATION_DELAY_IN_MS = "expiration";

    /**
     * Keyed by file path, so a later entry for the same path replaces the earlier one.
     */
    private HashMap<String, CacheEntry> entries;
    private FileManager fileManager;

    public AWSS3CachePolicy(FileManager fileManager) {
        this.fileManager = fileManager;

        loadContent();
    }

    /**
     * A null list from the file manager leaves the map empty, so every path then reads as expired.
     * If the file lists a path twice, the last record wins.
     */
    private void loadContent() {
        this.entries = new HashMap<String, CacheEntry>();

        JSONList list = fileManager.loadAWSS3CachePolicyFile();
        if (list != null) {
            for (int i=0; i<list.size(); i++) {
                JSONMap m = list.getMap(i);
                String filePath = m.getString(FIELD_FILE_PATH);
                long timestamp = m.getLong(FIELD_TIMESTAMP);
                long expirationDelayInMs = m.getLong(FIELD_EXPIRATION_DELAY_IN_MS);

                CacheEntry entry = new CacheEntry(filePath, timestamp, expirationDelayInMs);

                this.entries.put(filePath, entry);
            }
        }
    }

    private void saveContent() {
        JSONList list = new SimpleJSONList();
        for (CacheEntry entry : entries.values()) {
            JSONMap m = new SimpleJSONMap();
            m.put(FIELD_FILE_PATH, entry.getFilePath());
            m.put(FIELD_TIMESTAMP, entry.getTimestamp());
            m.put(FIELD_EXPIRATION_DELAY_IN_MS, entry.getExpirationDelay());

            list.add(m);
        }

        fileManager.saveAWSS3CachePolicyFile(list);
    }

    /**
     * Expired entries are collected first and removed afterwards, because removing from the map
     * while iterating its values would throw ConcurrentModificationException.
     */
    private void cleanUp(boolean saveContentAfterCleanUp) {
        List<CacheEntry> toBeRemoved = new ArrayList<CacheEntry>();
        boolean hasRemoved = false;

        for (CacheEntry entry : entries.values()) {
            if (entry.isExpired()) {
                toBeRemoved.add(entry);
                hasRemoved = true;
            }
        }
        for (CacheEntry entry : toBeRemoved) {
            entries.remove(entry.filePath);
        }

        if (saveContentAfterCleanUp && hasRemoved) {
            saveContent();
        }
    }

    public void setExpiration(String filePath, long expirationDelayInMilliseconds) {
        // No save here, since saveContent runs anyway once the new entry is added.
        cleanUp(false);

        long timestamp = System.currentTimeMillis();

        CacheEntry entry = new CacheEntry(filePath, timestamp, expirationDelayInMilliseconds);

        entries.put(filePath, entry);

        saveContent();
    }

    /**
     * Unknown paths count as expired. Clean-up has just removed expired entries, so a found entry
     * normally reports false.
     */
    public boolean isExpired(String filePath) {
        cleanUp(true);

        CacheEntry entry = entries.get(filePath);
        if (entry != null) {
            return entry.isExpired();
        } else {
            return true;
        }
    }






    private class CacheEntry {

        private final String filePath;
        private final long timestamp;
        private final long expirationDelay;

        public CacheEntry(String filePath, long timestamp, long expirationDelay) {
            this.filePath = filePath;
            this.timestamp = timestamp;
            this.expirationDelay = expirationDelay;
        }

        public String getFilePath() { return filePath; }

        public long getTimestamp() {
            return timestamp;
        }

        public long getExpirationDelay() {
            return expirationDelay;
        }

        public boolean isExpired() {
            long currentTime = System.currentTimeMillis();
            long delta = currentTime - timestamp;

            // Example: with timestamp 1000 and delay 5000, delta is 5000 at time 6000, which is
            // not greater, so the entry is still valid; at 6001 it is expired. A zero delay
            // expires after one millisecond.
            return delta > expirationDelay;
        }

    }
}
