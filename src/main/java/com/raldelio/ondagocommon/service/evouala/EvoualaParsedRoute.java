/*
 * Immutable result of parsing a request path. It holds a validity flag plus either a datasource
 * id, or a form id with an optional foreign key; fields that do not apply are null. Equality and
 * hashing cover all four fields, so two parses of the same path compare equal and can share a map
 * key.
 */
package com.raldelio.ondagocommon.service.evouala;

public class EvoualaParsedRoute
{
    private final boolean   valid;
    private final Integer   datasourceId;
    private final Integer   formId;
    private final String    formForeignKey;

    public EvoualaParsedRoute(boolean valid, Integer datasourceId, Integer formId, String formForeignKey)
    {
        this.valid          = valid;
        this.datasourceId   = datasourceId;
        this.formId         = formId;
        this.formForeignKey = formForeignKey;
    }

    public boolean isValid()
    {
        return valid;
    }

    public Integer getDatasourceId()
    {
        return datasourceId;
    }

    public Integer getFormId()
    {
        return formId;
    }

    public String getFormForeignKey()
    {
        return formForeignKey;
    }


    /**
     * Combines the four fields with the usual prime-31 scheme. Null fields count as 0, and the
     * flag adds 1231 or 1237, the same values Boolean uses, so equal routes hash alike.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((datasourceId == null) ? 0 : datasourceId.hashCode());
        result = prime * result + ((formForeignKey == null) ? 0 : formForeignKey.hashCode());
        result = prime * result + ((formId == null) ? 0 : formId.hashCode());
        result = prime * result + (valid ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match rather than instanceof, so an instance of a subclass never
        // equals an EvoualaParsedRoute.
        if (getClass() != obj.getClass())
            return false;
        EvoualaParsedRoute other = (EvoualaParsedRoute) obj;
        // Each field comparison is null-safe: two nulls match, but a null and a value do not.
        if (datasourceId == null)
        {
            if (other.datasourceId != null)
                return false;
        } else if (!datasourceId.equals(other.datasourceId))
            return false;
        if (formForeignKey == null)
        {
            if (other.formForeignKey != null)
                return false;
        } else if (!formForeignKey.equals(other.formForeignKey))
            return false;
        if (formId == null)
        {
            if (other.formId != null)
                return false;
        } else if (!formId.equals(other.formId))
            return false;
        if (valid != other.valid)
            return false;
        return true;
    }
}
