/*
 * Answers the shared bridge's AdMob question by asking the feature availability manager on the
 * running application's engine.
 */
package com.zaltavik.ondago.bridge

import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.shared.bridge.FeatureAvailabilityManagerBridge

class FeatureAvailabilityManagerBridgeImpl : FeatureAvailabilityManagerBridge {
    override fun isAdMobDisabled(): Boolean {
        return OndagoApplication.sharedInstance().engine.featureAvailabilityManager().isAdMobDisabled()
    }
}
