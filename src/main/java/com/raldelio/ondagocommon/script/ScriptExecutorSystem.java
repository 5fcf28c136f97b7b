/*
 * Declares the engine that runs script text against a ScriptContext and returns its result.
 */
package com.raldelio.ondagocommon.script;

public interface ScriptExecutorSystem {
	public Object execute(String script,ScriptContext context);
}
