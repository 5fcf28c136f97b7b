package com.raldelio.ondagocommon.service.dto;

/**
 * Result of a ping of the mobile server: the round-trip time in milliseconds, or
 * MobileService.NETWORK_CALL_TIMED_OUT.
 */
public class PingDto {

    private long elapsedTime;

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }
}
