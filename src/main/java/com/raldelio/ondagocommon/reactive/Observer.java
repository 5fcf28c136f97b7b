/*
 * Receives pushed values; complete and error are the terminal signals.
 */
package com.raldelio.ondagocommon.reactive;

import com.raldelio.ondagocommon.error.OndagoError;

public interface Observer<T> {
    public void next(T value);
    public void complete();
    public void error(OndagoError ondagoError);
}
