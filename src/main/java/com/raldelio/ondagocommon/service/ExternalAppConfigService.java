/*
 * Declares the contract for reading remote app configuration. It covers whether the app is locked,
 * with a message and a time window, and which OS versions should be warned about soon-to-end
 * support. Results arrive asynchronously through a NetworkListener typed by the two value holders
 * declared here.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.networkListener.NetworkListener;

import java.util.Date;
import java.util.Map;

public interface ExternalAppConfigService {
    /**
     * Holds one lock state. All fields are final and set only by the constructor, with no
     * validation of the dates or the message.
     */
    final class AppLockInfo {
        private final boolean locked;
        private final MultiValue<String> lockMessage;
        private final Date lockStartDate;
        private final Date lockEndDate;

        public AppLockInfo(boolean locked, MultiValue<String> lockMessage, Date lockStartDate, Date lockEndDate) {
            this.locked = locked;
            this.lockMessage = lockMessage;
            this.lockStartDate = lockStartDate;
            this.lockEndDate = lockEndDate;
        }

        public boolean isLocked() {
            return locked;
        }

        public MultiValue<String> getLockMessage() {
            return lockMessage;
        }

        public Date getLockStartDate() {
            return lockStartDate;
        }

        public Date getLockEndDate() {
            return lockEndDate;
        }
    }

    /**
     * Keeps two string-to-string maps, one per mobile platform. The maps are stored as given and
     * returned as the same references.
     */
    final class AppSoonUnsupportedOSVersions {
        private final Map<String, String> androidVersionToNotify;
        private final Map<String, String> iOSVersionsToNotify;

        public Map<String, String> getAndroidVersionToNotify() {
            return androidVersionToNotify;
        }

        public Map<String, String> getIOSVersionsToNotify() {
            return iOSVersionsToNotify;
        }

        public AppSoonUnsupportedOSVersions(Map<String, String> androidVersionToNotify, Map<String, String> iOSVersionsToNotify) {
            this.androidVersionToNotify = androidVersionToNotify;
            this.iOSVersionsToNotify = iOSVersionsToNotify;
        }
    }

    NetworkListener<AppLockInfo> loadAppLockInfo();
    NetworkListener<AppSoonUnsupportedOSVersions> loadAppSoonUnsupportedOSVersions();
}
