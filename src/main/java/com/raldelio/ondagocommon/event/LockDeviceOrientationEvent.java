/*
 * Event that carries the device orientation to lock to. EventBus delivers it only to listeners
 * registered for exactly this class.
 */
package com.raldelio.ondagocommon.event;

import com.raldelio.ondagocommon.Environment;

public class LockDeviceOrientationEvent implements EventBusEvent {

	private final Environment.DeviceOrientation desiredOrientation;
	
	public LockDeviceOrientationEvent(Environment.DeviceOrientation desiredOrientation) {
		this.desiredOrientation = desiredOrientation;
	}

	public Environment.DeviceOrientation getDesiredOrientation() {
		return desiredOrientation;
	}

}
