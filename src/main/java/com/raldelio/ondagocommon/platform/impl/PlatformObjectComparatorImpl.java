/*
 * Answers object equality by handing both objects to ObjectUtils.areValuesEqual, adding no checks
 * of its own.
 */
package com.raldelio.ondagocommon.platform.impl;

import com.raldelio.ondagocommon.platform.PlatformObjectComparator;
import com.raldelio.tundra.utils.ObjectUtils;

public class PlatformObjectComparatorImpl implements PlatformObjectComparator {
    @Override
    public boolean areObjectsEqual(Object obj1, Object obj2) {
        return ObjectUtils.areValuesEqual(obj1, obj2);
    }
}
