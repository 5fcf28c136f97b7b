/*
 * Adapts accelerometer callbacks from the shared SensorManager to SensorManagerBridgeBack
 * listeners. Adding a listener wraps it in an object that copies each sample's x, y and z into the
 * bridge's own AccelerometerData type before forwarding it. Removing a listener builds a new
 * wrapper and relies on wrapper equality, which depends only on the wrapped listener, to match the
 * registered one.
 */
package com.zaltavik.ondago.engine.bridge;

import com.raldelio.ondagocommon.sensor.SensorManagerBridgeBack;
import com.zaltavik.shared.sensor.SensorManager;

import java.util.Objects;

public class SensorManagerBridgeBackImpl implements SensorManagerBridgeBack {

    private final SensorManager sensorManager;

    public SensorManagerBridgeBackImpl(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    @Override
    public void addAccelerometerListener(AccelerometerDataListener listener) {
        final AccelerometerDataListenerWrapper wrapper = new AccelerometerDataListenerWrapper(listener);
        sensorManager.addAccelerometerListener(wrapper);
    }

    @Override
    public void removeAccelerometerListener(AccelerometerDataListener listener) {
        // the wrapper compares equal to the one registered for the same listener
        final AccelerometerDataListenerWrapper wrapper = new AccelerometerDataListenerWrapper(listener);
        sensorManager.removeAccelerometerListener(wrapper);
    }

    private class AccelerometerDataListenerWrapper implements SensorManager.AccelerometerDataListener {

        private AccelerometerDataListener wrappedListener;

        public AccelerometerDataListenerWrapper(AccelerometerDataListener wrappedListener) {
            this.wrappedListener = wrappedListener;
        }

        @Override
        public void handleNewData(SensorManager.AccelerometerData data) {
            // A new bridge object is built for every sample, copying the three axis values one to
            // one.
            AccelerometerData bridgedData = new SensorManagerBridgeBack.AccelerometerData(data.getX(), data.getY(), data.getZ());
            this.wrappedListener.handleNewData(bridgedData);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Comparing classes means a wrapper only ever equals another wrapper. Equality then
            // depends solely on the wrapped listener, so two wrappers around the same listener are
            // interchangeable.
            if (o == null || getClass() != o.getClass()) return false;
            AccelerometerDataListenerWrapper that = (AccelerometerDataListenerWrapper) o;
            return Objects.equals(wrappedListener, that.wrappedListener);
        }

        @Override
        public int hashCode() {
            // Consistent with equals, so removal also matches when listeners are kept in a
            // hash-based collection.
            return Objects.hash(wrappedListener);
        }
    };
}
