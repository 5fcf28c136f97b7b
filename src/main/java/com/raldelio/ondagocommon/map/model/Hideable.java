/*
 * An observable object carrying a hidden flag, read through isHidden and set through setHidden.
 */
package com.raldelio.ondagocommon.map.model;

import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.ObservableObject;

public interface Hideable extends ObservableObject<ObjectData<?, ?>> {

    boolean isHidden();

    void setHidden(boolean hidden);

}
