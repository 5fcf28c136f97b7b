package com.zaltavik.shared.bridge

/**
 * A FeatureAvailabilityManager will be used in order to query the platform to know which feature
 * is available or not.
 */
interface FeatureAvailabilityManagerBridge {
    /**
     * Method to know if the googleAdMob is disabled or not.
     *
     * @return true if the admob is in a disabled state, false otherwise
     */
    fun isAdMobDisabled(): Boolean
}
