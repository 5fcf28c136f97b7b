package com.raldelio.ondagocommon.service.evouala.filter;

/**
 * Holds a fixed value and returns it exactly as given, including null.
 */
public class NormalEvoualaFilter extends EvoualaFilter
{
    private final String value;

    /**
     * @param id filter parameter name, such as param_name or param[]
     * @param value filter value
     */
    public NormalEvoualaFilter(String id, String value)
    {
        super(id);
        this.value  = value;
    }

    @Override
    public String getValue()
    {
        return this.value;
    }
}
