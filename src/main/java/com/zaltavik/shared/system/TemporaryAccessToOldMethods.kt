/*
 * Declares nine accessor functions, each returning one platform bridge type. Engine implements
 * this interface, so code reaches a bridge through Engine.instance(), as TokenResolverImpl does
 * with tokenResolverBridge().
 */
package com.zaltavik.shared.system

import com.zaltavik.shared.bridge.AWSMobileManagerBridge
import com.zaltavik.shared.bridge.AuthenticationManagerBridge
import com.zaltavik.shared.bridge.FeatureAvailabilityManagerBridge
import com.zaltavik.shared.bridge.FirebaseManagerBridge
import com.zaltavik.shared.bridge.MapBundleDatasourceBridge
import com.zaltavik.shared.bridge.NavigationManagerBridge
import com.zaltavik.shared.bridge.NetworkSystemBridge
import com.zaltavik.shared.bridge.OfflineDataStorageBridge
import com.zaltavik.shared.bridge.TokenResolverBridge

/**
 * Interim access to the platform bridges used by certain managers/features.
 */
interface TemporaryAccessToOldMethods {

    fun authenticationManagerBridge() : AuthenticationManagerBridge

    fun awsMobileManagerBridge() : AWSMobileManagerBridge

    /**
     * Engine declares no manager property of a matching type for this bridge, unlike most of the
     * others here.
     */
    fun featureAvailabilityManagerBridge() : FeatureAvailabilityManagerBridge

    fun firebaseManagerBridge() : FirebaseManagerBridge

    fun mapBundleDatasourceBridge() : MapBundleDatasourceBridge

    fun navigationManagerBridge() : NavigationManagerBridge

    fun networkSystemBridge() : NetworkSystemBridge

    fun offlineDataStorageBridge() : OfflineDataStorageBridge

    /**
     * TokenResolverImpl forwards both of its resolveTextTokens overloads to the object this
     * returns, fetching it again on every call.
     */
    fun tokenResolverBridge() : TokenResolverBridge

}
