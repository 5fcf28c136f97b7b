/*
 * Holds one immutable detail entry for a map object: an id, a display type, a label, an untyped
 * value and a hidden flag.
 */
package com.raldelio.ondagocommon.application.map.detail;

import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.utils.EnumUtils;

public class DetailInfo
{
    private final String id;
    private final Type type;
    private final MultiValue<String> label;
    private final Object value;
    private final boolean hidden;

    /**
     * Entries built with this constructor are never hidden.
     */
    public DetailInfo(String id, Type type, MultiValue<String> label, Object value)
    {
        this.id = id;
        this.type = type;
        this.label = label;
        this.value = value;
        this.hidden = false;
    }

    public DetailInfo(String id, Type type, MultiValue<String> label, Object value, boolean hidden)
    {
        this.id = id;
        this.type = type;
        this.label = label;
        this.value = value;
        this.hidden = hidden;
    }

    /**
     * Tells how the value is to be shown; fromString converts text to a constant through
     * EnumUtils.
     */
    public enum Type
    {
        STRING,
        SECTION,
        IMAGES,
        URL,
        EMAIL,
        PHONE,
        SPEED,
        DURATION,
        DISTANCE,
        DATE_TIME,
        ELEVATION,
        ELEVATION_GRAPH,
        HTML,
        AUDIO,
        VIDEO;

        public static Type fromString(String type)
        {
            return EnumUtils.getEnumFromString(Type.class, type);
        }
    }

    public String getId()
    {
        return id;
    }

    public Type getType()
    {
        return type;
    }

    public MultiValue<String> getLabel()
    {
        return label;
    }

    /**
     * The cast is unchecked: the caller chooses T, and because of erasure a wrong choice surfaces
     * as a ClassCastException only where the result is used as that type.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue()
    {
        return (T) value;
    }

    public boolean isHidden()
    {
        return hidden;
    }
}
