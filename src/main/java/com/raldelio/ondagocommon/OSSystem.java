/*
 * Declares the platform-specific hook that closes the running app.
 */
package com.raldelio.ondagocommon;

/**
 * OS-specific actions
 */
public interface OSSystem {

    public void closeApp();

}
