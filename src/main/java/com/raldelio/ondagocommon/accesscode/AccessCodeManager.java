/*
 * Keeps the device's access codes as a list held in memory and backed by one comma-separated text
 * file at the path from FileLocator. Every public method first loads the file once, then reads or
 * edits the cached list. Each change rewrites the whole file and posts an added or removed event
 * on the EventBus. A code is permanent when its start time or its duration is not positive;
 * otherwise it counts as active only inside its time window.
 */
package com.raldelio.ondagocommon.accesscode;

import com.raldelio.ondagocommon.event.EventBus;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.file.FileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides access codes-related actions and state.
 */
public class AccessCodeManager {

    private final FileManager fileManager;
    private final EventBus eventBus;
    private final FileLocator fileLocator;
    /**
     * Stays null until the first call that needs it, then holds the parsed file contents for the
     * life of this object. The file is never reread, so edits made to it by others after that
     * point are not seen.
     */
    private List<AccessCode> accessCodes;

    public AccessCodeManager(FileManager fileManager, EventBus eventBus, FileLocator fileLocator) {
        this.fileManager = fileManager;
        this.eventBus = eventBus;
        this.fileLocator = fileLocator;
    }

    /**
     * Stores a permanent code with start and duration 0. An existing entry for the same code is
     * updated in place, so the code is stored once. Lookups return the first stored match.
     */
    public void addAccessCode(String accessCode, boolean privateCode) {
        if (accessCode == null) {
            return;
        }

        loadAccessCodesIfNecessary();

        AccessCode existingAccessCode = findAccessCode(accessCode);
        if (existingAccessCode != null) {
            existingAccessCode.startTime = 0;
            existingAccessCode.validDurationInSeconds = 0;
            existingAccessCode.privateCode = privateCode;
        } else {
            AccessCode newAccessCode = new AccessCode(accessCode, 0, 0, privateCode);
            accessCodes.add(newAccessCode);
        }
        // Saves and posts the event even when an existing entry already had these exact values,
        // because this method has no unchanged check.
        saveAccessCodesFile(accessCodes);

        eventBus.post(new AccessCodeAddedEvent(accessCode));
    }

    /**
     * Sets the start time, in Unix seconds, and the duration for a code. A null code or a duration
     * of 0 or less is ignored. An activation date of 0 with a positive duration is stored, but the
     * activity checks then treat the code as permanent.
     */
    public void addTemporaryAccessCode(String accessCode,
            long activationDate,
            long duration,
            boolean privateCode) {

        if (accessCode == null || duration <= 0) {
            return;
        }

        loadAccessCodesIfNecessary();

        AccessCode existingAccessCode = findAccessCode(accessCode);
        // An entry with identical values returns early, so nothing is saved and no event is posted
        // for a repeated call.
        if (existingAccessCode != null
                && existingAccessCode.startTime == activationDate
                && existingAccessCode.validDurationInSeconds == duration
                && existingAccessCode.privateCode == privateCode) {
            return;
        }

        if (existingAccessCode != null) {
            existingAccessCode.startTime = activationDate;
            existingAccessCode.validDurationInSeconds = duration;
            existingAccessCode.privateCode = privateCode;
        } else {
            AccessCode newAccessCode = new AccessCode(accessCode, activationDate, duration, privateCode);
            accessCodes.add(newAccessCode);
        }

        saveAccessCodesFile(accessCodes);

        eventBus.post(new AccessCodeAddedEvent(accessCode));
    }

    public void removeAccessCode(String accessCode) {
        if (accessCode == null) {
            return;
        }

        loadAccessCodesIfNecessary();

        final AccessCode existingAccessCode = findAccessCode(accessCode);
        // The file is saved and the removed event posted only when an entry with this code
        // existed.
        if (existingAccessCode != null && accessCodes.remove(existingAccessCode)) {
            saveAccessCodesFile(accessCodes);
            eventBus.post(new AccessCodeRemovedEvent(accessCode));
        }
    }

    public boolean isAccessCodeActive(String accessCode) {
        loadAccessCodesIfNecessary();

        final AccessCode foundAccessCode = findAccessCode(accessCode);
        if (foundAccessCode == null) {
            return false;
        }

        // A timed code is active within an inclusive window. For example, start 1000 and duration
        // 60 make it active for current times 1000 through 1060 seconds. The current time is
        // System.currentTimeMillis() divided by 1000, which gives Unix seconds.
        if (foundAccessCode.startTime > 0 && foundAccessCode.validDurationInSeconds > 0) {
            // non-permanent access code
            final long currentTime = System.currentTimeMillis() / 1000;
            return currentTime >= foundAccessCode.startTime
                    && currentTime <= foundAccessCode.startTime + foundAccessCode.validDurationInSeconds;
        } else {
            // permanent access code
            return true;
        }
    }

    /**
     * Returns the code strings in stored order, leaving out private ones unless includePrivate is
     * set, and leaving out timed codes whose window, checked as in isAccessCodeActive, does not
     * contain now.
     */
    public List<String> loadActiveAccessCodes(boolean includePrivate) {
        loadAccessCodesIfNecessary();
        final List<String> outputList = new ArrayList<String>();

        for (AccessCode accessCode : accessCodes) {
            if (!includePrivate && accessCode.privateCode) {
                continue;
            }

            final long currentTimeInSeconds = System.currentTimeMillis() / 1000;
            if (accessCode.startTime > 0 && accessCode.validDurationInSeconds > 0) { // non-permanent access code
                if (currentTimeInSeconds < accessCode.startTime
                        || currentTimeInSeconds > accessCode.startTime + accessCode.validDurationInSeconds) {
                    // the access code is not active
                    continue;
                }
            }

            // if at this point, the access code is valid!
            outputList.add(accessCode.accessCode);
        }

        return outputList;
    }


