/*
 * Carries state for one script run: a navigation manager, an optional function provider and a
 * string-keyed value map. setupBeforeExecution stores the navigation manager and then calls
 * prepare. By default prepare signals readiness at once, but a subclass may override it to delay
 * the callback.
 */
package com.raldelio.ondagocommon.script;

import com.raldelio.ondagocommon.navigation.NavigationManager;

import java.util.HashMap;
import java.util.Map;

public class ScriptContext {
	/**
	 * Keys naming the title and the content of the messages for a dynamic-view save that failed,
	 * completed, or lacked a mandatory field.
	 */
	public static final String DYNAMIC_VIEW_SAVE_FAIL_MESSAGE_TITLE = "dynamic_view_save_failed_title";
	public static final String DYNAMIC_VIEW_SAVE_FAIL_MESSAGE_CONTENT = "dynamic_view_save_failed_content";
	public static final String DYNAMIC_VIEW_SAVE_COMPLETED_MESSAGE_TITLE = "dynamic_view_save_completed_title";
	public static final String DYNAMIC_VIEW_SAVE_COMPLETED_MESSAGE_CONTENT = "dynamic_view_save_completed_content";
	public static final String DYNAMIC_VIEW_SAVE_MISSING_MANDATORY_FIELD_MESSAGE_TITLE = "dynamic_view_save_missing_mandatory_field_title";
	public static final String DYNAMIC_VIEW_SAVE_MISSING_MANDATORY_FIELD_MESSAGE_CONTENT = "dynamic_view_save_missing_mandatory_field_content";
	
	private NavigationManager navigationManager;
	private ScriptExecutorFunctionProvider functionProvider;
	private final Map<String,Object> values = new HashMap<String,Object>();
	
	public void setupBeforeExecution(NavigationManager navigationManager,ScriptContextCallback callbackContext) {
		this.navigationManager = navigationManager;
		prepare(callbackContext);
	}
	protected void prepare(ScriptContextCallback callbackContext) {
		if(callbackContext != null)
			callbackContext.handleContextReady();
	}
	
	public void addValue(String key,Object object) {
		// A repeated key replaces the earlier value, and HashMap also accepts null keys and
		// values.
		values.put(key, object);
	}
	public Object getValue(String key) {
		return values.get(key);
	}
	
	public Map<String,Object> getValues() {
		// Returns the live map, so changes made by callers affect later getValue calls.
		return values;
	}
	
	public interface ScriptContextCallback {
		public void handleContextReady();
	}
	
	
	public NavigationManager navigationManager() {
		return navigationManager;
	}
	public ScriptExecutorFunctionProvider getFunctionProvider() {
		return functionProvider;
	}
	public void setFunctionProvider(ScriptExecutorFunctionProvider functionProvider) {
		this.functionProvider = functionProvider;
	}
	
}
