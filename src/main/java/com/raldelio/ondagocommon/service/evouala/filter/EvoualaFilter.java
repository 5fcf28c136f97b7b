/*
 * Serializable base for request filters: a fixed id names the parameter, and each subclass
 * computes the value text in getValue.
 */
package com.raldelio.ondagocommon.service.evouala.filter;

import java.io.Serializable;

public abstract class EvoualaFilter implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String id;

    public EvoualaFilter(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return this.id;
    }

    public abstract String  getValue();
}
