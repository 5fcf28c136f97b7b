/*
 * Measures round-trip time to the mobile server's ping endpoint, with a timeout chosen by the
 * caller. ping creates a callback object per call and starts its timer before issuing the GET, and
 * that object reports either the measured time or the timeout. A timeout is reported as success
 * with an elapsed time of NETWORK_CALL_TIMED_OUT, not as a failure. Responses that arrive after
 * the timeout are ignored.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.service.dto.PingDto;
import com.raldelio.ondagocommon.utils.TimeoutTrigger;

public class MobileService {

    // ------------------------------------------------------------------
    // public
    // ------------------------------------------------------------------

    public static final int NETWORK_CALL_TIMED_OUT = -1;

    public interface MobileServiceCallback<RESULT> {
        void handleSuccess(RESULT result);
        void handleFailure(OndagoError error);
    }

    // ------------------------------------------------------------------
    // private
    // ------------------------------------------------------------------

    private static final String PING_URL = "v1/mobile/ping";

    private final NetworkManager networkManager;
    private final Environment environment;
    private final AsyncManager asyncManager;

    // ------------------------------------------------------------------
    // constructor
    // ------------------------------------------------------------------

    public MobileService(NetworkManager networkManager,
                         Environment environment,
                         AsyncManager asyncManager) {
        this.networkManager = networkManager;
        this.environment = environment;
        this.asyncManager = asyncManager;
    }

    // ------------------------------------------------------------------
    // public
    // ------------------------------------------------------------------

    public void ping(long timeoutInMilliseconds, MobileServiceCallback<PingDto> callback) {
        // The base URL and the relative path are joined directly, so the base URL must end with a
        // slash for "v1/mobile/ping" to form a valid path.
        String url = new StringBuilder().
                append(environment.mobileServerBaseUrl()).
                append(PING_URL).
                toString();

        // A new callback object per call keeps the start time and timer of concurrent pings apart.
        PingNetworkManagerCallback cb = new PingNetworkManagerCallback(callback);
        // Started before the request, so timeoutTrigger and startTime are set before any network
        // callback can read them.
        cb.start(timeoutInMilliseconds);

        networkManager.get(url, cb);
    }

    // ------------------------------------------------------------------
    // private
    // ------------------------------------------------------------------

    private class PingNetworkManagerCallback implements NetworkManager.NetworkManagerCallback {

        /**
         * Wall-clock time at start, used as the base of the elapsed time.
         */
        private long startTime;
        private TimeoutTrigger timeoutTrigger;

        private MobileServiceCallback<PingDto> callback;

        public PingNetworkManagerCallback(MobileServiceCallback<PingDto> callback) {
            this.callback = callback;
        }

        public void start(long timeoutInMilliseconds) {

            startTime = System.currentTimeMillis();

            timeoutTrigger = new TimeoutTrigger(asyncManager);
            timeoutTrigger.start(timeoutInMilliseconds, new TimeoutTrigger.TimeoutTriggerCallback() {
                @Override
                public boolean isTriggerStillValid() {
                    // Always valid, so the timeout fires whenever the trigger has not been stopped
                    // in time.
                    return true;
                }

                @Override
                public void handleTimedOut() {
                    // The timeout is reported through handleSuccess with an elapsed time of -1, so
                    // callers tell it apart by the value, not by which callback runs.
                    PingDto pingDto = new PingDto();
                    pingDto.setElapsedTime(NETWORK_CALL_TIMED_OUT);
                    callback.handleSuccess(pingDto);
                }
            });
        }

        @Override
        public void handleSuccess(NetworkResponse response) {

            // A response after the timeout is dropped, so the caller is not given a second result.
            if (!timeoutTrigger.hasTimedOut()) {

                timeoutTrigger.stop();

                long endTime = System.currentTimeMillis();

                PingDto pingDto = new PingDto();
                // E.g. a start at 1000 ms and an answer at 1250 ms give 250.
                pingDto.setElapsedTime(endTime - startTime);

                callback.handleSuccess(pingDto);
            }
        }

        @Override
        public void handleFailure(OndagoError ondagoError, NetworkResponse response) {

            if (!timeoutTrigger.hasTimedOut()) {

                timeoutTrigger.stop();

                callback.handleFailure(ondagoError);
            }
        }

        /**
         * Progress is ignored.
         */
        @Override
        public void handleProgress(long progress, long max) {

        }
    }
}
