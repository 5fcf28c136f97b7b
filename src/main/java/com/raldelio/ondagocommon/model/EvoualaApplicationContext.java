/*
 * Pairs an application type, map or data, with the list configuration used for it. Both values are
 * fixed at construction.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.model.ui.GenericListConfig;

public class EvoualaApplicationContext {

    public enum EvoualaApplicationType {MAP, DATA}

    private final EvoualaApplicationType type;
    private final GenericListConfig config;

    public EvoualaApplicationContext(final EvoualaApplicationType type, final GenericListConfig config) {
        this.type = type;
        this.config = config;
    }

    public EvoualaApplicationType getType() {
        return type;
    }

    public GenericListConfig getConfig() {
        return config;
    }

}
