package com.raldelio.ondagocommon.platform;

import java.lang.ref.WeakReference;

/**
 * Holds a weak reference to an outer object, so that an inner helper (such as a static
 * handler class) does not keep the outer object alive.
 */
public class WeakOuter <T> {
	private final WeakReference<T> outerRef;

	public WeakOuter(T outer) {
		outerRef = new WeakReference<T>(outer);
	}

	/**
	 * Returns null once the outer object is collected or clear() was called.
	 */
	public T getOuter() {
		return outerRef.get();
	}

	public void clear() {
		outerRef.clear();
	}
}
