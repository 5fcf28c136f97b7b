/*
 * Abstract base for data streams whose elements are annotations. It fixes the element type of
 * MapElementMapDataStream to Annotation and passes every constructor argument through unchanged.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.map.model.Annotation;

public abstract class AnnotationMapDataStream extends MapElementMapDataStream<Annotation> {
    public AnnotationMapDataStream(final String name,
                                   final int maxLocalElements,
                                   final AuthenticationManager authenticationManager,
                                   final Integer defaultOrder,
                                   final AsyncManager asyncManager) {
        super(name, maxLocalElements, authenticationManager, defaultOrder, asyncManager);
    }
}
