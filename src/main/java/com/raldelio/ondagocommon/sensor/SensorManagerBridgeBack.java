package com.raldelio.ondagocommon.sensor;

/**
 * Gives the core access to the sensors of the device, through the app's sensor manager.
 */
public interface SensorManagerBridgeBack {

    /**
     * One measure of the accelerometer, along the three axes of the device.
     */
    class AccelerometerData {
        private final double x;
        private final double y;
        private final double z;

        public AccelerometerData(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public double getZ() {
            return z;
        }
    }

    interface AccelerometerDataListener {
        void handleNewData(AccelerometerData data);
    }

    void addAccelerometerListener(AccelerometerDataListener listener);

    void removeAccelerometerListener(AccelerometerDataListener listener);
}
