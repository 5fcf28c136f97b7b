/*
 * Immutable value recording a field change on an object: the object, the field name and the old
 * and new values, with equality and hashing over all four.
 */
package com.raldelio.ondagocommon.reactive;

@Deprecated
public class ObjectData<OBJECT, DATA>
{
    private final OBJECT object;
    private final String fieldName;
    private final DATA oldValue;
    private final DATA newValue;

    public ObjectData(OBJECT object, String fieldName, DATA oldValue, DATA newValue)
    {
        this.object = object;
        this.fieldName = fieldName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public OBJECT getObject()
    {
        return object;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public DATA getOldValue()
    {
        return oldValue;
    }

    public DATA getNewValue()
    {
        return newValue;
    }

    @Override
    public int hashCode()
    {
        // Uses a 31 multiplier over the same four fields that equals compares, so equal instances
        // hash alike. With all four null, the result is 1 → 31 → 961 → 29791 → 923521.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fieldName == null) ? 0 : fieldName.hashCode());
        result = prime * result + ((newValue == null) ? 0 : newValue.hashCode());
        result = prime * result + ((object == null) ? 0 : object.hashCode());
        result = prime * result + ((oldValue == null) ? 0 : oldValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj) return true;
        if(obj == null) return false;
        // Compares with getClass rather than instanceof, so a subclass instance never equals a
        // base instance, even with identical fields.
        if(getClass() != obj.getClass()) return false;
        ObjectData other = (ObjectData) obj;
        // Each field matches when both are null or equals returns true; the first mismatch returns
        // false.
        if(fieldName == null)
        {
            if(other.fieldName != null) return false;
        }
        else if(!fieldName.equals(other.fieldName)) return false;
        if(newValue == null)
        {
            if(other.newValue != null) return false;
        }
        else if(!newValue.equals(other.newValue)) return false;
        if(object == null)
        {
            if(other.object != null) return false;
        }
        else if(!object.equals(other.object)) return false;
        if(oldValue == null)
        {
            if(other.oldValue != null) return false;
        }
        else if(!oldValue.equals(other.oldValue)) return false;
        return true;
    }
}
