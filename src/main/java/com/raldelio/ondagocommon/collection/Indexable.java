/*
 * Gives an element a string identifier by which a collection can look it up.
 */
package com.raldelio.ondagocommon.collection;

public interface Indexable {

	String getId();
}
