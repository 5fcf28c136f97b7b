/*
 * Contract for a map setup step that setup installs and unsetup undoes.
 */
package com.raldelio.ondagocommon.application.map.config;

public interface MapConfiguration
{
    void setup();
    void unsetup();
}
