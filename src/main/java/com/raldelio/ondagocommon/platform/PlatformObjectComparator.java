package com.raldelio.ondagocommon.platform;

/**
 * Used for platform level object equality.
 * @see com.raldelio.ondagocommon.platform.impl.PlatformObjectComparatorImpl
 * */
public interface PlatformObjectComparator {
    /**
     * Implementations decide equality, including how null arguments compare.
     */
    public boolean areObjectsEqual(Object obj1, Object obj2);
}
