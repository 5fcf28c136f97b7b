/*
 * Holds one process-wide holder of the business rule objects. createInstance must run before
 * getInstance, and each further createInstance call replaces the held instance and the rules it
 * built.
 */
package com.raldelio.ondagocommon.model.rules;

import com.raldelio.ondagocommon.Environment;

public class BusinessRulesManager {

	private static BusinessRulesManager instance = null;

	public static void createInstance(Environment environment) {
		instance = new BusinessRulesManager(environment);
	}

	/**
	 * Throws instead of creating an instance on demand, because building one needs the Environment
	 * that only createInstance receives.
	 */
	public static BusinessRulesManager getInstance() {
		if (instance == null) {
			throw new RuntimeException("BusinessRulesManager has not been initialized.");
		}
		return instance;
	}
	
	private MapBundleBusinessRules mapBundleBusinessRules;

	private BusinessRulesManager(Environment environment) {
		this.mapBundleBusinessRules = new MapBundleBusinessRules(environment);
	}

	public MapBundleBusinessRules getMapBundleBusinessRules() {
		return mapBundleBusinessRules;
	}
}
