/*
 * Holds one process-wide instance that builds the map bundle rules from an environment.
 * createInstance must run before instance is read, and calling it again replaces the instance.
 */
package com.zaltavik.shared.rules

import com.zaltavik.shared.platform.Environment

class BusinessRulesManager private constructor(environment: Environment) {
    val mapBundleBusinessRules: MapBundleBusinessRules = MapBundleBusinessRules(environment)

    companion object {
        private var current: BusinessRulesManager? = null
        fun createInstance(environment: Environment) {
            current = BusinessRulesManager(environment)
        }

        // Throws rather than returning null, so a missing setup fails at first use.
        val instance: BusinessRulesManager
            get() {
                if (current == null) {
                    throw RuntimeException("BusinessRulesManager has not been initialized.")

                }
                return current!!
            }
    }
}
