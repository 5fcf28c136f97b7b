package com.raldelio.ondagocommon.application.bundle.update;

/**
 * This interface defines the native behavior that must be implemented in order
 * to use the platform-independent UpdateMapBundleController
 */
public interface NativeUpdateMapBundleController {

	/**
	 * Called after the update task has hidden all notifications.
	 */
	public abstract void handleUpdateCompleted();

}
