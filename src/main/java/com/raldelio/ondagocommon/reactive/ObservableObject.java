/*
 * The subset of Observable operations that a change-notifying object exposes.
 */
package com.raldelio.ondagocommon.reactive;

public interface ObservableObject<T> {
    Observable<T> unsubscribeAll();
    Observable<T> subscribe(Observer<T> observer);
    Observable<T> unsubscribe(Observer<T> observer);
    Observable<T> filter(Observable.FilterFunction<T> filterFunction);
}