    ////////////////////////////////////////////////////////////////////////////////////
    // Private Methods
    ////////////////////////////////////////////////////////////////////////////////////

    private void loadAccessCodesIfNecessary() {
        // Only the first call reads the file; later calls reuse the cached list.
        if (accessCodes == null) {
            accessCodes = loadAccessCodesFile();
        }
    }

    /**
     * This method automatically load the access codes file if it's not already loaded.
     */
    private AccessCode findAccessCode(String accessCode) {
        loadAccessCodesIfNecessary();

        for (AccessCode appAccessCode : accessCodes) {
            // The stored code is the receiver of equals, so a null argument matches nothing and
            // the method returns null.
            if (appAccessCode.accessCode.equals(accessCode)) {
                return appAccessCode;
            }
        }

        return null;
    }

    /**
     * Entries are separated by commas. An entry with a semicolon holds code, start, duration and
     * the private flag in that order. A bare entry becomes a permanent public code. Missing or
     * empty content gives an empty list.
     */
    private List<AccessCode> loadAccessCodesFile() {
        List<AccessCode> outputList = new ArrayList<AccessCode>();

        String accessCodesFilePath = fileLocator.accessCodesFilePath();
        String accessCodesFileContent = fileManager.loadTextFile(accessCodesFilePath);
        if (accessCodesFileContent != null && accessCodesFileContent.length() > 0) {
            // access codes are stored in a CSV text file
            String[] codeStrings = accessCodesFileContent.split(",");
            for (String codeString : codeStrings) {
                AccessCode accessCode;
                // handle both simple and temporary access codes
                if (codeString.contains(";")) {
                    String[] details = codeString.split(";");
                    // An entry with a semicolon needs four fields. Fewer fields throw
                    // ArrayIndexOutOfBoundsException, and a non-numeric time throws
                    // NumberFormatException, out of the loading call.
                    accessCode = new AccessCode(details[0], Long.parseLong(details[1]),
                            Long.parseLong(details[2]), Boolean.parseBoolean(details[3]));
                } else {
                    accessCode = new AccessCode(codeString, 0, 0, false);
                }
                outputList.add(accessCode);
            }
        }

        return outputList;
    }

    private void saveAccessCodesFile(List<AccessCode> accessCodes) {
        StringBuilder accessCodesStringBuilder = new StringBuilder();

        for (AccessCode accessCode : accessCodes) {
            // Public permanent codes are written bare; every other code is written with all four
            // fields so that it reads back the same. For example, permanent public A and private B
            // with start 1000 and duration 60 give "A,B;1000;60;true".
            if (accessCode.validDurationInSeconds > 0 || accessCode.privateCode) {
                accessCodesStringBuilder.append(accessCode.accessCode).append(";")
                .append(accessCode.startTime).append(";")
                .append(accessCode.validDurationInSeconds).append(";")
                .append(accessCode.privateCode);
            } else {
                accessCodesStringBuilder.append(accessCode.accessCode);
            }
            accessCodesStringBuilder.append(",");
        }

        String accessCodesFileString = accessCodesStringBuilder.toString();

        // get rid of last unnecessary ','
        if (accessCodesFileString.length() > 0) {
            // Drops the comma added after the last entry. An empty list saves an empty string.
            accessCodesFileString = accessCodesFileString.substring(0, accessCodesFileString.length() - 1);
        }

        String accessCodesFilePath = fileLocator.accessCodesFilePath();
        fileManager.saveTextFile(accessCodesFilePath, accessCodesFileString);
    }


    ////////////////////////////////////////////////////////////////////////////////////
    // Private Classes
    ////////////////////////////////////////////////////////////////////////////////////

    private static class AccessCode {

        public String accessCode;

        /**
         * Access Code activation timestamp (UNIX timestamp) when applicable.
         * Otherwise, this value will be equal to 0.
         */
        public long startTime;

        /**
         * Access Code duration in seconds when applicable.
         * Otherwise, this value will be equal to 0.
         */
        public long validDurationInSeconds;

        /**
         * When true, loadActiveAccessCodes leaves this code out unless the caller asks for private
         * codes.
         */
        public boolean privateCode;

        public AccessCode(String accessCode, long startTime,
                long validDurationInSeconds, boolean privateCode) {

            this.accessCode = accessCode;
            this.startTime = startTime;
            this.validDurationInSeconds = validDurationInSeconds;
            this.privateCode = privateCode;
        }

        /**
         * Mixes all four fields. Each long is folded to an int by XOR of its high and low halves,
         * and the boolean adds 1231 or 1237, which keeps the hash consistent with equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((accessCode == null) ? 0 : accessCode.hashCode());
            result = prime * result + (int) (startTime ^ (startTime >>> 32));
            result = prime * result + (privateCode ? 1231 : 1237);
            result = prime * result + (int) (validDurationInSeconds ^ (validDurationInSeconds >>> 32));
            return result;
        }

        /**
         * Entries are equal only when code, start, privacy and duration all match, which is what
         * removeAccessCode relies on when it calls List.remove.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            AccessCode other = (AccessCode) obj;
            if (accessCode == null) {
                if (other.accessCode != null)
                    return false;
            } else if (!accessCode.equals(other.accessCode))
                return false;
            if (startTime != other.startTime)
                return false;
            if (privateCode != other.privateCode)
                return false;
            if (validDurationInSeconds != other.validDurationInSeconds)
                return false;
            return true;
        }

    }
}
