/*
 * Declares a source that exposes an observable list of searchable objects to subscribers.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.reactive.Observable;

import java.util.List;

public interface SearchableObjectDataStream {

    Observable<List<SearchableObject>> observeSearchableObjects();
}
